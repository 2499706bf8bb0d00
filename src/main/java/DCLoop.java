/*
 * Drives a MIDlet game's scene flow: it saves and loads progress in the record store "loopRMS",
 * runs two timed splash phases, and for each scene id read from AppConfig picks soft keys and
 * dialog text in enter, per-tick work in advance and drawing in render. The loader scenes 13, 14
 * and 19 use clearScore as a step counter spread over ticks, while the wipe scenes 15 to 17 count
 * frames in animTick and showLevelDialog. Key presses and soft-key commands are mapped to input
 * codes, fed to the cheat sequence or handed to handleLevelAction. Most transitions are requested
 * by setting nextState, which update acts on once and then resets to 0. The static score, level
 * and message fields are shared by these methods and by the save code, whose write order mirrors
 * its read order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Extends GameMIDlet and implements Scene; advance, enter, update and render switch on the scene
 * id from AppConfig.getScene().
 */
public class DCLoop extends GameMIDlet implements Scene {

    // High-score categories: one row {title text id, column heading text id}.
    static final int[][] scoreCategories = {
        { 53, 5 }
    };

    // ---- Splash screen phases ----
    private int phase        = -1;
    /**
     * Absolute time on the sn clock after which the current splash phase ends; -1 until
     * updateTimers first runs.
     */
    private int phaseDeadline = -1;
    /**
     * Set by any key press during the splash; cleared when the phase moves on.
     */
    private boolean phaseSkip;
    private Image splashImageA;
    private Image splashImageB;
    /**
     * Set on every updateTimers call while a phase runs and cleared by drawScene, so the splash is
     * painted at most once per update.
     */
    private boolean needsRedraw;

    // ---- State ----
    int nextState = 0;
    /**
     * Soft keys now on the canvas; onCommand matches a pressed Command against these two by
     * identity.
     */
    Command leftCommand2;
    Command rightCommand2;
    // Soft-key commands (created in onSceneExit)
    private Command menuCommand;
    private Command emptyCommand;
    private Command backCommand;
    private Command noCommand;
    private Command nextCommand;
    private Command okCommand;
    private Command yesCommand;
    /**
     * Reused argument arrays for showDialog; each caller fills the slots just before passing them.
     */
    private final Command[] singleCommands = new Command[1];
    private final Command[] pairCommands = new Command[2];

    // ---- Cursor ----
    private Image cursorImage;

    // Sound enabled
    private boolean soundOn = true;

    // ---- Game state ----
    int mode;
    // ---- Module references ----
    private Drawing renderer;
    /**
     * Built once in initGame; holds the accelerate, brake and fire flags and the per-frame update
     * that advance drives.
     */
    MathUtil gameState;

    static long camera;
    /**
     * Packed 64-bit value: the high 32 bits are the x scroll of the menu backdrop, raised by 4 on
     * each drawOverlay call, and the low 32 bits are carried through unchanged.
     */
    static long menuCamera;
    private boolean initialized = false;

    int lastCheckpointIndex = -8;
    /**
     * Substitution arrays for Resources.getFormatted, sized for one, two and three values.
     */
    String[] singleText = new String[1];
    String[] pairText = new String[2];
    String[] tripleText = new String[3];

    /**
     * Number of selectable levels, 5 at first and raised in steps of 5 up to 15; list rows at or
     * above it get style 2 and advanceStage ignores them.
     */
    int unlockedLevels = 5;
    // ---- Session state ----
    int savedScore;
    int frameCounter;

    /**
     * Set by openDialog and reset to -1 by clearLevel.
     */
    int selectedIndex = -1;
    boolean showCheckpoints;
    boolean flagB;
    boolean rideCleared;
    /**
     * Gates score submission, the world unlock check and which continue text is shown; clearLevel
     * sets it false.
     */
    boolean levelActive = true;
    boolean showHud;
    boolean refreshPending;
    /**
     * In the scene 13 loader, set by the last load step; the loader then leaves once sceneTime
     * passes 1000 ms.
     */
    boolean pauseRequested;
    /**
     * Plays the same role for the scene 14 and 19 loaders.
     */
    boolean exitPending = true;
    /**
     * Set by computeScore when a world's bestScore beats its stored high score; scene 33 clears it
     * when it routes to the high-score table.
     */
    boolean newRecord;

    /**
     * Frame time since the last online submission; it stops growing at 0x5B8D80 and is zeroed
     * after each submission.
     */
    private int elapsedTicks;
    /**
     * Static running total of frame time; once it reaches 1000000 neither counter grows any more.
     */
    private static int totalTicks;
    /**
     * Latest totalTime passed to advance; the loaders compare it with 1000, and the progress bar
     * scales by it. enter sets it to 0.
     */
    int sceneTime;

    // ---- Level data ----
    static int currentLevel;
    int points;
    int shownPoints;
    int clearCount;
    int stageLimit;
    int shownLives;
    int stageOffset;
    /**
     * Level index of the run in mode 3, from 0 to 14; it picks the level name string 89 +
     * stageProgress.
     */
    int stageProgress;
    /**
     * Score of the current run; at a world's last level it is compared with that world's entry in
     * highScores and with the world's target score.
     */
    static int bestScore;
    int roundBonus;
    int lives;
    int continues;

    /**
     * Four per-stage counters, zeroed by setupStageLimits and listed by showStats for indexes 0
     * through maxStage.
     */
    static int[] levelStats = new int[4];
    static int[] highScores = new int[3]; // best score per world
    /**
     * While messageShown or dialogOpen is set, advance skips the game update and codes 2, 3 and 4
     * scroll or close the text.
     */
    static boolean messageShown;
    static boolean dialogOpen;
    static boolean messageOpen;

    // Bit set of messages already shown
    static int unlockedMask;

    // ---- Level management ----
    private static int maxStage;
    /**
     * Stage counter for mode 8; scene 16 raises it by one per reload until it reaches maxStage.
     */
    static int bonusPoints;

    /**
     * Set by advanceLevel when bestScore reaches the current world's target score.
     */
    private boolean canContinue;
    private boolean ignoreNextInput;
    long seed;

    /**
     * Set once the full cheatCode run is entered; saving and score submission then stop, and codes
     * 9 and 10 gain their cheat actions.
     */
    boolean cheatEntered;
    private boolean inExtraScene;
    // ---- Cheat ----
    int cheatIndex;
    /**
     * Input codes from mapKeyToCode that recordCheat must see in this order without a break.
     */
    int[] cheatCode = {9,3,1,6,2,3,1,0};

    /**
     * Step counter for the loaders in scenes 13, 14 and 19; -1 means the prepare step is next.
     */
    int clearScore;

    /**
     * Frame counter for the opening wipe, from 0 up to 28.
     */
    int animTick;

