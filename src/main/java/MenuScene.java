import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * MenuScene — the scene of mode 0 and the map of the game's screens. It shows the menus (main 5,
 * career 7, practice 8, pause 9) and moves between screens: each screen has a forward slot (1)
 * and a back slot (2), loaded from the graph when the screen comes in and changed by push.
 * A switch from one game screen to another made in the game's update goes through this scene
 * for one frame, so that the main loop enters the new game screen.
 */
final class MenuScene implements Scene, CommandListener {
    /** Targets beside the screens: the leaderboard's high-score table (mode 2) and exit (mode 4). */
    private static final int LEADERBOARD = 42, EXIT = -4;
    /** Forward and back slot of each screen; game screens are those with a forward slot. */
    private static final int[] forward = new int[35];
    private static final int[] backward = new int[35];
    /**
     * Menu screens: the title text id, then rows {item id, label id, target, setting, value} that
     * set the setting (if not -1) and go to the target, or choice rows {item id, -1, setting,
     * value, label, value, label, ...} that step the setting through its values.
     */
    private static final int[][][] menus = new int[10][][];

    private final CommandQueue canvas;
    private final int[] slots = new int[3];
    /** Screen to switch to; the main menu comes first. */
    private int next = 5;
    private Command[] commands;
    private Command selectCommand, backCommand;
    private TextBox input;
    /** Row of each entry of the list on screen. */
    private final int[][] shown = new int[8][];

    static {
        int[] graph = {6, 5, 5, 11, 15, 7, 12, 15, 5, 13, 30, 14, 14, 17, 5, 15, 13, 5, 16, 13, 5,
            17, 5, 5, 18, 15, 7, 19, 16, 5, 20, 15, 8, 30, 19, 14, 31, 15, 5, 32, 5, 5, 33, 12, 5,
            34, 15, 5};
        for (int i = 0; i < graph.length; i += 3) {
            forward[graph[i]] = graph[i + 1];
            backward[graph[i]] = graph[i + 2];
        }
        backward[5] = 5;
        backward[7] = 5;
        backward[8] = 5;
        backward[9] = 30;
        menus[5] = new int[][] {{0}, {0, 43, 7, -1, 0}, {1, 41, 8, -1, 0}, {3, 213, LEADERBOARD, 12, 1},
            {12, -1, 3, 0, 14, 1, 15}, {9, 16, 6, -1, 0}, {13, 17, EXIT, -1, 0}};
        menus[7] = new int[][] {{43}, {11, 18, 18, -1, 0}, {14, 134, 11, 14, 5}, {15, 135, 11, 14, 6},
            {16, 136, 11, 14, 7}};
        menus[8] = new int[][] {{41}, {0, 24, 20, -1, 0}, {0, -1, 13, 4, 19, 8, 20},
            {0, -1, 15, 9, 21, 10, 22, 11, 23}};
        menus[9] = new int[][] {{25}, {0, 26, 30, -1, 0}, {0, 27, 14, -1, 0}};
    }

    MenuScene(CommandQueue canvas) {
        this.canvas = canvas;
    }

