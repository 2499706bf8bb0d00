/*
 * Keeps the game's high-score tables and runs the screens that show them, either from a local
 * record named "ml" that also stores a player name per row, or in online mode from an HTTP service
 * reached through a background worker thread. All working data sits in the static arrays state and
 * texts, which start must allocate before any other call. Input callbacks and worker replies only
 * write a requested screen id into state[19]; advance builds that screen once a frame and records
 * it in state[18], and a request to leave the scene goes through state[20], which update applies.
 * The worker thread and the game loop touch the same arrays, so online screen building and reply
 * parsing both run under this object's lock, and reply handling and the final cleanup happen only
 * while a run is still the thread held in worker.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * Scene callbacks drive the screens from the game loop; run is the body of the online worker
 * thread that startWorker creates.
 */
public final class LeaderboardSync implements Scene, Runnable {
    /**
     * True when AppConfig.online is false; most public methods branch on it, so local and
     * online keep different state slots and a different "ml" record layout.
     */
    private boolean localMode = !AppConfig.online;
    /**
     * Receives the menus built here, plus the key and command events of screens it handles itself,
     * such as text entry.
     */
    private static MenuScene canvas;
    private static CommandQueue menuManager;
    private static GameMIDlet midlet;
    /**
     * Commands handed to canvas.showMenu for the current screen; they are removed from menuManager
     * before the next screen is built or the scene is left.
     */
    private static Command[] commands;
    /**
     * Set from key and command callbacks and consumed by the next advance, which passes it to
     * handleBack in local mode and to handleMenuSelection online.
     */
    private static boolean confirmRequested;
    /**
     * One row per category from midlet.getScoreCategories; online code keeps its row count in
     * state[0], local code uses its length directly.
     */
    private static int[][] categoryTable;
    /**
     * Indexed [category][row][column] with six rows: rows 0 to 4 are the listed places and row 5
     * takes the score pushed off by an insert (local mode saves only rows 0 to 4).
     */
    private static int[][][] scores;
    // Slots: 9 = pending request, 13 = selected category, 18 = current screen, 19 = next screen
    private static int[] state;
    /**
     * Text slots: 1 the player name, 3 the value returned by a successful login reply and sent
     * with later reports (empty means not signed in), 10 the last server error, 11 the body of the
     * next text screen, 0 text read from a leaderboard reply; the others are request fields.
     */
    private static String[] texts;
    /**
     * The only run allowed to apply replies; replacing or clearing it makes an older run discard
     * its result.
     */
    private static Thread worker;
    private static boolean accountCreated;
    /**
     * True shows the saved scores; a successful leaderboard download sets it false, which adds the
     * summary and personal pages after the categories.
     */
    private static boolean listMode = true;
    /**
     * Online screens are rebuilt only while this is true; refreshScreen clears it, and commands,
     * menu selections, enter and the end of a worker run set it again, so a reply's screen is
     * normally shown once the run has finished.
     */
    private static boolean needsRefresh = true;
    /**
     * Downloaded rows as text, [table][row][column], with table index state[0] holding the summary
     * page; released when the scene is left.
     */
    private static String[][][] leaderRows;
    /**
     * Per downloaded table: [0] row count, [1] column count, [2] and [3] the two numbers shown
     * through string 184.
     */
    private static int[][] rowMeta;
    /**
     * Local mode only: the name stored with each score row.
     */
    private static String[][] scoreNames;
    /**
     * Local mode: the submitted score, held while the player types a name on screen 46.
     */
    private static int[] pendingScore;
    /**
     * Local mode place of the last submitted score, 6 meaning outside the top five.
     */
    private static int rank;
    /**
     * Makes buildRankText open with a rank line; it is cleared after one use, so revisiting a
     * table shows only the rows.
     */
    private static boolean showRankMessage;
    // Indexed by the request id kept in state[9]
    private static final String[] endpoints = {
        "", "createAccount", "login", "reportStats", "getLeaderBoard", "createValidatedAccount",
        "findAccountByPhoneNumber"
    };
    /**
     * A request URL is this prefix followed by endpoints[state[9]]; request 4, for example, ends
     * in services/hybrid/getLeaderBoard.
     */
    private static final String serviceUrl = (new StringBuffer()).append(AppConfig.baseUrl).append("services/hybrid/").toString();

    /**
     * Must run before any other method, since it allocates state and texts; it then loads the
     * local record or sets up the online defaults.
     */
    public final void start(GameMIDlet midlet, MenuScene canvas, CommandQueue menuManager) {
        LeaderboardSync.midlet = midlet;
        LeaderboardSync.canvas = canvas;
        LeaderboardSync.menuManager = menuManager;
        // Besides slots 9, 13, 16, 18, 19 and 20: 0 and 1 the online category and column counts, 2
        // to 5 numbers from a leaderboard reply, 6 to 8 the counters sent with a report, 12 the
        // last reply status, 14 the prompt id of text entry screen -4, 15 the screen that follows
        // message screen 8, 17 the BACK target, 21 and 22 the category range requested.
        state = new int[23];
        texts = new String[15];
        // state[16] is passed to canvas.push on every screen switch, and state[20] == 0
        // means no pending switch.
        state[16] = 5;
        state[20] = 0;
        if(this.localMode) {
            this.loadOrCreateStore();
        } else {
            this.initDefaults();
        }
    }

