/*
 * Runs the application: the constructor builds the canvas, the music player and the menu scene,
 * reads one saved setting, loads resources, starts the game and extra scenes and sets a series of
 * AppConfig flags. On the first startApp the game hooks run, this object becomes the canvas
 * listener and a thread runs the main loop. Each frame takes a smoothed frame time and asks
 * selectScene which scene the AppConfig mode points to, entering any new scene and resetting
 * timing before update, advance, an optional settings save and a blocking repaint. While inStartup
 * is true, no scene is active and a small state machine runs instead: level list (1), sound prompt
 * (2), then a screen driven by the subclass (3), after which mode 0 hands control to the menu
 * scene. Key and command callbacks go to the active scene, or during startup to handleGameKey and
 * pendingCommand, which updateScene reads on the next frame.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * GameMIDlet — base MIDlet that runs the main loop thread, dispatches canvas
 * input to the active scene and drives the startup selection screens.
 * Each game subclasses this and provides the abstract hooks.
 */
public abstract class GameMIDlet extends MIDlet implements Runnable, Scene {
    // =========================================================================
    // FIELDS
    // =========================================================================
    protected CommandQueue canvas;
    protected MusicPlayer musicPlayer;
    public static int screenWidth;
    public static int screenHeight;
    protected MenuScene menuScene;
    protected LeaderboardSync gameScene;
    protected ExtraScene extraScene;
    /**
     * Stays null for the whole startup flow, because selectScene returns null while inStartup is
     * true.
     */
    private Scene currentScene;
    private Thread gameThread;

    /**
     * exitRequested ends the run loop; destroying stops that loop from calling notifyDestroyed
     * when destroyApp began the shutdown; inStartup routes frames, painting and input to the
     * startup state machine.
     */
    private boolean exitRequested, started, destroying, paused, disposed, hudVisible, inStartup;
    /**
     * settingsLoaded turns false when no settings record exists, which makes state 1 show the
     * level list; musicAllowed turns false when the app is paused during certain startup states.
     */
    private boolean settingsLoaded = true, listInitialized, musicAllowed = true;
    /**
     * saveRequested can be set from any scene; the run loop writes the settings at the end of that
     * frame and clears it. painting is true only inside repaintCanvas, and paint draws nothing at
     * other times.
     */
    public boolean saveRequested = false, painting;
    /**
     * Startup state: -1 before entry, 1 level list, 2 sound prompt, 3 subclass screen.
     * handleGameKey and drawState also treat 0 and 4 as idle states.
     */
    public int state = -1;

    private int totalTime = -1;
    private long lastTimeMillis = -1;
    private int frameIndex = -1;
    /**
     * Ring buffer of the last 8 frame durations in ms; frameTimeSum is their running total, so the
     * mean needs no loop.
     */
    private int[] frameTimes;
    private int frameTimeSum = -1;
    private boolean screenInitialized;
    private Command leftCommand, rightCommand;
    private int levelCount;
    String[] levelNames;
    /**
     * Command or confirm key received during startup, held until updateScene reads it on the next
     * frame.
     */
    private Command pendingCommand;
    private static GameMIDlet instance;

    public GameMIDlet() {
        // Set first so getInstance already works while the scenes below are built.
        instance = this;
        try {
            // Must be allocated before resetTiming, which fills all 8 slots.
            frameTimes = new int[8];
            resetTiming();
            canvas = ComponentFactory.createCanvas();
            screenWidth = canvas.getWidth();
            screenHeight = canvas.getHeight();
            musicPlayer = ComponentFactory.createMusicPlayer();
            // Music stays off until the sound prompt in state 2 turns it on.
            musicPlayer.setEnabled(false);
            menuScene = new MenuScene(canvas);

            DataInputStream in;
            // The settings record holds a single int, setting 2, the chosen level index, written
            // back by saveSettings. A missing record leaves settingsLoaded false, so the level
            // list is shown.
            if ((in = AppConfig.openInput("settings")) != null) {
                AppConfig.setSetting(2, in.readInt());
                in.close();
            } else {
                settingsLoaded = false;
            }

            AppConfig.closeStream();
            Resources.load();
            levelCount = Resources.getLevelNames().length;
            if (levelCount == 1) AppConfig.setInt(2, 1);

            Hud.setLevels(menuScene.getLevels());
            AppConfig.setInt(4, 1);
            gameScene = ComponentFactory.createGameScene();
            // The game scene gets this object, the menu scene and the canvas before any frame
            // runs.
            gameScene.start(this, menuScene, canvas);
            AppConfig.setInt(8, 1);

            if (!AppConfig.firstRun) {
                AppConfig.setInt(5, 1);
                AppConfig.setInt(8, 0);
            }

            if (AppConfig.extraUnlocked) {
                extraScene = new ExtraScene();
                extraScene.start(this, menuScene, canvas);
            } else AppConfig.setInt(9, 1);

            AppConfig.setInt(6, 1);
        } catch (Throwable e) {}
    }