    /**
     * Frame counter for the closing wipes in scenes 16 and 17; drawOverlay draws nothing while it
     * is below 2, and in scene 16 advance waits until it reaches 29.
     */
    int showLevelDialog;

    // ---- Constructor ----
    public DCLoop() {
        // Puts the loaders at their prepare step.
        clearScore = -1;
        this.animTick = 0;
        this.showLevelDialog = 0;

        // Icon passed along with the blank left key that enter adds.
        cursorImage = Resources.getImage(2);
    }

    /** Called on game startup. Create singletons. */
    protected final void initGame() {
        // The guard makes repeat calls do nothing, so the MathUtil and Drawing instances and these
        // defaults are set up only once.
        if (!initialized) {
            AppConfig.setInt(10, 1);
            AppConfig.setInt(11, 1);
            AppConfig.setInt(15, 2);
            AppConfig.setInt(16, 2);
            gameState = new MathUtil(this);
            renderer = new Drawing(this);
            GameSettings.mode = 2;
            // The new ParticleSystem is not kept in a field; it starts with the themeSpritesC
            // table, which matches mode 2 set just above.
            new ParticleSystem(Drawing.themeSpritesC);
            Drawing.setMode(2);
            initialized = true;
        }
    }

    /** Releases the held direction keys. */
    protected final void releaseHeldKeys() {
        gameState.accelerateHeld = false;
        gameState.brakeHeld = false;
    }

    /**
     * In scenes 14 to 17 and 19, clearScore above -1 is stepped back by one, so the load step that
     * ran last runs again on resume; for example, 3 becomes 2.
     */
    protected final void pauseGame() {
        int a = AppConfig.getScene();
        if (isMenuState(a) && clearScore > -1) {
            clearScore--;
        }

        // Scenes 29 to 34 and the isMenuState scenes stay in place and are only refreshed; any
        // other scene asks update to go back with code 2.
        if (a != 29 && a != 30 && a != 31 && a != 32 && a != 33 && !isMenuState(a)
                && a != 34) {
            nextState = 2;
        } else {
            gameState.refreshScreen();
        }
    }

    /** Load persistent state from RMS. */
    protected final void startGame() {
        DataInputStream stream;
        // A null stream means there is no saved record, so the first-run defaults apply.
        if ((stream = AppConfig.openInput("loopRMS")) == null) {
            resetDefaults();
            return;
        }
        // Read order: the level byte and two ints in readState, then the flag bytes, scores,
        // counters and three world high scores in readProgress, then savedScore and unlockedMask.
        try {
            readState(stream);
            readProgress(stream);
            savedScore = stream.readInt();
            unlockedMask = stream.readInt();
            AppConfig.closeStream();
        } catch (IOException e1) {
            // A short or unreadable record falls back to defaults; fields read before the failure
            // and not touched by resetDefaults, such as bestScore or highScores, keep the values
            // read.
            resetDefaults();
        }
    }

    /**
     * Sets the first-run values: 5 levels, world 0 theme and the stored values for ints 11, 15 and
     * 16 and setting 9; bestScore, lives and highScores are left as they are.
     */
    private final void resetDefaults() {
        unlockedLevels = 5;
        savedScore = 0;
        unlockedMask = 0;
        GameSettings.unused = 0;
        AppConfig.setInt(11, 1);
        AppConfig.setSetting(9, 0);
        AppConfig.setInt(15, 2);
        AppConfig.setInt(16, 2);
        GameSettings.mode = 0;
        Drawing.setMode(0);
        ParticleSystem.setImageIds(Drawing.themeSpritesA);
    }

    private final void readState(DataInputStream stream) throws IOException {
        unlockedLevels = stream.readByte();
        AppConfig.setInt(15, stream.readInt());
        AppConfig.setInt(16, stream.readInt());
        int i1;
        // The world is (unlockedLevels - 1) / 5, capped at 2. For example, 5 levels gives 0, 10
        // gives 1, and 15 gives 2.
        GameSettings.mode = i1 = MathUtil.min((unlockedLevels - 1) / 5, 2);
        Drawing.setMode(i1);
        playLevelMusic(i1);
    }

    /**
     * Passes the theme table for world i2 to ParticleSystem.setImageIds.
     */
    static final void playLevelMusic(int i2) {
        ParticleSystem.setImageIds(selectLevelTable(i2));
    }

    /**
     * Any value other than 1 or 2, including negatives, selects themeSpritesA.
     */
    static final int[] selectLevelTable(int i2) {
        if (i2 == 1) {
            return Drawing.themeSpritesB;
        }
        if (i2 == 2) {
            return Drawing.themeSpritesC;
        }
        return Drawing.themeSpritesA;
    }

    private final void readProgress(DataInputStream stream) throws IOException {
        // This byte is kept only in GameSettings.unused and is written back unchanged by
        // writeProgress.
        GameSettings.unused = stream.readByte();
        byte readByte = stream.readByte();
        AppConfig.setInt(11, readByte);
        // Int 11 is set to 0 when a mode 3 load starts and to 1 at a world summary; setting 9
        // becomes 1 only when the stored value is 0.
        if (readByte == 0) {
            AppConfig.setSetting(9, 1);
        } else {
            AppConfig.setSetting(9, 0);
        }
        bestScore = stream.readInt();
        lives = stream.readInt();
        continues = stream.readInt();
        stageProgress = stream.readInt();
        // Reads highScores.length ints, three, one per world, matching the loop in writeProgress.
        for (int i1 = 0; i1 < highScores.length; i1++) {
            highScores[i1] = stream.readInt();
        }
    }

    /** Save persistent state to RMS. */
    protected final void shutdownGame() {
        // recordCheat saves just before it sets cheatEntered, so the record keeps the state from
        // before the cheat.
        if (cheatEntered) {
            return;
        }
        DataOutputStream stream;
        // With no output stream the save is skipped.
        if ((stream = AppConfig.openOutput("loopRMS")) == null) {
            return;
        }
        // Write order must mirror startGame's read order. unlockedLevels and the flag are truncated
        // to one byte each, so values above 127 would not survive the round trip.
        try {
            writeState(stream);
            writeProgress(stream);
            stream.writeInt(savedScore);
            stream.writeInt(unlockedMask);
            AppConfig.closeStream();
        } catch (IOException e1) {
        }
    }

    /**
     * unlockedLevels goes out as a byte, which is fine for its range of 5 to 15.
     */
    private final void writeState(DataOutputStream stream) throws IOException {
        stream.writeByte(unlockedLevels);
        stream.writeInt(AppConfig.getInt(15));
        stream.writeInt(AppConfig.getInt(16));
    }

    private final void writeProgress(DataOutputStream stream) throws IOException {
        stream.writeByte((byte)GameSettings.unused);
        stream.writeByte((byte)AppConfig.getInt(11));
        stream.writeInt(bestScore);
        stream.writeInt(lives);
        stream.writeInt(continues);
        stream.writeInt(stageProgress);
        for (int i1 = 0; i1 < highScores.length; i1++) {
            stream.writeInt(highScores[i1]);
        }
    }

