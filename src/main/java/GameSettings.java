/**
 * GameSettings — the world whose backdrop, sprites and music the menu and the ride use, and a
 * byte kept in the progress record for later versions.
 */
final class GameSettings {
    /** World 0 to 2 of the menu backdrop and the ride; set from the saved progress. */
    static int mode;
    /** Stored and restored with the progress record; nothing reads it. */
    static int unused;

    /** Zeroes the session byte before the level graphics load, so the next save writes 0. */
    static final void clear() {
        unused = 0;
    }
}