    /**
     * Returns the 1-based rank reached, or 6 when the score misses the top five (in local mode a
     * score that makes the top five is placed once its name is entered on screen 46); category -1
     * in online mode only adds to the totals waiting to be reported.
     */
    public final int submitScore(int category, int[] scoreData, String name) {
        if(this.localMode) {
            // In local mode rank starts at 6 and insertScore lowers it once for each listed row
            // the new score beats.
            showRankMessage = true;
            rank = 6;

            // The values are copied so they survive until the name is entered; scoreData must not
            // be longer than the column count chosen in loadOrCreateStore.
            for(int i = 0; i < scoreData.length; ++i) {
                pendingScore[i] = scoreData[i];
            }

            state[13] = category;
            // Only a score strictly above fifth place goes to name entry; with a fifth-place score
            // of 100, a new 100 goes straight to table screen 44 and stays at rank 6.
            if(pendingScore[0] > scores[category][4][0]) {
                state[19] = 46;
            } else {
                state[19] = 44;
            }

            return rank;
        } else {
            // The total in state[8] and the count in state[7] go out with the next report request
            // and are zeroed once it succeeds.
            if(category == -1) {
                state[8] += scoreData[0];
                ++state[7];
                this.saveData();
                return 1;
            } else {
                // Finds the first row the score beats and shifts that row and all below it down
                // one place. With rows 90, 80, 70, 60, 50 a score of 75 lands at index 2 and
                // returns 3, while 50 is pushed into row 5. A tie is placed below the equal score.
                for(int i = 0; i < 5; ++i) {
                    if(scoreData[0] > scores[category][i][0]) {
                        // Only state[1] columns are copied, so scoreData needs at least that many
                        // values.
                        for(int column = 0; column < state[1]; ++column) {
                            for(int slot = 5; slot > i; --slot) {
                                scores[category][slot][column] = scores[category][slot - 1][column];
                            }

                            scores[category][i][column] = scoreData[column];
                        }

                        this.saveData();
                        // The new entry's category becomes the one preselected by the category
                        // list.
                        state[13] = category;
                        return i + 1;
                    }
                }

                return 6;
            }
        }
    }

    /**
     * Screen changes asked for by callbacks are stored in state[19] and applied here, once a frame
     * from the game loop.
     */
    public final void advance(int frameTime, int totalTime) {
        if(this.localMode) {
            // The request is cleared only after the build, which also drops the id the
            // single-category path sets while recursing.
            if(state[19] != 0) {
                this.showResultScreen();
                state[19] = 0;
            }

            // Local confirm goes to handleBack, which acts only on chooser 45 and name entry 46;
            // while a confirm is pending, the canvas gets no advance that frame.
            if(confirmRequested) {
                this.handleBack();
                confirmRequested = false;
            } else {
                canvas.advance(frameTime, totalTime);
            }
        } else {
            // The lock keeps this rebuild from running while the worker parses a reply into the
            // same state and texts slots.
            if(state[19] != 0 && needsRefresh) {
                synchronized(this) {
                    this.refreshScreen();
                    state[19] = 0;
                }
            }

            // confirmRequested is set by the select key or an OK-type command, and is handled on
            // the next frame.
            if(confirmRequested) {
                this.handleMenuSelection();
                confirmRequested = false;
            } else {
                canvas.advance(frameTime, totalTime);
            }
        }

    }

    public final void update() {
        if(this.localMode) {
            // A pending switch pushes state[16] and hands control to the scene id in state[20].
            if(state[20] != 0) {
                canvas.push(2, state[16]);
                canvas.switchTo(state[20]);
                state[20] = 0;
            }
        } else if(state[20] != 0) {
            // Online, the downloaded rows, texts and commands are released before leaving, and a
            // garbage collection is requested.
            leaderRows = null;
            texts[10] = null;
            texts[0] = null;
            int i;
            if(commands != null) {
                for(i = 0; i < commands.length; ++i) {
                    menuManager.removeCommand(commands[i]);
                }
            }

            commands = null;
            canvas.push(2, state[16]);
            canvas.switchTo(state[20]);
            state[20] = 0;
            System.gc();
        }

    }

    public final void render(Graphics graphics, boolean fullRepaint) {
        Hud.paint(graphics);
    }

    public final void onCommand(Command command) {
        if(this.localMode) {
            // Types follow the MIDP Command constants 2 BACK, 3 CANCEL and 4 OK. On name entry 46,
            // BACK and CANCEL go to the canvas; elsewhere they go to the back target that
            // showResultScreen stored in state[17].
            switch(command.getCommandType()) {
                case 2:
                case 3:
                    if(state[18] == 46) {
                        canvas.onCommand(command);
                    } else {
                        state[19] = state[17];
                    }
                    break;
                case 4:
                    confirmRequested = true;
            }
        } else {
            switch(command.getCommandType()) {
                case 2:
                    // BACK also resets the selected category, so the next category list starts at
                    // its first item.
                    state[13] = 0;
                    state[19] = state[17];
                    break;
                case 3:
                    // On text entry screens -4 and -5, CANCEL belongs to the canvas; elsewhere it
                    // abandons any running request and goes back.
                    if(state[18] != -4 && state[18] != -5) {
                        if(worker != null) {
                            // The worker is not stopped; clearing worker makes it drop whatever
                            // reply comes back, and lets a new request start.
                            worker = null;
                        }

                        state[19] = state[17];
                    } else {
                        canvas.onCommand(command);
                    }
                    break;
                case 4:
                    confirmRequested = true;
            }

            // Lets the next advance build the screen id set above.
            needsRefresh = true;
        }

    }

    /**
     * Setting 12 equal to 1 is consumed here: it is reset to 0 and the scene opens on chooser 45
     * (local, with no rank line) or main menu -1 (online).
     */
    public final void enter() {
        if(this.localMode) {
            if(AppConfig.getSetting(12) == 1) {
                showRankMessage = false;
                state[19] = 45;
                AppConfig.setSetting(12, 0);
            }
        } else {
            if(AppConfig.getSetting(12) == 1) {
                state[16] = 5;
                state[19] = -1;
                AppConfig.setSetting(12, 0);
            } else if(texts[3].equals("")) {
                accountCreated = false;
                texts[11] = Resources.getString(177);
                state[19] = 8;
                state[15] = -2;
            } else {
                // Otherwise a report is sent, which the worker chains into a leaderboard download.
                state[9] = 3;
                this.startWorker();
            }

            needsRefresh = true;
        }

    }