    /**
     * Loads the two splash images before the splash phases run; onSceneExit releases them.
     */
    protected final void onSceneEnter() {
        splashImageA = Resources.getImage(3);
        splashImageB = Resources.getImage(5);
    }

    /**
     * Runs after the splash: it drops the splash images and calls System.gc before and after
     * loading the sprites for GameSettings.mode, then builds the soft-key Commands with labels
     * from string resources. onCommand compares these objects by identity, so each is built once
     * here.
     */
    protected final void onSceneExit() {
        splashImageA = null; splashImageB = null;
        GameSettings.clear(); System.gc();
        renderer.loadSprites(GameSettings.mode); System.gc();

        menuCommand = new Command(Resources.getString(8), Command.BACK, 1);
        emptyCommand = new Command("", Command.BACK, 1);
        backCommand = new Command(Resources.getString(9), Command.BACK, 1);
        noCommand = new Command(Resources.getString(12), Command.BACK, 1);
        nextCommand = new Command(Resources.getString(57), Command.OK, 1);
        okCommand = new Command(Resources.getString(7), Command.OK, 1);
        yesCommand = new Command(Resources.getString(11), Command.OK, 1);
        // Setting 3 equal to 0 means sound on, as in applySoundSetting, so track 22 starts.
        if (AppConfig.getSetting(3) == 0) {
            openMessage(22, -1, false);
        }
    }
    /** Update timers. Returns true while the splash screens are running. */
    protected final boolean updateTimers(int fr, int sn) {
        // Returns false only on the call that ends phase 1; callers keep showing the splash while
        // it returns true.
        boolean v0 = true;
        // Phase 0 gets a 2000 ms deadline; for example, a first call with sn = 100 sets it to
        // 2100, and a call at sn = 2101 enters phase 1 with a deadline of 7101.
        if (phase == -1) { phaseDeadline = sn + 2000; phase = 0; needsRedraw = true; }
        // These are plain ifs rather than else-ifs, so one call can pass through more than one
        // phase when a deadline has passed or a skip is pending.
        if (phase == 0) { if (phaseDeadline < sn || phaseSkip) { phaseDeadline = sn + 5000; phase = 1; phaseSkip = false; } needsRedraw = true; }
        if (phase == 1) { if (phaseDeadline < sn || phaseSkip) { phase = -1; v0 = false; phaseSkip = false; } needsRedraw = true; }
        return v0;
    }

    /** Draws the splash screens. */
    protected final void drawScene(Graphics g) {
        // Paints only when updateTimers has asked for it since the last paint.
        if (!needsRedraw) return;
        if (phase == 0) {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0xFFFFFF); g.fillRect(0, 0, screenWidth, screenHeight);
            if (splashImageA != null) g.drawImage(splashImageA, screenWidth >> 1, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
        } else if (phase == 1) {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0x333355); g.fillRect(0, 0, screenWidth, screenHeight);
            if (splashImageB != null) g.drawImage(splashImageB, screenWidth >> 1, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
        }
        needsRedraw = false;
    }

    // ================================================================
    // UPDATE
    // ================================================================

    public final void advance(int frameTime, int totalTime) {
        sceneTime = totalTime;
        switch (AppConfig.getScene()) {
            // Scenes 6 and 15 have no tick work here; the scene 15 wipe runs in render.
            case 6: case 15:
                return;
            case 11: case 12: case 18: case 20:
            case 29: case 31: case 32: case 33: case 34:
                // Menu-style scenes hand the tick to menuScene and skip the game update.
                menuScene.advance(frameTime, totalTime); return;
            case 13:
                // Loading is spread over ticks. clearScore goes from -1 (prepare), to 0 (reset the
                // level), to 1 through 5 (parts 0 through 4), to 6 (stop audio), and then 7 means
                // it waits for the scene time to pass 1000 ms.
                if (clearScore == -1) {
                    // Clearing the flag at the start keeps a value left from an earlier load from
                    // ending this one before its steps run.
                    pauseRequested = false;
                    renderer.unloadGroup(GameSettings.mode);
                    clearScore++;
                } else if (clearScore >= 1 && clearScore < 6) {
                    // The sprite group is chosen by world, currentLevel / 5; for level 7 that is
                    // world 1.
                    renderer.loadSpriteRange(clearScore - 1, currentLevel / 5);
                    clearScore++;
                } else if (clearScore == 0) {
                    clearScore++;
                    // Setting 11 equal to 1 skips the level reset once and clears itself.
                    if (AppConfig.getSetting(11) == 1) {
                        AppConfig.setSetting(11, 0);
                    } else {
                        clearLevel();
                        // In mode 3, int 11 equal to 0 resumes at the saved stageProgress with
                        // points reset; any other value restarts the run at progress 0 with
                        // bestScore 0.
                        if (mode == 3) {
                            if (AppConfig.getInt(11) == 0) {
                                currentLevel = stageProgress;
                                points = 0;
                            } else {
                                stageProgress = 0;
                                bestScore = 0;
                            }
                        }
                        gameState.advanceFrame();
                    }
                } else if (clearScore == 6) {
                    clearScore++;
                    pauseRequested = true;
                    Resources.stop();
                }
                // The loader is only left once loading is finished and the scene time goes
                // above 1000 ms.
                if (pauseRequested && (sceneTime > 1000)) {
                    // nextState 1 is carried out by update, which calls menuScene.back(1).
                    clearScore = -1; pauseRequested = false; nextState = 1;
                }
                return;
            case 14:
                // Scene 14 unloads the world's sprites, reloads sprites for GameSettings.mode
                // while clearScore runs from 0 to 5, stops audio at step 6, and after 1000 ms
                // resets the wipe counter and moves to scene 17.
                if (clearScore == -1) {
                    renderer.unloadAll(currentLevel / 5);
                    clearScore++;
                } else if (clearScore >= 0 && clearScore < 6) {
                    renderer.loadSprites(GameSettings.mode);
                    clearScore++;
                } else if (clearScore == 6) {
                    clearScore++;
                    exitPending = true;
                    Resources.stop();
                }
                if (exitPending && (sceneTime > 1000)) {
                    clearScore = -1; exitPending = false; showLevelDialog = 0;
                    showScreen(17);
                }
                return;
            case 16:
                // In mode 8 a stage remains while bonusPoints is below maxStage, and the scene
                // reloads through scene 13 right away without waiting for the wipe; for example,
                // maxStage 2 reloads twice and then shows the stats.
                if (mode == 8) {
                    if (maxStage > bonusPoints) {
                        bonusPoints++; refreshPending = false; showScreen(13);
                    } else if (showLevelDialog >= 29) {
                        AppConfig.setInt(10, 1); showStats();
                    }
                } else if (mode == 4) {
                    if (showLevelDialog >= 29) showContinuePrompt();
                } else if (mode == 3) {
                    if (showLevelDialog >= 29) {
                        // On levels 0, 5 and 10, refreshPending is set to the opposite of
                        // levelActive before the next screen.
                        if (stageProgress % 5 == 0) refreshPending = !levelActive;
                        startNextScreen();
                    }
                } else {
                    // Other modes only set int 10 to 1 and stay in scene 16.
                    AppConfig.setInt(10, 1);
                }
                return;
            case 17:
                // This case breaks rather than returns, so the game update below also runs on the
                // tick that sets nextState 1.
                if (showLevelDialog < 29) return; nextState = 1; break;
            case 19:
                // The same loader as scene 14, but it ends in scene 16.
                if (clearScore == -1) {
                    renderer.unloadAll(currentLevel / 5);
                    clearScore++;
                } else if (clearScore >= 0 && clearScore < 6) {
                    renderer.loadSprites(GameSettings.mode);
                    clearScore++;
                } else if (clearScore == 6) {
                    clearScore++;
                    exitPending = true;
                    Resources.stop();
                }
                if (exitPending && (sceneTime > 1000)) {
                    clearScore = -1; exitPending = false; showLevelDialog = 0;
                    showScreen(16);
                }
                return;
            default:
                break;
        }
        // The game update is frozen while a message or dialog is open.
        if (messageShown || dialogOpen) return;
        // Frame-time counters used for the online submission below.
        if (totalTicks < 1000000) {
            totalTicks += frameTime;
            if (elapsedTicks < 0x5B8D80) elapsedTicks += frameTime;
        }
        // When updateFrame returns true, the score is computed and possibly submitted, and
        // nextState 1 follows even when nothing is submitted.
        if (gameState.updateFrame(frameTime, totalTime)) {
            if (!cheatEntered && levelActive) {
                int i0 = 0; int i2 = 0;
                // On a world's last level in mode 3 (currentLevel 4, 9 or 14), advanceLevel checks
                // the target score and may unlock the next world.
                if (mode == 3 && currentLevel % 5 == 4) advanceLevel();
                // The sum of the world high scores at a world's end in mode 3, otherwise points.
                int a6 = computeScore();
                // A new world record is submitted once; the flag stays set until the world summary
                // hands the player on to the high-score table.
                if (newRecord && currentLevel % 5 == 4 && mode == 3) {
                    // i0 holds the result of submitScore; a result of 1 sets setting 6 when
                    // online.
                    i0 = gameScene.submitScore(0, new int[]{a6}, null);
                }
                if (AppConfig.online) {
                    AppConfig.setSetting(10, 1);
                    if (i0 == 1) { AppConfig.setSetting(6, 1); }
                }
                if (AppConfig.online) {
                    int[] is; (is = new int[]{1})[0] = a6;
                    // With integer division; for example, elapsedTicks 9000 and a6 0 give 9000 /
                    // 450 - 63000 / 3600 = 20 - 17 = 3.
                    int[] is1; (is1 = new int[1])[0] = elapsedTicks / 450 - 7 * elapsedTicks / (3600 + 24 * is[0] / 100);
                    elapsedTicks = 0;
                    gameScene.submitScore(-1, is1, null);
                }
            }
            nextState = 1;
        }
    }