    /**
     * Writes setting 2 as one int, the same layout the constructor reads back. It is called from
     * the run loop thread: after a frame that set saveRequested and once more on exit.
     */
    private void saveSettings() throws Exception {
        DataOutputStream out;
        (out = AppConfig.openOutput("settings")).writeInt(AppConfig.getSetting(2));
        out.close();
        AppConfig.closeStream();
    }

    public static final GameMIDlet getInstance() {
        return instance;
    }

    private void disposeEngine() {
        // The disposed flag makes Resources.release run at most once.
        if (!disposed) {
            Resources.release();
            disposed = true;
        }
    }

    protected final void startApp() {
        try {
            // After the first start, later calls from the platform only resume.
            if (started) {
                resumeApp();
            } else {
                AppConfig.setInt(7, 1);
                inStartup = true;
                initGame();
                startGame();
                // The listener is set before the thread starts, so paint and key callbacks already
                // go to this object when the first frame runs. started is set last, so if anything
                // before it throws, the next startApp runs the full start again.
                canvas.listener = this;
                canvas.setActive(true);
                gameThread = new Thread(this);
                gameThread.start();
                started = true;
            }
        } catch (Throwable e) {}
    }

    protected final void pauseApp() {
        try {
            musicPlayer.stopAll();
            // In startup states -1, 0 and 3, pausing turns music off and clears musicAllowed;
            // state 3 keeps it off each frame and restores the user's choice when that screen
            // ends.
            if (inStartup && state != 2 && state != 4 && state != 1) {
                musicAllowed = false;
                musicPlayer.setEnabled(false);
            }
            // The run loop skips frames while paused but keeps yielding.
            paused = true;
            pauseGame();
        } catch (Throwable e) {}
    }

    protected final void resumeApp() {
        try {
            // State -1 means the startup flow has already finished, so the held keys are let go on
            // resume.
            if (state == -1) releaseHeldKeys();
            AppConfig.overlayEnabled = true;
            // Resetting the clock keeps the time spent paused out of the first frame's delta.
            lastTimeMillis = System.currentTimeMillis();
            paused = false;
            if (state != -1) {
                // Refreshes the startup list or prompt, since state is not -1 only while the
                // startup flow runs.
                Hud.scroll(0);
            }
        } catch (Throwable e) {}
    }

    protected final void destroyApp(boolean unconditional) {
        try {
            destroying = true;
            // Stops the run loop; destroying makes that loop skip notifyDestroyed, and join waits
            // until the music is stopped, settings are saved and the game is shut down.
            exitRequested = true;
            if (gameThread != null) {
                gameThread.join();
                gameThread = null;
            }
        } catch (Throwable e) {}
    }