    public final void onKeyPressed(int keyCode, int gameAction) {
        if(this.localMode) {
            // Key code 53 is the 5 key and game action 8 is FIRE. Locally they confirm only on
            // chooser 45 and are ignored on other screens, except name entry 46, where every key
            // goes to the canvas as text input.
            if((keyCode == 53 || gameAction == 8) && state[18] != 46) {
                if(state[18] == 45) {
                    confirmRequested = true;
                }
            } else {
                canvas.onKeyPressed(keyCode, gameAction);
            }
        } else {
            // Online, the select keys confirm except on text entry screens -4 and -5, where they
            // go to the canvas along with all other keys.
            if((keyCode == 53 || gameAction == 8) && state[18] != -4 && state[18] != -5) {
                confirmRequested = true;
            } else {
                canvas.onKeyPressed(keyCode, gameAction);
            }
        }

    }

    public final void onKeyRepeated(int keyCode, int gameAction) {
    }

    /**
     * state[9] must hold the request id first. Each call starts a new thread and replaces worker,
     * so a run still going finds it is no longer current and stops applying replies.
     */
    private void startWorker() {
        worker = new Thread(this);
        worker.start();
    }

    /**
     * Sends only the top row of each category, as one entry per table T-n holding a one-value
     * array per column. With one table of two columns whose top row is 120 and 7, the result is
     * {"T-0":{"key":"T-0-C-0","order":"d","table":[{"T-0-C-0":[120]},{"T-0-C-1":[7]}]}}.
     */
    private String buildScoreJson() {
        StringBuffer json = new StringBuffer("{");

        for(int table = 0; table < state[0]; ++table) {
            if(table > 0) {
                json.append(",");
            }

            json.append(new StringBuffer().append("\"T-").append(table).append("\":{\"key\":\"T-").append(table).append("-C-0\",\"order\":\"d\",\"table\":[").toString());

            for(int column = 0; column < state[1]; ++column) {
                if(column > 0) {
                    json.append(",");
                }

                json.append(new StringBuffer().append("{\"T-").append(table).append("-C-").append(column).append("\":[").append(scores[table][0][column]).append("]}").toString());
            }

            json.append("]}");
        }

        json.append("}");
        return json.toString();
    }