    /**
     * At a world's last level in mode 3, stores bestScore as that world's high score if it is
     * higher and returns the sum over all worlds; for example, highs {300, 0, 0} and bestScore 450
     * at level 9 give {300, 450, 0} and 750. Otherwise it returns points and leaves newRecord
     * unchanged.
     */
    private int computeScore() {
        if (mode == 3 && currentLevel % 5 == 4) {
            int q = bestScore; int i = currentLevel / 5;
            if (q > highScores[i]) { newRecord = true; highScores[i] = q; } else { newRecord = false; }
            int sum = 0; int ii = 0; while (ii < highScores.length) { sum += highScores[ii]; ii++; } return sum;
        }
        return points;
    }

    /**
     * Reads setting 3 (0 means on) and passes it to musicPlayer; music starts with track 22 only
     * when sound has just been turned on and stops only when it has just been turned off.
     */
    protected final void applySoundSetting() {
        boolean q = this.soundOn;
        if (AppConfig.getSetting(3) == 0) {
            this.soundOn = true;
        } else {
            this.soundOn = false;
        }
        musicPlayer.setEnabled(this.soundOn);
        if (!q && this.soundOn) openMessage(22, -1, false);
        else if (q && !this.soundOn) musicPlayer.stopAll();
    }

    /**
     * Prepares the soft keys and screen content for the current scene.
     */
    public final void enter() {
        // When setting 10 or 11 is 1, the saved Hud box and text are put back first.
        if (AppConfig.getSetting(10) == 1 || AppConfig.getSetting(11) == 1) {
            if (Hud.hasSaved) {
                Hud.setBox(Hud.savedX, Hud.savedY, Hud.savedWidth, Hud.savedHeight, Hud.savedStyle, Hud.savedFlags, Hud.savedExtra);
                Hud.setText(Hud.savedText);
            }
        }
        // Any transition requested before this entry is dropped.
        nextState = 0;
        // Each entry first adds the blank left key; most cases remove it again before setting
        // their own keys.
        leftCommand2 = emptyCommand;
        canvas.addCommand(leftCommand2, cursorImage);
        int h1 = 0;
        sceneTime  = 0;
        int t2 = 0;
        switch (AppConfig.getScene()) {
            case 6:
                // With cheatFlag set, scene 6 goes to the Extra scene on the next update.
                if (AppConfig.cheatFlag) { nextState = 3; return; }
                break;
            case 11:
                stageReset();
                // Setting 14 picks the world: 5 gives 0, 6 gives 1 and anything else gives 2;
                // stageProgress becomes that world's first level, for example 5 for world 1.
                h1 = (t2 = AppConfig.getSetting(14)) == 5 ? 0 : t2 == 6 ? 1 : 2;
                stageProgress =  h1 * 5; canvas.removeCommand(leftCommand2);
                rightCommand2 = okCommand; leftCommand2 = backCommand;
                pairCommands[0] = rightCommand2; pairCommands[1] = leftCommand2;
                showDialog(134 + h1, pairCommands, Resources.getString(44 + h1), -1);
                return;
            case 13:
                canvas.removeCommand(leftCommand2);
                // Int 11 equal to 0 marks the mode 3 run as started, which the scene 13 loader and
                // readProgress read back.
                if (mode == 3) { AppConfig.setInt(11, 0); }
                AppConfig.setInt(10, 0);
                return;
            case 14:
                // Progress is saved on entering the scene 14 loader.
                canvas.removeCommand(leftCommand2); shutdownGame(); return;
            case 15:
                canvas.removeCommand(leftCommand2);
                canvas.removeCommand(rightCommand2);
                ParticleSystem.clearAll();
                return;
            case 16: case 17:
                canvas.removeCommand(leftCommand2);
                ParticleSystem.clearAll();
                int e2;
                // GameSettings.mode sets both the particle theme and the Drawing mode.
                playLevelMusic(e2 = GameSettings.mode);
                Drawing.setMode(e2);

                // With sound on, track 22 starts or resumes and the method returns early;
                // openMessage resumes when flagB is set.
                if (soundOn) { openMessage(22, -1, true); return; }
                break;
            case 18:
                canvas.removeCommand(leftCommand2);
                rightCommand2 = okCommand; leftCommand2 = backCommand;
                pairCommands[0] = rightCommand2; pairCommands[1] = leftCommand2;
                // The text shows the level name, lives and bestScore through format string 66.
                tripleText[0] = Resources.getString(89 + stageProgress);
                tripleText[1] = String.valueOf(lives);
                tripleText[2] = String.valueOf(bestScore);
                showDialog(43, pairCommands, Resources.getFormatted(66, tripleText), -1);
                return;
            case 19:
                {
                    canvas.removeCommand(leftCommand2);
                    // On the last level of a world, with the level active in mode 3, int 11 is set
                    // to 1 before saving, so the saved run no longer resumes mid-world.
                    if (currentLevel % 5 == 4 && levelActive && mode == 3) {
                        AppConfig.setInt(11, 1);
                    }
                    shutdownGame();
                }
                return;
            case 20:
                canvas.removeCommand(leftCommand2);
                rightCommand2 = okCommand; leftCommand2 = backCommand;
                pairCommands[0] = rightCommand2; pairCommands[1] = leftCommand2;
                // A 15-row level list; rows at unlockedLevels or above get style 2.
                Hud.setupList(15, null, Resources.getString(41), 1, 0, 0, -1, -1, null);
                int i42 = 0;
                int i41;
                // There are 15 level rows, and rows at index unlockedLevels or above are shown with
                // style 2.
                for (i41 = 0; i41 < 15; i41++) {
                    int e3 = i41 < unlockedLevels ? 0 : 2;
                    Hud.setItem(i41, null, Resources.getString(89 + i41), e3);
                }
                // After the loop i41 is 15, the value passed to showMenu along with 0.
                menuScene.showMenu(i42, i41, pairCommands);
                break;
            case 30:
                // Scene 30 is the ride: world currentLevel / 5 picks track 23, 24 or 25 and sets
                // the theme and Drawing mode.
                int i40 = currentLevel / 5;
                {
                    int i39 = 0;
                    if (i40 == 0) i39 = 23;
                    else if (i40 == 1) i39 = 24;
                    else if (i40 == 2) i39 = 25;
                    playLevelMusic(i40);
                    Drawing.setMode(i40);

                    if (soundOn) openMessage(i39, -1, false);
                }
                return;
            // These scenes keep the soft keys already set by the code that switched to them.
            case 31: case 32: case 33: case 34:
                return;
        }
    }