    public final void run() {
        try {
            while (!exitRequested) {
                if (!paused) {
                    // Timing is measured even when no scene is active, so the startup screens get
                    // the same frame time.
                    int frameTime = updateFrameTime();
                    // selectScene returns null while inStartup is true, and then the startup
                    // screens run through updateScene instead. A scene that came in between frames,
                    // from a key handler or the end of the startup screens, is entered here.
                    Scene lastScene = currentScene;
                    currentScene = selectScene();
                    if (currentScene != lastScene && currentScene != null) {
                        currentScene.enter();
                        resetTiming();
                    }
                    if (currentScene != null) {
                        currentScene.update();
                        // Selecting the scene again right after update makes a mode change made
                        // inside update take effect this frame, before advance and paint, instead
                        // of one frame late.
                        Scene nextScene = selectScene();
                        if (currentScene != nextScene) {
                            if (nextScene != null) {
                                nextScene.enter();
                                resetTiming();
                            }
                            currentScene = nextScene;
                        } else if (currentScene == menuScene) {
                            applySoundSetting();
                        }

                        if (!exitRequested && !paused) {
                            // onNavigate is skipped in mode 1, where this object is itself the
                            // scene.
                            if (currentScene != this) {
                                onNavigate(frameTime, totalTime);
                            }
                            currentScene.advance(frameTime, totalTime);
                            if (saveRequested) {
                                saveSettings();
                                saveRequested = false;
                            }
                            repaintCanvas();
                        }
                    } else if (inStartup) {
                        boolean needsRepaint = updateScene(frameTime, totalTime);
                        if (saveRequested) {
                            saveSettings();
                            saveRequested = false;
                        }
                        if (!exitRequested && !paused && needsRepaint) {
                            repaintCanvas();
                        }
                    }
                }
                // Yield lets the platform's event thread deliver key and paint callbacks between
                // frames.
                try { Thread.yield(); } catch (Exception e) {}
            }

            // Mode 4 sets exitRequested from selectScene and ends the loop here: music stops,
            // settings are saved, the game shuts down and resources are released.
            if (exitRequested) {
                musicPlayer.stopAll();
                saveSettings();
                shutdownGame();
                disposeEngine();
                if (!destroying) notifyDestroyed();
            }
        } catch (Throwable e) {}
    }

    // =========================================================================
    // CANVAS CALLBACKS
    // =========================================================================
    public final void repaintCanvas() {
        // serviceRepaints blocks until paint returns, so painting is true only for frames asked
        // for here; paint calls from the system at other times draw nothing.
        painting = true;
        canvas.repaint();
        canvas.serviceRepaints();
        painting = false;
    }

    public final void paint(Graphics graphics) {
        if (!painting) return;
        Scene scene;
        if ((scene = currentScene) != null) {
            // The overlay is drawn first, under the scene, and only for scenes other than this
            // object.
            if (scene != this && AppConfig.overlayEnabled) drawOverlay(graphics);
            currentScene.render(graphics, hudVisible);
        } else if (inStartup) drawState(graphics);
    }

    public final void keyPressed(int keyCode) {
        int gameAction = 0;
        // Keys with no game action keep gameAction at 0 if the lookup throws.
        try { gameAction = canvas.getGameAction(keyCode); } catch (Exception e) {}
        Scene scene;
        if ((scene = currentScene) != null) {
            scene.onKeyPressed(keyCode, gameAction);
        } else if (inStartup) {
            handleGameKey(keyCode, gameAction);
        }
    }

    /**
     * Key releases go to the game, which lets go of the keys held down.
     */
    public final void keyReleased(int keyCode) {
        if (currentScene != null) {
            // Releases go to this object's onKeyReleased, not to the scene, and only while a scene
            // is active, so startup screens get no releases.
            onKeyReleased(keyCode, canvas.getGameAction(keyCode));
        }
    }

    public final void keyRepeated(int keyCode) {
        Scene scene;
        if ((scene = currentScene) != null) {
            scene.onKeyRepeated(keyCode, canvas.getGameAction(keyCode));
        }
    }

    // Routes a command to the active scene, or to the startup screens
    public final void handleCommand(Command cmd) {
        Scene scene;
        if ((scene = currentScene) != null) {
            scene.onCommand(cmd);
        } else if (inStartup) {
            // Stored for updateScene. In state 3 the command also goes at once to onCommand,
            // followed by a made-up FIRE press on key 5, which handleGameKey passes on to
            // onKeyPressed.
            pendingCommand = cmd;
            if (state == 3) {
                onCommand(cmd);
                handleGameKey(Canvas.KEY_NUM5, Canvas.FIRE);
            }
        }
    }

    protected abstract void initGame();
    protected abstract void releaseHeldKeys();
    protected abstract void pauseGame();
    protected abstract void startGame();

    protected abstract void shutdownGame();
    protected abstract void onSceneEnter();
    protected abstract void onSceneExit();
    protected abstract boolean updateTimers(int frameTime, int elapsed);
    protected abstract void drawScene(Graphics graphics);
    protected abstract void drawOverlay(Graphics graphics);
    protected abstract void onNavigate(int frameTime, int elapsed);
    protected abstract void applySoundSetting();
    public abstract int[][] getScoreCategories();
    public abstract String getLabel(int first, int second, int third);
    public abstract void onKeyPressed(int key, int action);
    public abstract void onKeyReleased(int key, int action);
    public abstract void onCommand(Command cmd);

    private void enterScene() {
        onSceneEnter();
    }