    /**
     * Runs requests one after another, as long as each reply sets state[9] to the next id: login
     * or create (2, 5, 6) leads to report (3), which leads to leaderboard (4), which ends at 0.
     * A run that is no longer the worker, after CANCEL and even once a newer run has started,
     * stops and leaves the shared state to that run.
     */
    public final void run() {
        HttpConnection connection = null;
        DataInputStream input = null;
        // Cleared so that a failure without a server message shows only the generic error text.
        texts[10] = null;
        // Requests busy screen 3, whose only command is CANCEL.
        state[19] = 3;
        menuManager.setBusy(false);

        // The loop ends when a reply or failure sets state[9] to 0, or when CANCEL or a newer run
        // replaces worker.
        while(state[9] != 0 && worker == Thread.currentThread()) {
            try {
                connection = (HttpConnection)Connector.open(new StringBuffer().append(serviceUrl).append(endpoints[state[9]]).toString());
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/octet-stream");
                connection.setRequestProperty("Accept-Language", Resources.getString(198));
                // The body is built in memory first, so its length can be sent as Content-Length
                // before the output stream is opened. Every request starts with texts[12],
                // texts[6] and the MIDlet-Version property.
                ByteArrayOutputStream payload = new ByteArrayOutputStream();
                DataOutputStream body = new DataOutputStream(payload);
                body.writeUTF(texts[12]);
                body.writeUTF(texts[6]);
                body.writeUTF(midlet.getAppProperty("MIDlet-Version"));
                // Request 6 sends nothing past the common fields; requests 1 and 5 send the
                // account-creation fields, and request 2 sends the name, texts[4] and the platform
                // id.
                switch(state[9]) {
                    case 1:
                    case 5:
                        body.writeUTF(texts[1]);
                        body.writeUTF(texts[2]);
                        body.writeUTF(Resources.getString(198));
                        body.writeUTF(texts[7]);
                        body.writeUTF(texts[5]);
                        body.writeUTF(texts[13]);
                        break;
                    case 2:
                        body.writeUTF(texts[1]);
                        body.writeUTF(texts[4]);
                        body.writeUTF(texts[5]);
                        break;
                    case 3:
                        body.writeUTF(texts[3]);
                        body.writeInt(state[6]);
                        body.writeInt(state[7]);
                        body.writeInt(state[8]);
                        body.writeUTF(this.buildScoreJson());
                        break;
                    case 4:
                        body.writeUTF(texts[3]);
                        // Request 4 sends the fixed ints 5 and 1, then the first and last category
                        // index wanted, which initDefaults sets to cover every category.
                        body.writeInt(5);
                        body.writeInt(1);
                        body.writeInt(state[21]);
                        body.writeInt(state[22]);
                }

                try {
                    body.close();
                } catch (IOException ignored) {
                }

                connection.setRequestProperty("Content-Length", (new StringBuffer()).append("").append(payload.toByteArray().length).toString());
                DataOutputStream output = connection.openDataOutputStream();
                output.write(payload.toByteArray());

                try {
                    payload.close();
                } catch (IOException ignored) {
                }

                try {
                    output.close();
                } catch (IOException ignored) {
                }

                // The reply is read under the lock and only by the current worker, so a cancelled
                // run stores nothing from its reply and a rebuild in advance never sees a
                // half-parsed reply.
                input = connection.openDataInputStream();
                synchronized(this) {
                    if(worker == Thread.currentThread()) {
                        state[12] = input.readInt();
                        // Status 0 means success; any other status is followed by an error text,
                        // which is shown on screen 7 and ends the chain.
                        if(state[12] == 0) {
                            switch(state[9]) {
                                // A created account ends the chain on message screen 8 (string 175
                                // with the name); confirming it leads to main menu -1.
                                case 1:
                                    this.saveData();
                                    accountCreated = true;
                                    state[15] = -1;
                                    state[19] = 8;
                                    texts[11] = Resources.getFormatted(175, new String[]{texts[1]});
                                    state[9] = 0;
                                    break;
                                // A login-type reply brings the value later sent with reports,
                                // restarts state[6] at 1 and chains to report 3.
                                case 2:
                                case 5:
                                case 6:
                                    state[6] = 1;
                                    texts[3] = input.readUTF();
                                    this.saveData();
                                    state[9] = 3;
                                    break;
                                // After a report, the sent totals are zeroed, state[6] counts up
                                // and leaderboard request 4 follows.
                                case 3:
                                    state[7] = 0;
                                    state[8] = 0;
                                    ++state[6];
                                    this.saveData();
                                    state[9] = 4;
                                    break;
                                // The reply holds a text and four ints, then tables, each
                                // announced by a true boolean and made of a row count, a column
                                // count, two numbers and row-by-column strings. Tables fill
                                // leaderRows in order, so more than state[0] + 1 tables, 6 rows or
                                // state[1] + 2 columns overruns the arrays and takes the failure
                                // path.
                                case 4:
                                    texts[0] = input.readUTF();
                                    state[5] = input.readInt();
                                    state[4] = input.readInt();
                                    state[2] = input.readInt();
                                    state[3] = input.readInt();
                                    int table = 0;
                                    leaderRows = new String[state[0] + 1][6][state[1] + 2];

                                    while(input.readBoolean()) {
                                        rowMeta[table][0] = input.readInt();
                                        rowMeta[table][1] = input.readInt();
                                        rowMeta[table][3] = input.readInt();
                                        rowMeta[table][2] = input.readInt();

                                        for(int row = 0; row < rowMeta[table][0]; ++row) {
                                            for(int column = 0; column < rowMeta[table][1]; ++column) {
                                                leaderRows[table][row][column] = input.readUTF();
                                            }
                                        }

                                        ++table;
                                    }

                                    this.saveData();
                                    // Switches the category list to leaderboard mode with its two
                                    // extra pages.
                                    listMode = false;
                                    state[19] = -3;
                                    state[9] = 0;
                                    break;
                                default:
                                    state[9] = 0;
                            }
                        } else {
                            texts[10] = input.readUTF();
                            state[19] = 7;
                            texts[11] = texts[10];
                            state[9] = 0;
                        }
                    }
                }
            } catch (Exception failure) {
                // A failure after CANCEL is dropped like a reply.
                if(worker == Thread.currentThread()) {
                    synchronized(this) {
                        // state[12] holds the last status read, possibly from an earlier request
                        // of the chain; at 100 or 200 the stored login value and texts[4] are
                        // wiped and saved, so the next enter leads back to account setup.
                        if(state[12] == 100 || state[12] == 200) {
                            texts[3] = "";
                            texts[4] = "";
                            this.saveData();
                        }

                        // A failure shows error screen 7 with whatever server text was read.
                        state[19] = 7;
                        texts[11] = texts[10];
                    }

                    state[9] = 0;
                }
            }

            // input or connection is still null when the failure came before they were opened, and
            // the exception close then raises is swallowed here.
            try {
                input.close();
            } catch (Exception ignored) {
            }

            input = null;

            try {
                connection.close();
            } catch (Exception ignored) {
            }

            connection = null;
        }

        // A superseded run leaves without touching needsRefresh, the busy flag or worker, which
        // now belong to the newer run or to CANCEL.
        if(worker != Thread.currentThread()) return;
        menuManager.setBusy(true);
        // Lets advance build the last screen id a reply set, since refreshScreen cleared the flag
        // when it showed the busy screen.
        needsRefresh = true;
        Hud.setMode(0);
        worker = null;
        System.gc();
    }

    /**
     * Online defaults: fixed request fields, the category layout from the midlet and a leaderboard
     * range covering every category; readSaved then replaces the counters, name, login value and
     * scores if a record exists.
     */
    private void initDefaults() {
        texts[0] = "";
        texts[11] = "";
        texts[3] = "";
        texts[1] = "";
        // Constant fields: texts[12] opens every request and texts[13] goes with account creation.
        texts[12] = "75";
        texts[13] = "yes";
        texts[5] = (new StringBuffer()).append("").append(AppConfig.platformId).toString();
        texts[6] = (new StringBuffer()).append("").append(AppConfig.buildNumber).toString();
        // Resource strings 198 and 199 joined by a hyphen, sent with account creation; 198 alone
        // is also sent as Accept-Language.
        texts[7] = (new StringBuffer()).append(Resources.getString(198)).append("-").append(Resources.getString(199)).toString();
        categoryTable = midlet.getScoreCategories();
        state[0] = categoryTable.length;
        // Column 0 of each category row is the category label id; the rest are the score column
        // label ids.
        state[1] = categoryTable[0].length - 1;
        scores = new int[state[0]][6][state[1]];
        // One row more than there are categories, for the summary table at index state[0].
        rowMeta = new int[state[0] + 1][4];
        state[21] = 0;
        state[22] = state[0] - 1;
        this.readSaved();
    }