    /**
     * Setting 15 values of 9, 10 and 11 give maxStage 1, 2 and 3; any other value leaves maxStage
     * as it was.
     */
    private final void setupStageLimits() {
        for (int i1 = 0; i1 < levelStats.length; i1++) { levelStats[i1] = 0; }
        int i20 = AppConfig.getSetting(15);
        bonusPoints = 0;
        if (i20 == 9) maxStage = 1;
        else if (i20 == 10) maxStage = 2;
        else if (i20 == 11) maxStage = 3;
    }

    /**
     * Only zeroes bonusPoints; advanceStage calls it for modes other than 8.
     */
    private final void clearScoreState() {
        bonusPoints = 0;
    }

    /**
     * Acts on nextState once per call: 1 and 2 remove the left key and call menuScene.back with
     * that code, and 3 switches to the Extra scene when cheatFlag is set; nextState is then reset
     * to 0.
     */
    public final void update() {
        // After the switch to the Extra scene, music resumes once on the next pass, unless
        // another switch is pending.
        if (AppConfig.cheatFlag && inExtraScene && nextState != 3) {
            if (soundOn) openMessage(22, -1, true);
            inExtraScene = false;
        }
        switch (nextState) {
            case 1: canvas.removeCommand(leftCommand2); menuScene.back(1); break;
            case 2: canvas.removeCommand(leftCommand2); menuScene.back(2); break;
            // The Extra scene gets mode 5 and message string 146, and music is stopped first when
            // sound is on.
            case 3: if (AppConfig.cheatFlag) { if (soundOn) musicPlayer.stopAll();
                        extraScene.mode = 5; extraScene.message = Resources.getString(146);
                        AppConfig.setMode(6); inExtraScene = true; } break;
        }
        nextState = 0;
    }

    /**
     * Draws by scene id; scenes 13, 14 and 19 show a black screen and add the load bar once
     * loading has begun.
     */
    public final void render(Graphics g, boolean p) {
        switch (AppConfig.getScene()) {
            case 11: case 12: case 18: case 20: case 31: case 32: case 33: case 34: case 42:
                drawOverlay(g); Hud.scroll(0); Hud.paint(g); break;
            case 13: case 14: case 19:
                g.setColor(0x000000); g.fillRect(0, 0, screenWidth, screenHeight);
                if (clearScore != -1) drawProgressBars(g); break;
            case 15:
                drawWipeOpen(g, true); break;
            case 16:
                drawOverlay(g); Hud.scroll(0); Hud.paint(g); drawWipeClose(g, false); break;
            case 17:
                drawOverlay(g); Hud.scroll(0); Hud.paint(g); drawWipeClose(g, true); break;
            case 30:
                renderer.render(g, p); break;
        }
    }

    /**
     * Draws 11 black bands a tenth of the screen apart, each growing from 0 to a full tenth over
     * 28 frames until the screen is black; for example, with height 200, cellH is 20 and at
     * animTick 14 each band is 10 pixels tall and centred on its line.
     */
    final void drawWipeOpen(Graphics g, boolean done) {
        g.setColor(0x000000);
        int cellH = screenHeight / 10;
        int gap = animTick * cellH / 28;
        for(int i = 0; i < 11; i++) g.fillRect(0, (i * cellH) - (gap/2), screenWidth, gap);
        animTick++;
        // Only when done is set does it end after 28 frames, closing the Hud and requesting
        // nextState 1.
        if(done && animTick >= 28) { animTick = 0; Hud.close(); nextState = 1; }
    }