    /** Title and text fonts of the menus. */
    final Font[] getLevels() {
        return new Font[] {Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM),
            Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM)};
    }

    /**
     * Shows the widget of the given type (0 list, 1 text page, 2 box, 3 text input) with its
     * commands in place of the last ones; count is the list length, or 1 for a hidden input.
     */
    final void showMenu(int type, int count, Command[] menuCommands) {
        if (commands != null) {
            for (int i = 0; i < commands.length; i++) canvas.removeCommand(commands[i]);
        }
        commands = menuCommands;
        Display display = Display.getDisplay(GameMIDlet.getInstance());
        if (type == 3) {
            input = new TextBox(Hud.title, AppConfig.getInput(0), 32, count == 1 ? TextField.PASSWORD : TextField.ANY);
            for (int i = 0; commands != null && i < commands.length; i++) input.addCommand(commands[i]);
            input.setCommandListener(this);
            display.setCurrent(input);
        } else {
            Hud.setMode(type);
            for (int i = 0; commands != null && i < commands.length; i++) canvas.addCommand(commands[i], null);
            if (input != null) {
                input = null;
                canvas.setActive(true);
            }
        }
    }

    /** A command of the text input: its text is kept for AppConfig.getInput first. */
    public final void commandAction(Command cmd, Displayable d) {
        AppConfig.setMessage(0, input.getString());
        canvas.listener.handleCommand(cmd);
    }

    final void setNext(int screen) {
        next = screen;
    }

    /**
     * Makes the switch asked for by setNext or back now; the leaderboard is left to this scene's
     * next update, so that the main loop enters it.
     */
    final void apply() {
        if (next == LEADERBOARD && AppConfig.getMode() != 0) AppConfig.setMode(0);
        else if (next != -1) perform();
    }

    private void perform() {
        int target = next;
        next = -1;
        go(target);
    }

    final void push(int slot, int screen) {
        slots[slot] = screen;
    }

    /**
     * Goes to the screen in the slot; from one game screen to another the switch is finished by
     * apply or, failing that, by this scene's next update.
     */
    final void back(int slot) {
        next = slots[slot];
        if (forward[next] != 0 && AppConfig.getMode() == 1) {
            AppConfig.setScene(next);
            AppConfig.setMode(0);
        } else {
            apply();
        }
    }

    final void switchTo(int slot) {
        back(slot);
        apply();
    }

    private void go(int target) {
        if (target == LEADERBOARD) {
            AppConfig.setMode(2);
        } else if (target == EXIT) {
            AppConfig.setMode(4);
        } else {
            AppConfig.setScene(target);
            slots[1] = forward[target];
            slots[2] = backward[target];
            if (target < menus.length && menus[target] != null) {
                build(target);
                AppConfig.setMode(0);
            } else {
                AppConfig.setMode(1);
            }
        }
    }

    /** Lists the rows of a menu that are not hidden; locked rows show greyed. */
    private void build(int screen) {
        int[][] rows = menus[screen];
        int count = 0;
        for (int i = 1; i < rows.length; i++) {
            if (AppConfig.getInt(rows[i][0]) != 1) shown[count++] = rows[i];
        }
        Hud.setupList(count, null, Resources.getString(rows[0][0]), 1, 0, 0, -1, -1, null);
        for (int i = 0; i < count; i++) {
            int[] row = shown[i];
            Hud.setItem(i, null, Resources.getString(row[1] != -1 ? row[1] : row[choice(row) + 1]), AppConfig.getInt(row[0]));
        }
        selectCommand = new Command(Resources.getString(6), Command.OK, 1);
        backCommand = new Command(Resources.getString(9), Command.BACK, 1);
        showMenu(0, count, screen == 5 ? new Command[] {selectCommand} : new Command[] {selectCommand, backCommand});
    }

    /** Index in a choice row of the setting's current value (the first when it has none of them). */
    private static int choice(int[] row) {
        int v = 3;
        while (v < row.length - 2 && AppConfig.getSetting(row[2]) != row[v]) v += 2;
        return v;
    }

    /** Acts on the chosen row of the menu on screen; locked rows are refused. */
    private void select() {
        int[] row = shown[AppConfig.selectedIndex];
        if (AppConfig.getInt(row[0]) == 2) return;
        if (row[1] == -1) {
            int v = choice(row) + 2;
            AppConfig.setSetting(row[2], row[v < row.length ? v : 3]);
            int index = AppConfig.selectedIndex;
            build(AppConfig.getScene());
            AppConfig.selectedIndex = index;
        } else {
            if (row[3] != -1) AppConfig.setSetting(row[3], row[4]);
            next = row[2];
        }
    }

    private boolean onMenu() {
        return AppConfig.getMode() == 0 && AppConfig.getScene() < menus.length && menus[AppConfig.getScene()] != null;
    }

    public final void update() {
        if (next != -1) perform();
    }

    public final void enter() {
        if (next == -1 && onMenu()) build(AppConfig.getScene());
    }

    public final void advance(int frameTime, int totalTime) {
        Hud.scroll(0);
    }

    public final void render(Graphics graphics, boolean hudVisible) {
        Hud.paint(graphics);
    }

    /** Moves through the list or text on screen; on a menu the centre key chooses the row. */
    public final void onKeyPressed(int key, int action) {
        if (AppConfig.getScene() == 30) return;
        if (action == Canvas.UP || key == Canvas.KEY_NUM2) Hud.scroll(-1);
        else if (action == Canvas.DOWN || key == Canvas.KEY_NUM8) Hud.scroll(1);
        else if ((key == Canvas.KEY_NUM5 || action == Canvas.FIRE) && onMenu()) select();
    }

    public final void onKeyRepeated(int key, int action) {
    }

    public final void onCommand(Command cmd) {
        if (!onMenu()) return;
        if (cmd == selectCommand) select();
        else if (cmd == backCommand) next = slots[2];
    }
}