    /**
     * Builds the online screen named in state[19]: negative ids are menus and forms, 1 and 2 leave
     * the scene, and 3 to 8 are text pages whose title comes from titleId and whose body comes
     * from texts[11].
     */
    private void refreshScreen() {
        int i;
        if(commands != null) {
            for(i = 0; i < commands.length; ++i) {
                menuManager.removeCommand(commands[i]);
            }
        }

        commands = null;
        i = 0;
        int titleId = 0;
        switch(state[19]) {
            case -4:
                // Text entry for prompt state[14], read back later with AppConfig.getInput(0).
                // Prompts 171 and 172 start with the stored name filled in, and 194 shows string
                // 193 followed by AppConfig.detail when it is set.
                Hud.setTitle(null, Resources.getString(state[14]), 0, 0, 0, -1, -1, null);
                commands = new Command[]{new Command(Resources.getString(7), 4, 1), new Command(Resources.getString(9), 2, 1)};
                if(state[14] != 171 && state[14] != 172) {
                    if(state[14] == 194) {
                        AppConfig.setMessage(0, (new StringBuffer()).append(Resources.getString(193)).append(AppConfig.detail == null?"":AppConfig.detail).toString());
                        canvas.showMenu(3, 1, commands);
                    } else {
                        AppConfig.setMessage(0, "");
                        canvas.showMenu(3, 1, commands);
                    }
                } else {
                    AppConfig.setMessage(0, texts[1]);
                    canvas.showMenu(3, 0, commands);
                }

                state[17] = -1;
                break;
            case -3:
                // In leaderboard mode, two items follow the categories: the summary table (187)
                // and personal stats (188).
                int categoryItems = listMode?state[0]:state[0] + 2;
                commands = new Command[]{new Command(Resources.getString(6), 4, 1), new Command(Resources.getString(9), 2, 1)};
                Hud.setupList(categoryItems, null, Resources.getString(160), 0, 0, 0, -1, -1, AppConfig.headerImage);

                for(i = 0; i < state[0]; ++i) {
                    Hud.setItem(i, null, Resources.getString(categoryTable[i][0]), 0);
                }

                if(!listMode) {
                    Hud.setItem(state[0], null, Resources.getString(187), 0);
                    Hud.setItem(state[0] + 1, null, Resources.getString(188), 0);
                }

                canvas.showMenu(0, categoryItems, commands);
                // Reselects the category viewed last.
                AppConfig.selectedIndex = state[13];
                state[17] = -1;
                break;
            case -2:
                commands = new Command[]{new Command(Resources.getString(6), 4, 1), new Command(Resources.getString(9), 2, 1)};
                Hud.setupList(2, null, Resources.getString(160), 0, 0, 0, -1, -1, null);
                Hud.setItem(0, null, Resources.getString(178), 0);
                Hud.setItem(1, null, Resources.getString(179), 0);
                canvas.showMenu(0, 2, commands);
                AppConfig.selectedIndex = 0;
                state[17] = -1;
                break;
            case -1:
                // With no stored login value, the menu has three items and its third is string
                // 164; with one, the account item with the name comes third and 164 fourth, which
                // handleMenuSelection relies on when it reads index 2.
                int menuItems = texts[3].equals("")?3:4;
                commands = new Command[]{new Command(Resources.getString(6), 4, 1), new Command(Resources.getString(9), 2, 1)};
                Hud.setupList(menuItems, null, Resources.getString(160), 0, 0, 0, -1, -1, AppConfig.headerImage);
                Hud.setItem(0, null, Resources.getString(161), 0);
                Hud.setItem(1, null, Resources.getString(163), 0);
                Hud.setItem(2, null, (new StringBuffer()).append(Resources.getString(166)).append(" (").append(texts[1]).append(")").toString(), 0);
                Hud.setItem(menuItems - 1, null, Resources.getString(164), 0);
                canvas.showMenu(0, menuItems, commands);
                AppConfig.selectedIndex = 0;
                // BACK from the main menu leaves the scene through screen 2.
                state[17] = 2;
                break;
            case 1:
                // Ids 1 and 2 only queue a scene switch for update.
                state[20] = 1;
                break;
            case 2:
                state[20] = 2;
                break;
            case 3:
                titleId = 167;
                texts[11] = Resources.getString(168);
                state[17] = -1;
                commands = new Command[]{new Command(Resources.getString(10), 3, 1)};
                break;
            case 4:
                titleId = this.currentLabelId();
                texts[11] = this.buildDetailText();
                // A single category in saved-score mode has nothing to cycle to, so only BACK is
                // offered; otherwise an OK command steps to the next page and BACK returns to
                // category list -3.
                if(state[0] <= 1 && listMode) {
                    commands = new Command[]{new Command(Resources.getString(9), 2, 1)};
                    state[17] = -1;
                } else {
                    commands = new Command[]{new Command(Resources.getString(189), 4, 1), new Command(Resources.getString(9), 2, 1)};
                    state[17] = -3;
                }
                break;
            case 5:
                titleId = 185;
                state[17] = -1;
                texts[11] = Resources.getString(186);
                commands = new Command[]{new Command(Resources.getString(7), 4, 1), new Command(Resources.getString(9), 2, 1)};
                break;
            case 6:
                titleId = 164;
                texts[11] = Resources.getFormatted(165, new String[]{Resources.getString(0)});
                commands = new Command[]{new Command(Resources.getString(9), 2, 1)};
                state[17] = -1;
                break;
            case 7:
                titleId = 169;
                // A failure with no server message leaves texts[11] null, which becomes the plain
                // error text.
                if(texts[11] == null) {
                    texts[11] = "";
                }

                if(texts[11].equals("")) {
                    texts[11] = Resources.getString(170);
                } else {
                    texts[11] = (new StringBuffer()).append(Resources.getString(170)).append("\\n\\n").append(texts[11]).toString();
                }

                state[17] = -1;
                commands = new Command[]{new Command(Resources.getString(9), 2, 1)};
                break;
            case 8:
                titleId = 176;
                state[17] = 2;
                // After an account is created, only OK is offered, so the message can't be backed
                // out of.
                if(accountCreated) {
                    commands = new Command[]{new Command(Resources.getString(7), 4, 1)};
                } else {
                    commands = new Command[]{new Command(Resources.getString(7), 4, 1), new Command(Resources.getString(9), 2, 1)};
                }
        }

        // Negative ids were drawn above as menus or forms; every other id except 2 becomes a text
        // page.
        if(state[19] < 0) {
            Hud.setMode(0);
        } else if(state[19] != 2) {
            canvas.showMenu(1, 1, commands);
            Hud.setTitle(null, Resources.getString(titleId), 0, 0, 0, -1, -1, null);
            Hud.setText(texts[11]);
        }

        // Body text is single-use: callers set texts[11] just before requesting a screen, and it
        // is cleared here.
        texts[11] = "";
        // state[18] is the screen that confirms, commands and keys act on.
        state[18] = state[19];
        needsRefresh = false;
    }