    /**
     * The reverse of drawWipeOpen: the bands shrink from a full tenth to 0 over 28 frames, counted
     * in showLevelDialog. With reverse set it resets the counter and leaves at 28; without it the
     * counter keeps rising, and scene 16 in advance reads it.
     */
    final void drawWipeClose(Graphics g, boolean reverse) {
        g.setColor(0x000000);
        int cellH = screenHeight / 10;
        int gap = cellH - (this.showLevelDialog * cellH / 28);
        for(int i = 0; i < 11; i++) g.fillRect(0, (i * cellH) - (gap/2), screenWidth, gap);
        this.showLevelDialog++;
        if(reverse && this.showLevelDialog >= 28) { this.showLevelDialog = 0; Hud.close(); nextState = 1; }
    }

    /**
     * Runs the confirm action for the current scene; y is true when it comes from the right soft
     * key.
     */
    private final void handleLevelAction(int state2, boolean y) {
        switch (state2) {
            // Scenes 11 and 12 break out to the finishLevel call after the switch.
            case 11: mode = 3; break;
            case 12: break;
            // There is no break, so scene 18 falls through to the scene 34 handling.
            case 18: mode = 3;
            case 34: finishLevel(); AppConfig.setSetting(9, 1); return;
            case 20: advanceStage(); return;
            // Scene 31 resets the level before the opening wipe.
            case 31: clearLevel(); finishLevel(); return;
            case 32:
                menuScene.setNext(5); menuScene.apply(); return;
            case 33:
                // Retrying is only allowed while the level is active, its target was met, and
                // stageProgress is no more than 10. A new world record goes to the high-score table
                // (screen 42) first.
                if (newRecord) { newRecord = false; menuScene.setNext(42); menuScene.apply(); }
                else if (levelActive && canContinue && stageProgress <= 10) {
                    startLevelTimer();
                } else { menuScene.setNext(5); menuScene.apply(); } return;
            default:
                // Other scenes go back only when called from the soft key.
                if(y) nextState = 1;
                return;
        }
        finishLevel();
    }
    /**
     * Ignored in the loader and wipe scenes, and during the splash a key only requests a skip.
     * Otherwise the 5 key (53) or the FIRE action (8) confirms through handleLevelAction, and any
     * other key goes to menuScene; the mapped code then drives ride or cheat input.
     */
    public final void onKeyPressed(int keyCode, int action) {
        int a = AppConfig.getScene();
        if (isMenuState(a)) return;

        if (phase == -1) {
            if (!(keyCode == 53) && (!(action == 8))) {
                Hud.scroll(0);
                menuScene.onKeyPressed(keyCode, action);
            } else {
                handleLevelAction(a, false);
            }
        } else { phaseSkip = true; return; }
        switch (mapKeyToCode(keyCode, action)) {
            case 0: gameState.accelerateHeld = true; recordCheat(0); break;
            case 1: gameState.brakeHeld = true; recordCheat(1); break;
            case 2:
                // Code 2 scrolls open text up and code 3 scrolls it down unless it is at the end;
                // with no text open both feed recordCheat.
                if (messageShown || dialogOpen) {
                    Hud.scroll(-1);
                } else { recordCheat(2); break; }
                break;
            case 3:
                if (messageShown || dialogOpen) {
                    if (!Hud.atEnd()) Hud.scroll(1);
                } else { recordCheat(3); break; }
                break;
            case 4:
                // Code 4 closes open text and returns to scene 30; during the ride it sets
                // firePressed.
                if (messageShown || dialogOpen) { dialogOpen = false; messageShown = false; Hud.close(); AppConfig.setScene(30); }
                else { gameState.firePressed = true; }
                break;
            case 9:
                if (cheatEntered) { unlockAll(); }
                else { recordCheat(9); break; }
                break;
            // Once the cheat is entered, code 10 adds 2000 points and marks the level active.
            case 10: if (cheatEntered) { points += 2000; refreshPending = true; levelActive = true; } break;
            case 6: recordCheat(6); break;
        }
    }
    /**
     * Advances cheatIndex on a matching code and resets it to 0 on any other, so all 8 codes must
     * come in an unbroken run; a mismatching code is not tested as a new first code. Only codes 0,
     * 1, 2, 3, 6 and 9 reach here.
     */
    private void recordCheat(int keyCode) {
        if (keyCode == cheatCode[cheatIndex]) cheatIndex++;
        else cheatIndex = 0;
        if (cheatIndex == cheatCode.length) {
            cheatIndex = 0;
            shutdownGame();
            cheatEntered = true;
        }
    }
    public final void onKeyRepeated(int keyCode, int action) {
    }
    /**
     * Only the accelerate and brake flags need clearing on release.
     */
    public final void onKeyReleased(int keyCode, int action) {
        switch (mapKeyToCode(keyCode, action)) {
            case 0: gameState.accelerateHeld = false; break;
            case 1: gameState.brakeHeld = false; break;
        }
    }

    /**
     * Scenes 14 to 17 and 19, the loader and wipe scenes, in which keys and commands are ignored.
     */
    private final boolean isMenuState(int state) { if(state != 16 && state != 19 && state != 15 && state != 14 && state != 17) return false; else return true; }

    /**
     * The left key refreshes the ride in scene 30, goes to menu 5 from 31 and 34 and to menu 7
     * from 18, and otherwise asks update to go back with code 2; the right key runs
     * handleLevelAction with y true.
     */
    public final void onCommand(Command cmd) {
        int s1 = AppConfig.getScene();
        if (isMenuState(s1)) return;
        if (cmd == leftCommand2) {
            switch (s1) {
                case 30: gameState.refreshScreen(); break;
                case 31: case 34:
                    menuScene.setNext(5); menuScene.apply(); break;
                case 18:
                    menuScene.setNext(7); menuScene.apply(); break;
                default: nextState = 2;
            }
        }
        if (cmd == rightCommand2) handleLevelAction(s1, true);
    }
    public final int[][] getScoreCategories() { return scoreCategories; }

    /**
     * Returns screenCode as decimal text; keyCode and index are not used.
     */
    public final String getLabel(int keyCode, int index, int screenCode) {
        return String.valueOf(screenCode);
    }

    // Maps a key code (or, failing that, a game action) to an input code.
    private final int mapKeyToCode(int keyCode, int action) {
        // 48 to 57 are the MIDP codes for the number keys 0 to 9; key 8 (56) is not listed, so it
        // falls through to the action table.
        switch (keyCode) {
            case 48: return 10;
            case 49: return 2;
            case 50: return 0;
            case 51: return 6;
            case 52: return 3;
            case 53: return 4;
            case 55: return 9;
            case 57: return 1;
            default:
                // Game actions UP (1), LEFT (2), RIGHT (5), DOWN (6) and FIRE (8) give 2, 0, 1, 3
                // and 4; any other gives -1.
                switch (action) {
                    case 1: return 2;
                    case 2: return 0;
                    case 5: return 1;
                    case 6: return 3;
                    case 8: return 4;
                    default: return -1;
                }
        }
    }

    protected final void onNavigate(int keyCode, int index) { Hud.scroll(0); }

