import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * CommandQueue — the game's only Canvas. It draws nothing of its own but the soft-key icon and
 * hands paint, key presses, releases, repeats and commands on to the MIDlet in listener.
 */
public final class CommandQueue extends Canvas implements CommandListener {
    GameMIDlet listener;
    /** Icon of the command set with setSoftKey, drawn in the bottom-left corner. */
    private Image softKeyImage;

    CommandQueue() {
        setCommandListener(this);
    }

    final void setActive(boolean active) {
        Display.getDisplay(listener).setCurrent(active ? this : null);
    }

    final void addCommand(Command cmd, Image image) {
        addCommand(cmd);
    }

    final void setSoftKey(Command cmd, Image image) {
        addCommand(cmd);
        softKeyImage = image;
    }

    final void removeSoftKey(Command cmd) {
        removeCommand(cmd);
        softKeyImage = null;
    }

    /**
     * A request takes the busy screen with false and gives it back with true; a platform prompt
     * (network permission) may have covered the canvas meanwhile, so it is shown again.
     */
    final void setBusy(boolean done) {
        if (done) setActive(true);
    }

    protected final void paint(Graphics g) {
        listener.paint(g);
        if (softKeyImage != null && listener.painting) {
            g.drawImage(softKeyImage, 0, getHeight(), Graphics.BOTTOM | Graphics.LEFT);
        }
    }

    protected final void keyPressed(int keyCode) {
        listener.keyPressed(keyCode);
    }

    protected final void keyReleased(int keyCode) {
        listener.keyReleased(keyCode);
    }

    protected final void keyRepeated(int keyCode) {
        listener.keyRepeated(keyCode);
    }

    public final void commandAction(Command cmd, Displayable d) {
        listener.handleCommand(cmd);
    }
}