    private void exitScene() {
        onSceneExit();
    }

    private void handleGameKey(int keyCode, int gameAction) {
        // Only state 1 (the level list) and state 3 take keys; the others ignore them.
        switch (state) {
            case 0: case 2: case 4:  return;
            case -1: return;
            case 1:
                // Moves the selection down, stopping at levelCount - 1; with 3 levels and
                // selection 2, DOWN does nothing. The soft command is removed and added again with
                // the new level's name as its label.
                if (keyCode == Canvas.KEY_NUM4 || gameAction == Canvas.DOWN) {
                    if (AppConfig.selectedLevel < levelCount - 1) {
                        AppConfig.selectedLevel++;
                        Hud.scroll(1);
                        canvas.removeCommand(leftCommand);
                        leftCommand = new Command(levelNames[AppConfig.selectedLevel], Command.OK, 1);
                        canvas.addCommand(leftCommand, null);
                    }
                } else if (keyCode == Canvas.KEY_NUM1 || gameAction == Canvas.UP) {
                    if (AppConfig.selectedLevel > 0) {
                        AppConfig.selectedLevel--;
                        Hud.scroll(-1);
                        canvas.removeCommand(leftCommand);
                        leftCommand = new Command(levelNames[AppConfig.selectedLevel], Command.OK, 1);
                        canvas.addCommand(leftCommand, null);
                    }
                } else if (keyCode == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE) {
                    // The confirm key acts like pressing the level command: updateScene accepts it
                    // as the level choice on the next frame.
                    pendingCommand = leftCommand;
                    return;
                }
                break;
            case 3: onKeyPressed(keyCode, gameAction); break;
        }
    }

    private boolean updateScene(int dt, int elapsed) {
        // Returns whether the frame needs a repaint; it is false only on the frame the startup
        // flow ends.
        boolean result = true;
        Hud.scroll(0);
        switch (state) {
            case -1:
                // State -1 runs the subclass entry hook, then calls itself once so the level list
                // is handled in the same frame.
                enterScene();
                state = 1;
                result = updateScene(dt, elapsed);
                break;
            case 1: {
                // Level selection list
                if (!settingsLoaded && levelCount != 1) {
                    if (!listInitialized) {
                        String[] names;
                        int found = 0;
                        if (AppConfig.savedLevelName != null) {
                            names = Resources.getSaveNames();

                            for (int i = 0; i < names.length; i++) {
                                // A saved level name that matches a save name picks that level and
                                // skips the list, going directly to state 2.
                                if (names[i].equals(AppConfig.savedLevelName)) {
                                    Resources.selectLevel(i);
                                    AppConfig.setSetting(2, i);
                                    state = 2;
                                    found = 1;
                                    break;
                                }
                            }
                        }

                        if (found == 0) {
                            names = Resources.getLevelNames();
                            levelNames = new String[levelCount];

                            for (int i = 0; i < levelCount; i++) {
                                // selectLevel switches the current level, so getString(6) reads
                                // each level's own name, used as the command label.
                                Resources.selectLevel(i);
                                levelNames[i] = Resources.getString(6);
                            }
                            Hud.setupList(names.length, null, "", 1, 0, 0, screenWidth, screenHeight, null);

                            for (int i = 0; i < names.length; i++) {
                                Hud.setItem(i, null, names[i], 0);
                            }

                            AppConfig.selectedLevel = Resources.getSavedLevel();
                            // A saved level of -1 means none was stored, so the first level is
                            // selected.
                            if (AppConfig.selectedLevel == -1) {
                                AppConfig.selectedLevel = 0;
                            }
                            leftCommand = new Command(levelNames[AppConfig.selectedLevel], Command.OK, 1);
                            canvas.addCommand(leftCommand, null);
                            Hud.scroll(0);
                            listInitialized = true;
                            // The first frame only builds the list; input is read from the next
                            // frame on.
                            break;
                        }
                    } else if (pendingCommand != null) {
                        // Only the level command confirms; any other pending command is dropped.
                        if (pendingCommand == leftCommand) {
                            Hud.close();
                            canvas.removeCommand(leftCommand);
                            leftCommand = null;
                            Resources.selectLevel(AppConfig.selectedLevel);
                            AppConfig.setSetting(2, AppConfig.selectedLevel);
                            // The chosen index goes into setting 2 and is saved at the end of this
                            // frame, so the list is skipped on the next run.
                            saveRequested = true;
                            state = 2;
                        }
                        pendingCommand = null;
                        break;
                    }
                    break;
                }
                state = 2;
                break;
            }
            case 2: {
                // Sound prompt: the left command enables music, the right one disables it
                if (!screenInitialized) {
                    leftCommand = new Command(Resources.getString(11), Command.OK, 1);
                    rightCommand = new Command(Resources.getString(12), Command.CANCEL, 1);
                    canvas.addCommand(leftCommand, null);
                    canvas.addCommand(rightCommand, null);
                    Hud.setTitle(Resources.getImage(0), "", 1, 0, 0, screenWidth, screenHeight, null);
                    Hud.setText(Resources.getString(13));
                    screenInitialized = true;
                    break;
                }

                if (pendingCommand != null) {
                    if (pendingCommand == leftCommand) {
                        AppConfig.setSetting(3, 0);
                        if (this.musicPlayer != null) this.musicPlayer.setEnabled(true);
                    } else if (pendingCommand == rightCommand) {
                        AppConfig.setSetting(3, 1);
                        if (this.musicPlayer != null) this.musicPlayer.setEnabled(false);
                    }
                    Hud.close();
                    canvas.removeCommand(leftCommand);
                    canvas.removeCommand(rightCommand);
                    leftCommand = rightCommand = null;
                    // Either answer closes the prompt and moves to the subclass screen; other
                    // commands leave the prompt open.
                    state = 3;
                }
                break;
            }
            case 3: {
                // Keeps music off on every frame while a pause during startup has blocked it.
                if (!musicAllowed) {
                    this.musicPlayer.setEnabled(false);
                }
                // A false return from updateTimers ends the scene: music is restored if the user
                // chose it, control goes back to menu mode 0, and selectScene picks up the menu
                // scene on the next frame.
                if (!updateTimers(dt, elapsed)) {
                    if (!musicAllowed) {
                        if (AppConfig.getSetting(3) == 0) this.musicPlayer.setEnabled(true);
                        musicAllowed = true;
                    }
                    exitScene();
                    state = -1;
                    inStartup = false;
                    result = false;
                    AppConfig.setMode(0);
                }
            }
        }

        return result;
    }