    /**
     * Draws the scrolling menu backdrop: the cached backdrop, then particle layers and the ground
     * at the menuCamera scroll. Nothing is drawn in the loaders or the ride, or in the closing
     * wipes until showLevelDialog reaches 2.
     */
    protected final void drawOverlay(Graphics g) {
        int a; switch (a = AppConfig.getScene()) {
            case 13: case 14: case 19: case 30: return;
            case 16: case 17: if (showLevelDialog < 2) return; break;
        }
        renderer.drawCachedBackdrop(g);
        long v0 = 0L;
        // Advance the high 32 bits of menuCamera by 4, keeping the low 32 bits
        menuCamera = ((((long)(int)((menuCamera >> 32) & 0xFFFFFFFFL)) + 4) << 32) | ((((int)(menuCamera & 0xFFFFFFFFL)) + 0) & 0xFFFFFFFFL);
        int di = ((int)(((menuCamera) >> 32) & 0xFFFFFFFFL));
        if (MathUtil.randomUpTo(100) < 5) ParticleSystem.spawnOffscreen(di);
        ParticleSystem.updateAll(0xFFFFFFFF, 0);
        // Layer 2 is drawn before the ground and layers 1 and 0 after it, so each later layer
        // appears in front.
        ParticleSystem.renderAll(g, di, 0, 2);
        renderer.drawGround(g, menuCamera);
        ParticleSystem.renderAll(g, di, 0, 1);
        ParticleSystem.renderAll(g, di, 0, 0);
    }
    /**
     * Starts the level chosen in the list; a choice at or beyond unlockedLevels is ignored, and
     * mode 8 sets up its stage limits.
     */
    final void advanceStage() {
        if (AppConfig.selectedIndex >= unlockedLevels) return;
        currentLevel = AppConfig.selectedIndex;
        mode = AppConfig.getSetting(13);
        if (mode == 8) setupStageLimits();
        else clearScoreState();
        nextState = 1;
    }
    final void setLevelActive(boolean d8) {
        refreshPending = true;
        levelActive = d8;
    }

    /**
     * Opens all 15 levels and zeroes ints 14 to 16, which advanceLevel reads as already unlocked,
     * and switches GameSettings.mode to world 2.
     */
    private final void unlockAll() {
        this.unlockedLevels = 15;
        AppConfig.setInt(14, 0);
        AppConfig.setInt(15, 0);
        AppConfig.setInt(16, 0);
        GameSettings.mode = 2;
    }
    /**
     * In mode 3, canContinue is set when bestScore reaches the world's target. On a world's last
     * level, with the level active and the target met, the next world's int (14, 15 or 16, capped
     * at world 2) is zeroed once and unlockedLevels rises by 5. For example, level 4 checks int 15
     * and, if it is non-zero, raises unlockedLevels from 5 to 10.
     */
    final void advanceLevel() {
        if (mode == 3) {
            int h2; int e4; int a2;
            if ((a2 = Drawing.targetScore(h2 = MathUtil.min(2, currentLevel / 5))) <= bestScore) canContinue = true;
            else canContinue = false;
            if (levelActive && canContinue && currentLevel % 5 == 4) {
                h2++;
                int i37;
                if (AppConfig.getInt(i37 = (e4 = MathUtil.min(2, h2)) == 0 ? 14 : e4 == 1 ? 15 : 16) != 0) {
                    AppConfig.setInt(i37, 0);
                    unlockedLevels += 5;
                }
                // The next world's theme is selected even when that world was already open.
                GameSettings.mode = e4; playLevelMusic(e4);
            }
        }
    }
    /**
     * Resets per-level points, flags, wipe and loader flags, frame state and Drawing's checkpoint
     * before a fresh ride.
     */
    final void clearLevel() {
        refreshPending = false; levelActive = false; points = 0; shownPoints = 0;
        pauseRequested = false;
        exitPending = false;
        MathUtil.frameCount = 0; frameCounter = 0;
        selectedIndex = -1; showLevelDialog = 0; animTick = 0; gameState.resetFrame();
        Drawing.checkpointX = -1; Drawing.checkpointId = -1; Drawing.checkpointDistance = 0;
    }
    /**
     * A new run starts at progress 0 and score 0 with 2 lives and 2 continues.
     */
    final void stageReset() {
        stageProgress = 0; bestScore = 0; this.lives = 2; continues = 2;
    }
    /**
     * Starts the opening wipe in scene 15, which ends with nextState 1.
     */
    final void finishLevel() { animTick = 0; showScreen(15); }
    /** Takes the soft keys of the screen being left off before showScreen switches. */
    final void prepareScene() { canvas.removeCommand(leftCommand2); canvas.removeCommand(rightCommand2); }
    /**
     * Hands i2 to menuScene through push(1, i2), back(1) and apply, then calls enter so the new
     * scene's setup runs at once.
     */
    private final void showScreen(int i2) { prepareScene(); menuScene.push(1, i2); menuScene.back(1); menuScene.apply(); enter(); }
    /**
     * Lists stage names 81 + i with their levelStats counts for stages 0 to maxStage, so maxStage
     * 2 gives three lines, and moves to scene 32.
     */
    final void showStats() {
        canvas.removeCommand(leftCommand2); canvas.removeCommand(rightCommand2);
        rightCommand2 = okCommand;
        singleCommands[0] = rightCommand2;
        StringBuffer sb1 = new StringBuffer();
        for (int i23 = 0; i23 <= maxStage; i23++) {
            sb1.append(Resources.getString(81 + i23));
            sb1.append(" : ");
            sb1.append(levelStats[i23]);
            sb1.append(Resources.getString(85));
        }
        showDialog(67, singleCommands, sb1.toString(), 32);
    }
    /**
     * A yes/no dialog titled with the level name; it shows the points through format 64 when the
     * level is active, else string 65, and moves to scene 31.
     */
    final void showContinuePrompt() { String dh0 = null; canvas.removeCommand(leftCommand2); canvas.removeCommand(rightCommand2);
        rightCommand2 = yesCommand; leftCommand2 = noCommand;
        pairCommands[0] = rightCommand2; pairCommands[1] = leftCommand2;
        if (levelActive) { singleText[0] = String.valueOf(points); dh0 = Resources.getFormatted(64, singleText); }
        else dh0 = Resources.getString(65);
        showDialog(89 + currentLevel, pairCommands, dh0, 31);
    }
    /**
     * The world-end dialog: it marks the run finished (int 11 = 1, setting 9 = 0) and shows the
     * sum of highScores. The text id is 47 + world, plus 3 when the target was missed, so world 1
     * with canContinue false uses 51.
     */
    final void showLevelSummary() {
        AppConfig.setInt(11, 1); AppConfig.setSetting(9, 0);
        canvas.removeCommand(leftCommand2); canvas.removeCommand(rightCommand2);
        rightCommand2 = okCommand;
        singleCommands[0] = rightCommand2;
        int p = currentLevel / 5; int h = 0;
        for (int i30 = 0; i30 < highScores.length; i30++) { h += highScores[i30]; }
        singleText[0] = String.valueOf(h);
        int key_42 = 47 + p; if (!canContinue) key_42 += 3;
        showDialog(43, singleCommands, Resources.getFormatted(key_42, singleText), 33);
    }

