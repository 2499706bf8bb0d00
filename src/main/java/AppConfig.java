import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * AppConfig — shared configuration: the settings table, the menu item states, the running mode
 * and screen, record store access, the text input and list choice, and the values read from the
 * application descriptor.
 */
final class AppConfig {
    /**
     * Settings by number: 2 language (-1 until chosen), 3 sound (0 on, 1 off), 6 online record
     * flag, 9 career saved, 10 and 11 restore flags, 12 open the leaderboard menu directly, 13 play
     * mode (4 single run, 8 rounds), 14 world (5, 6, 7), 15 rounds (9, 10, 11).
     */
    private static final int[] settings = {0, 0, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4, 5, 9};
    /** Menu item states by item id: 0 shown, 1 hidden, 2 locked. */
    private static final int[] items = new int[17];
    /** 0 menu, 1 game, 2 leaderboard, 3 keep the current scene, 4 exit, 6 extra. */
    private static int mode;
    /** Screen id of the game and menu screens (DCLoop and MenuScene). */
    private static int scene;

    static boolean overlayEnabled = true;
    /** True when the device holds no record store of this MIDlet yet. */
    static boolean firstRun;
    static boolean extraUnlocked = true;
    static boolean cheatFlag = true;
    /** True when the descriptor names a leaderboard service; LeaderboardSync then runs online. */
    static boolean online;

    static String baseUrl;
    static int platformId;
    static int buildNumber;
    static String detail;
    static Object headerImage;
    /** The device locale, matched against Resources.getSaveNames. */
    static String savedLevelName;

    /** Row chosen in the list on screen. */
    static int selectedIndex;
    /** Row chosen in the start-up language list. */
    static int selectedLevel;

    private static final String[] messages = new String[1];
    private static String pendingName;
    private static ByteArrayOutputStream pending;

    static {
        String[] stores = RecordStore.listRecordStores();
        firstRun = stores == null;
        GameMIDlet midlet = GameMIDlet.getInstance();
        baseUrl = midlet.getAppProperty("Leaderboard-URL");
        online = baseUrl != null;
        platformId = parse(midlet.getAppProperty("Leaderboard-Platform"));
        buildNumber = parse(midlet.getAppProperty("Leaderboard-Build"));
        savedLevelName = System.getProperty("microedition.locale");
        headerImage = Resources.getImage(0);
    }

    private static int parse(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    static final int getSetting(int index) {
        return settings[index];
    }

    static final void setSetting(int index, int value) {
        settings[index] = value;
    }

    static final int getInt(int item) {
        return items[item];
    }

    static final void setInt(int item, int value) {
        items[item] = value;
    }

    static final int getMode() {
        return mode;
    }

    static final void setMode(int value) {
        mode = value;
    }

    static final int getScene() {
        return scene;
    }

    static final void setScene(int value) {
        scene = value;
    }

    static final void setMessage(int index, String text) {
        messages[index] = text;
    }

    static final String getInput(int index) {
        return messages[index];
    }

    /** The first record of the named store, or null when the store or record is missing. */
    static final synchronized DataInputStream openInput(String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            byte[] data = store.getNumRecords() > 0 ? store.getRecord(1) : null;
            store.closeRecordStore();
            return data == null ? null : new DataInputStream(new ByteArrayInputStream(data));
        } catch (Exception e) {
            return null;
        }
    }

    /** Collects the record in memory; closeStream writes it to the named store. */
    static final synchronized DataOutputStream openOutput(String name) {
        pendingName = name;
        pending = new ByteArrayOutputStream();
        return new DataOutputStream(pending);
    }

    /** Ends the last openInput or openOutput; an output is stored as the first record. */
    static final synchronized void closeStream() {
        if (pending == null) return;
        try {
            byte[] data = pending.toByteArray();
            RecordStore store = RecordStore.openRecordStore(pendingName, true);
            if (store.getNumRecords() == 0) store.addRecord(data, 0, data.length);
            else store.setRecord(1, data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception e) {
        }
        pending = null;
    }
}