    /**
     * Acts on a confirm for the current online screen, reading the highlighted index from
     * AppConfig.selectedIndex.
     */
    private void handleMenuSelection() {
        int selected = AppConfig.selectedIndex;
        switch(state[18]) {
            case -4:
                // Two prompt chains: login asks for the name (171), then texts[4] (173), and sends
                // request 2; account creation asks for the name (172), then texts[2] (194), and
                // sends request 1.
                switch(state[14]) {
                    case 171:
                        texts[1] = AppConfig.getInput(0);
                        state[19] = -4;
                        state[14] = 173;
                        break;
                    case 172:
                        texts[1] = AppConfig.getInput(0);
                        state[19] = -4;
                        state[14] = 194;
                        break;
                    case 173:
                        texts[4] = AppConfig.getInput(0);
                        state[9] = 2;
                        this.startWorker();
                        break;
                    case 194:
                        texts[2] = AppConfig.getInput(0);
                        state[9] = 1;
                        this.startWorker();
                }
                break;
            case -3:
                state[19] = 4;
                state[13] = selected;
                break;
            case -2:
                // Index 1 starts login; index 0 first wipes the stored account values and starts
                // creation. Both pass through a message screen that leads to text entry -4.
                if(selected == 1) {
                    state[19] = 8;
                    texts[11] = Resources.getString(183);
                    state[15] = -4;
                    state[14] = 171;
                } else {
                    state[6] = 0;
                    texts[2] = texts[3] = texts[4] = "";
                    this.saveData();
                    state[19] = 8;
                    texts[11] = Resources.getString(195);
                    state[15] = -4;
                    state[14] = 172;
                }
                break;
            case -1:
                // The saved-score view skips the category list when there is only one category.
                if(selected == 0) {
                    listMode = true;
                    if(state[0] > 1) {
                        state[19] = -3;
                    } else {
                        state[19] = 4;
                    }
                } else if(selected == 1) {
                    if(texts[3].equals("")) {
                        accountCreated = false;
                        texts[11] = Resources.getString(177);
                        state[19] = 8;
                        state[15] = -2;
                    } else {
                        state[9] = 3;
                        this.startWorker();
                    }
                } else if(selected == 2 && !texts[3].equals("")) {
                    state[19] = 5;
                } else {
                    state[19] = 6;
                }
                break;
            case 4:
                ++state[13];
                // Steps through the categories and, in leaderboard mode, the two extra pages: with
                // 3 categories online the order is 0, 1, 2, 3, 4, 0, and in list mode 0, 1, 2, 0.
                if(state[13] >= state[0] && listMode || state[13] >= state[0] + 2) {
                    state[13] = 0;
                }

                state[19] = 4;
                break;
            case 5:
                // Confirming logout on screen 5 clears the account values, saves them and returns
                // to the main menu.
                state[6] = 0;
                texts[3] = texts[4] = "";
                this.saveData();
                state[19] = -1;
                break;
            case 8:
                // Message screen 8 continues to the screen its caller stored in state[15].
                state[19] = state[15];
        }

        needsRefresh = true;
    }

    /**
     * Title for detail page state[13]: the category's label id, or 187 or 188 for the two extra
     * leaderboard pages.
     */
    private int currentLabelId() {
        if(state[13] < state[0]) {
            return categoryTable[state[13]][0];
        } else {
            return state[13] == state[0]?187:188;
        }
    }