    /**
     * Only the list and the prompt paint through Hud; state 3 is drawn by the subclass, and the
     * other states draw nothing.
     */
    private void drawState(Graphics graphics) {
        switch (state) {
            case -1: break;
            case 0: break;
            case 1: Hud.paint(graphics); break;
            case 2: Hud.paint(graphics); break;
            case 3: drawScene(graphics); break;
            case 4: break;
        }
    }

    protected final void resetTiming() {
        // totalTime restarts at 0 each time a scene is entered.
        totalTime = 0;
        lastTimeMillis = System.currentTimeMillis();
        frameIndex = 0;

        for (int i = 0; i < 8; i++) {
            // Every slot is seeded with 40 ms, so the first average is 320 >> 3 = 40 rather than a
            // spike from empty slots.
            frameTimes[i] = 40;
        }

        frameTimeSum = 320;
    }

    // Returns the mean frame time over the last 8 frames, each capped at 500 ms
    private int updateFrameTime() {
        long now;
        // totalTime takes the full delta, while the average below uses the capped one.
        int delta = (int)((now = System.currentTimeMillis()) - lastTimeMillis);
        totalTime += delta;
        lastTimeMillis = now;
        if (delta > 500) {
            delta = 500;
        }

        // The oldest slot is replaced and the running sum adjusted. After a reset, a 120 ms frame
        // gives 320 - 40 + 120 = 400, and 400 >> 3 = 50. The & 7 wraps the index from 7 back to 0.
        frameTimeSum -= frameTimes[frameIndex];
        frameTimeSum += delta;
        frameTimes[frameIndex] = delta;
        frameIndex = frameIndex + 1 & 7;
        return frameTimeSum >> 3;
    }

    private Scene selectScene() {
        // Returns null during startup, which sends run to updateScene.
        if (inStartup) return null;
        switch (AppConfig.getMode()) {
            case 0: return menuScene;
            case 1: return this;
            case 2: return gameScene;
            // Mode 3, mode 5 and unknown modes keep the current scene; mode 4 also ends the run
            // loop.
            case 3: return currentScene;
            case 4: exitRequested = true; return null;
            case 6: return extraScene;
            default: return currentScene;
        }
    }
}