    // Shows text message i once; a non-zero ib marks it in unlockedMask.
    final void handlePointer(int i, int ib) {

        if (messageShown || messageOpen) return;
        // A set bit ib means this message was already shown; with ib 0 the check is skipped.
        if (ib != 0) if (((unlockedMask >> ib) & 1) == 1) {
            return;
        }

        showMessage(Resources.getString(i), ib);
    }
    /**
     * Sets bit h before showing, so a message with h non-zero appears at most once; h 0 is not
     * recorded. The Hud box is inset 20 pixels on each side.
     */
    final void showMessage(String s, int h) {

        if (messageShown || messageOpen) return;
        if (h != 0) {
            if (((unlockedMask >> h) & 1) == 1) return;
            else unlockedMask |= 1 << h;
        }
        messageOpen = true;
        int x = 0; int y = 0;
        int sw = screenWidth - 40, sh = screenHeight - 40;
        menuScene.showMenu(2, x, null);
        Hud.setBox(20, 20, sw, sh, 0, 1, null);
        Hud.setText(s);
        menuScene.apply();
    }
    /**
     * A set dialogOpen freezes the game update; g2 is kept in selectedIndex and an empty text box
     * is shown.
     */
    final void openDialog(int g2) { dialogOpen = true; selectedIndex = g2; showDialogText(""); }
    final void showDialogText(String t) {
        // A full-width box fh + 60 tall, centred vertically, where fh is the low 16 bits of
        // spriteSizes[52]; for example, height 200 and fh 16 give top 62 and height 76.
        int ex = 0, fh = Drawing.spriteSizes[52] & 0xFFFF, cy = (screenHeight >> 1) - ((fh >> 1) + 30), xwv = screenWidth, hwv = 60 + fh;
        menuScene.showMenu(2, ex, null); Hud.setBox(ex, cy, xwv, hwv, ex, ex + 1, null);
        Hud.setText(t); menuScene.apply();
    }
    /**
     * Draws a striped bar with background rows from cloudPalette and filled rows from skyPalette,
     * a highlight line, corner pixels, and the wrapped string 78 above it at a third of the screen
     * height.
     */
    final void drawProgressBars(Graphics g) {
        int top = screenHeight >> 1;
        int barWidth = screenWidth - screenWidth / 15;
        // The fill is the smaller of the scene-time share (per 1000 ms) and the load step share
        // (out of 6). For example, with a width of 150, step 3 and 800 ms, the fill is
        // min(120, 75), which is 75.
        int filled = MathUtil.min(sceneTime * barWidth / 1000, barWidth * clearScore / 6);
        Font font = Font.getFont(32, 0, 8);
        int height = font.getHeight();
        int barHeight = height * 2 / 3;
        int left = screenWidth / 30;
        int rows = Drawing.cloudPalette.length;
        // rowHeight is rounded down, so the bar can be shorter than barHeight; for example, 10
        // over 3 rows gives 9, and the corner pixels use totalHeight.
        int rowHeight = barHeight / rows;
        int totalHeight = rowHeight * rows;
        for (int vi = 0; vi < rows; vi++) {
            g.setColor(Drawing.cloudPalette[vi]);
            g.fillRect(left, top + vi * rowHeight, barWidth, rowHeight);
        }
        for (int vi = 0; vi < rows; vi++) {
            g.setColor(Drawing.skyPalette[vi]);
            g.fillRect(left, top + vi * rowHeight, filled - 1, rowHeight);
        }
        g.setColor(0x88FF33);
        g.fillRect(left + 2, top + 2, filled - 3, 1);
        g.setColor(0x000000);
        g.fillRect(left, top, 1, 1);
        g.fillRect(left + barWidth - 1, top, 1, 1);
        g.fillRect(left + barWidth - 1, top + totalHeight - 1, 1, 1);
        g.fillRect(left, top + totalHeight - 1, 1, 1);
        g.setColor(Drawing.skyPalette[0]);
        g.setFont(font);
        String[] v = Hud.wrap(Resources.getString(78), screenWidth - 16, font);
        int pad = font.getHeight();
        // Anchor 17 is Graphics.TOP | Graphics.HCENTER.
        for (int i = 0; i < v.length; i++) g.drawString(v[i], screenWidth / 2, (screenHeight / 3) + i * pad, 17);
    }

    /**
     * At a world's last level with the level active it shows the world summary; otherwise it shows
     * the next-level dialog with Next and Menu keys and moves to scene 34.
     */
    private final void startNextScreen() {
        if (currentLevel % 5 == 4 && levelActive) {
            showLevelSummary();
        } else {
            canvas.removeCommand(leftCommand2); rightCommand2 = nextCommand;
            leftCommand2 = menuCommand;
            pairCommands[0] = rightCommand2; pairCommands[1] = leftCommand2; tripleText[0] = Resources.getString(89 + stageProgress); tripleText[1] = String.valueOf(lives); tripleText[2] = String.valueOf(bestScore);
            showDialog(43, pairCommands, Resources.getFormatted(66, tripleText), 34);
        }
    }
    /**
     * settingIndex -1 keeps the current scene; any other value sets the scene before
     * menuScene.apply.
     */
    private final void showDialog(int title, Command[] menuCommands, String text, int settingIndex) {
        menuScene.showMenu(1, 0, menuCommands); Hud.setTitle(null, Resources.getString(title), 1, 0, 0, -1, -1, null); Hud.setText(text); if (settingIndex != -1) AppConfig.setScene(settingIndex); menuScene.apply();
    }
    /**
     * Resets the run but keeps progress one past the saved level, for example 4 to 5, then shows
     * world text 44 + stageProgress / 5 and moves to scene 12.
     */
    private final void startLevelTimer() { int u = stageProgress; stageReset(); stageProgress = u + 1; canvas.removeCommand(leftCommand2); rightCommand2 = okCommand;
        singleCommands[0] = rightCommand2;
        showDialog(43, singleCommands, Resources.getString(44 + stageProgress / 5), 12); }

    /**
     * Plays track s36 with be through musicPlayer; with bg set it resumes instead when flagB is
     * set, and a set ignoreNextInput drops this call once.
     */
    final void openMessage(int s36, int be, boolean bg) {
        if (ignoreNextInput) { ignoreNextInput = false; return; }
        if (bg) {
            if (flagB) musicPlayer.resume(); else musicPlayer.playTrack(s36, be);
        } else { musicPlayer.playTrack(s36, be); }
    }
}