    /**
     * Text for detail screen 4. Line breaks are appended as a backslash followed by n, not as a
     * newline character.
     */
    private String buildDetailText() {
        StringBuffer text = new StringBuffer("");
        int row;
        int column;
        // Saved scores: five numbered rows formatted through midlet.getLabel, a legend of column
        // names when there is more than one column, then the running total in state[8] still
        // waiting to be reported.
        if(listMode) {
            for(row = 0; row < 5; ++row) {
                text.append(row + 1);
                text.append(". ");

                for(column = 0; column < state[1]; ++column) {
                    text.append(" ");
                    text.append(midlet.getLabel(state[13], column, scores[state[13]][row][column]));
                    text.append(" ");
                }

                text.append("\\n");
            }

            if(state[1] > 1) {
                text.append("\\n");
                text.append(Resources.getString(190));
                text.append("\\n");

                for(row = 1; row <= state[1]; ++row) {
                    text.append("  ");
                    text.append(Resources.getString(categoryTable[state[13]][row]));
                }
            }

            text.append("\\n\\n");
            text.append(Resources.getString(180));
            text.append(": ");
            text.append(state[8]);
        } else if(state[13] < state[0]) {
            for(row = 0; row < rowMeta[state[13]][0]; ++row) {
                text.append(leaderRows[state[13]][row][0]);
                text.append(". ");
                text.append(leaderRows[state[13]][row][1]);
                text.append(": ");

                for(column = 2; column < rowMeta[state[13]][1]; ++column) {
                    try {
                        text.append(midlet.getLabel(state[13], column, Integer.parseInt(leaderRows[state[13]][row][column])));
                    } catch (NumberFormatException notNumber) {
                        text.append(leaderRows[state[13]][row][column]);
                    }
                }

                text.append("\\n");
            }

            if(state[1] > 1) {
                text.append(Resources.getString(190));
                text.append("\\n");

                for(row = 1; row <= state[1]; ++row) {
                    text.append("  ");
                    text.append(Resources.getString(categoryTable[state[13]][row]));
                }
            }

            text.append("\\n\\n");
            text.append(Resources.getFormatted(184, new String[]{(new StringBuffer()).append("").append(rowMeta[state[13]][2]).toString(), (new StringBuffer()).append("").append(rowMeta[state[13]][3]).toString()}));
            text.append("\\n\\n");
            text.append(texts[0]);
        } else if(state[13] == state[0]) {
            for(row = 0; row < rowMeta[state[13]][0]; ++row) {
                text.append(leaderRows[state[13]][row][0]);
                text.append(". ");
                text.append(leaderRows[state[13]][row][1]);
                text.append(": ");

                for(column = 2; column < rowMeta[state[13]][1]; ++column) {
                    try {
                        text.append(midlet.getLabel(state[13], column, Integer.parseInt(leaderRows[state[13]][row][column])));
                    } catch (NumberFormatException notNumber) {
                        text.append(leaderRows[state[13]][row][column]);
                    }
                }

                text.append("\\n");
            }

            text.append("\\n");
            text.append(Resources.getFormatted(184, new String[]{(new StringBuffer()).append("").append(rowMeta[state[0]][2]).toString(), (new StringBuffer()).append("").append(rowMeta[state[0]][3]).toString()}));
            text.append("\\n\\n");
            text.append(texts[0]);
        } else {
            text.append(Resources.getString(191));
            text.append(": ");
            text.append(texts[1]);
            text.append("\\n\\n");
            text.append(Resources.getString(0));
            text.append(" ");
            text.append(Resources.getString(181));
            text.append(": ");
            text.append(state[5]);
            text.append("\\n");
            text.append(Resources.getString(182));
            text.append(": ");
            text.append(state[4]);
            text.append("\\n\\n");
            text.append(texts[0]);
        }

        return text.toString();
    }

    /**
     * Local setup: sizes the arrays from the category layout, then reads the existing "ml" record
     * or writes a blank one, so later reads find the full layout.
     */
    private void loadOrCreateStore() {
        categoryTable = midlet.getScoreCategories();
        scoreNames = new String[categoryTable.length][6];
        int columns;
        // At least one score column is kept even for tables without columns
        if((columns = categoryTable[0].length - 1) == 0) {
            columns = 1;
        }

        pendingScore = new int[columns];
        scores = new int[categoryTable.length][6][columns];

        try {
            DataInputStream existing;
            // This open only tests whether the record exists; it is closed before readSaved opens
            // it again.
            if((existing = AppConfig.openInput("ml")) != null) {
                existing.close();
                AppConfig.closeStream();
                this.readSaved();
            } else {
                AppConfig.closeStream();
                texts[1] = "";

                // A blank store is empty names and zero scores in all six rows.
                for(int category = 0; category < scores.length; ++category) {
                    for(int row = 0; row < scores[category].length; ++row) {
                        scoreNames[category][row] = "";

                        for(int column = 0; column < scores[category][row].length; ++column) {
                            scores[category][row][column] = 0;
                        }
                    }
                }

                this.saveData();
            }
        } catch (Exception ignored) {
        }

    }

    /**
     * Builds the local screen named in state[19]: 45 the category chooser, 46 name entry, 42 a
     * table picked from the chooser, 44 the table after a submitted score; 1 and 2 queue a scene
     * switch.
     */
    private void showResultScreen() {
        if(commands != null) {
            for(int i = 0; i < commands.length; ++i) {
                menuManager.removeCommand(commands[i]);
            }

            commands = null;
        }

        if(state[19] == 45) {
            int count;
            // With a single category the chooser is skipped, and the method recurses with 42 for
            // category 0.
            if(categoryTable.length != 1) {
                Hud.setupList(count = categoryTable.length, null, Resources.getString(213), 0, 0, 0, -1, -1, null);

                for(int i = 0; i < count; ++i) {
                    Hud.setItem(i, null, Resources.getString(categoryTable[i][0]), 0);
                }

                state[17] = 2;
                commands = new Command[]{new Command(Resources.getString(6), 4, 1), new Command(Resources.getString(9), 2, 1)};
                canvas.showMenu(0, count, commands);
            } else {
                state[13] = 0;
                state[19] = 42;
                this.showResultScreen();
            }
        } else if(state[19] == 46) {
            Hud.setTitle(null, Resources.getString(215), 0, 0, 0, -1, -1, null);
            // Name entry starts with the last name entered.
            AppConfig.setMessage(0, texts[1]);
            commands = new Command[]{new Command(Resources.getString(7), 4, 1)};
            canvas.showMenu(3, 0, commands);
        } else if(state[19] == 42) {
            state[17] = 2;
            Hud.setTitle(null, Resources.getString(categoryTable[state[13]][0]), 0, 0, 0, -1, -1, "");
            Hud.setText(this.buildRankText());
            commands = new Command[]{new Command(Resources.getString(9), 2, 1)};
            canvas.showMenu(1, 1, commands);
        } else if(state[19] == 44) {
            state[17] = 2;
            Hud.setTitle(null, Resources.getString(categoryTable[state[13]][0]), 0, 0, 0, -1, -1, "");
            Hud.setText(this.buildRankText());
            commands = new Command[]{new Command(Resources.getString(9), 2, 1)};
            canvas.showMenu(1, 1, commands);
        }

        // BACK from a table picked in the chooser returns to the chooser, or leaves when there is
        // only one category; from 44 it leaves through screen 2.
        if(state[19] == 42) {
            if(categoryTable.length != 1) {
                state[17] = 45;
            } else {
                state[17] = 2;
            }
        }

        if(state[19] == 2) {
            state[20] = 2;
        }

        if(state[19] == 1) {
            state[20] = 1;
        }

        state[18] = state[19];
    }

