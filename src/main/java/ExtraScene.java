import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * ExtraScene — the scene of mode 6: shows its message on a text page until Back or the centre
 * key returns to the menu screen held in mode.
 */
final class ExtraScene implements Scene {
    /** Menu screen to return to. */
    int mode;
    String message;
    private MenuScene menu;
    private Command backCommand;

    final void start(GameMIDlet midlet, MenuScene menu, CommandQueue canvas) {
        this.menu = menu;
    }

    public final void enter() {
        Hud.setTitle(null, Resources.getString(16), 1, 0, 0, -1, -1, null);
        Hud.setText(message);
        backCommand = new Command(Resources.getString(9), Command.BACK, 1);
        menu.showMenu(1, 1, new Command[] {backCommand});
    }

    public final void update() {
    }

    public final void advance(int frameTime, int totalTime) {
    }

    public final void render(Graphics graphics, boolean hudVisible) {
        Hud.paint(graphics);
    }

    public final void onKeyPressed(int key, int action) {
        if (key == Canvas.KEY_NUM5 || action == Canvas.FIRE) onCommand(backCommand);
        else menu.onKeyPressed(key, action);
    }

    public final void onKeyRepeated(int key, int action) {
    }

    public final void onCommand(Command cmd) {
        if (cmd == backCommand) {
            menu.setNext(mode);
            menu.apply();
        }
    }
}