    /**
     * Handles a local confirm: on the chooser it opens the chosen category, and on name entry it
     * stores the name and inserts the pending score before table 44 is shown.
     */
    private void handleBack() {
        int selected = AppConfig.selectedIndex;
        switch(state[18]) {
            case 45:
                state[13] = selected;
                state[19] = 42;
                break;
            case 46:
                state[19] = 44;
                texts[1] = AppConfig.getInput(0);
                this.insertScore(pendingScore, texts[1]);
        }

    }

    /**
     * Text for tables 42 and 44: an optional rank line (string 208 with the place, or 209 with 5
     * when unplaced), a column legend when the category has more than one column, then rows 1 to
     * 5.
     */
    private String buildRankText() {
        StringBuffer text = new StringBuffer();
        int row;
        if(rank <= 5 && showRankMessage) {
            text.append((new StringBuffer()).append(Resources.getFormatted(208, new String[]{(new StringBuffer()).append("").append(rank).toString()})).append("\\n").toString());
        } else if(showRankMessage) {
            text.append((new StringBuffer()).append(Resources.getFormatted(209, new String[]{"5"})).append("\\n").toString());
        }

        if(categoryTable[state[13]].length > 2) {
            text.append("  ");

            for(row = 1; row < categoryTable[state[13]].length; ++row) {
                text.append((new StringBuffer()).append(Resources.getString(categoryTable[state[13]][row])).append("  ").toString());
            }

            text.append("\\n");
        }

        for(row = 0; row < 5; ++row) {
            text.append((new StringBuffer()).append(row + 1).append(".").toString());

            for(int column = 0; column < scores[state[13]][row].length; ++column) {
                text.append((new StringBuffer()).append("  ").append(midlet.getLabel(state[13], column, scores[state[13]][row][column])).toString());
            }

            if(row < 4) {
                text.append("\\n");
            }
        }

        showRankMessage = false;
        return text.toString();
    }

    /**
     * Places the pending score in category state[13], lowering rank once for each row beaten. With
     * rows 90, 80, 70, 60, 50 and a new 75, rows 4, 3 and 2 move down, rank goes from 6 to 3, and
     * 75 is written at index 2; a tie stays below the equal score.
     */
    private void insertScore(int[] scoreData, String name) {
        // A copy is stored so the row does not share pendingScore, which the next submitScore
        // overwrites.
        int[] tempScore = new int[scoreData.length];

        for(int i = 0; i < scoreData.length; ++i) {
            tempScore[i] = scoreData[i];
        }

        boolean placed = false;

        // Walks up from the last listed row, shifting lower scores down one slot
        for(int i = 4; i >= 0; --i) {
            if(scoreData[0] > scores[state[13]][i][0] && !placed) {
                // Rows move by reference, but each slot that gave its array away is refilled later
                // in the walk, so no two slots share an array once the loop ends.
                scores[state[13]][i + 1] = scores[state[13]][i];
                scoreNames[state[13]][i + 1] = scoreNames[state[13]][i];
                --rank;
                if(i == 0) {
                    scores[state[13]][i] = tempScore;
                    scoreNames[state[13]][i] = name;
                    placed = true;
                }
            }

            if(scoreData[0] <= scores[state[13]][i][0] && !placed) {
                scores[state[13]][i + 1] = tempScore;
                scoreNames[state[13]][i + 1] = name;
                placed = true;
            }
        }

        this.saveData();
    }

    /**
     * Reads "ml" in the layout of the current mode, which must match saveData field for field.
     * Local mode has the name, then per category five rows of a row name and its scores; online
     * mode has state[6], state[7], state[8], the name and the login value, then all six rows of
     * every category. A missing or short record is swallowed, keeping whatever was read.
     */
    private void readSaved() {
        try {
            DataInputStream input = AppConfig.openInput("ml");
            if(this.localMode) {
                texts[1] = input.readUTF();

                for(int category = 0; category < categoryTable.length; ++category) {
                    for(int row = 0; row < 5; ++row) {
                        scoreNames[category][row] = input.readUTF();

                        for(int column = 0; column < scores[category][row].length; ++column) {
                            scores[category][row][column] = input.readInt();
                        }
                    }
                }
            } else {
                state[6] = input.readInt();
                state[7] = input.readInt();
                state[8] = input.readInt();
                texts[1] = input.readUTF();
                texts[3] = input.readUTF();

                for(int category = 0; category < state[0]; ++category) {
                    for(int row = 0; row < scores[0].length; ++row) {
                        for(int column = 0; column < state[1]; ++column) {
                            scores[category][row][column] = input.readInt();
                        }
                    }
                }
            }

            input.close();
            AppConfig.closeStream();
        } catch (Exception ignored) {
        }

    }

    /**
     * Writes "ml" in the order readSaved reads it; a write failure is ignored and never reaches
     * the caller.
     */
    private void saveData() {
        try {
            DataOutputStream output = AppConfig.openOutput("ml");
            if(this.localMode) {
                output.writeUTF(texts[1]);

                for(int category = 0; category < categoryTable.length; ++category) {
                    for(int row = 0; row < 5; ++row) {
                        output.writeUTF(scoreNames[category][row]);

                        for(int column = 0; column < scores[category][row].length; ++column) {
                            output.writeInt(scores[category][row][column]);
                        }
                    }
                }
            } else {
                output.writeInt(state[6]);
                output.writeInt(state[7]);
                output.writeInt(state[8]);
                output.writeUTF(texts[1]);
                output.writeUTF(texts[3]);

                for(int category = 0; category < state[0]; ++category) {
                    for(int row = 0; row < scores[0].length; ++row) {
                        for(int column = 0; column < state[1]; ++column) {
                            output.writeInt(scores[category][row][column]);
                        }
                    }
                }
            }

            output.close();
            AppConfig.closeStream();
        } catch (Exception ignored) {
        }

    }
}
