import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * CommandQueue — the game's only Canvas, in full-screen mode. It hands paint and key presses,
 * releases and repeats on to the MIDlet in listener, and keeps the commands of the two soft keys
 * itself: BACK, CANCEL, STOP and EXIT commands go on the left one (key -6), the others on the
 * right one (key -7). Their labels, or their icons, are drawn in the bottom corners.
 */
public final class CommandQueue extends Canvas {
    GameMIDlet listener;
    private Command left, right;
    private Image leftImage, rightImage;
    private final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

    CommandQueue() {
        setFullScreenMode(true);
    }

    final void setActive(boolean active) {
        Display.getDisplay(listener).setCurrent(active ? this : null);
    }

    final void addCommand(Command cmd, Image image) {
        int type = cmd.getCommandType();
        if (type == Command.BACK || type == Command.CANCEL || type == Command.STOP || type == Command.EXIT) {
            left = cmd;
            leftImage = image;
        } else {
            right = cmd;
            rightImage = image;
        }
    }

    public final void removeCommand(Command cmd) {
        if (cmd == left) left = null;
        if (cmd == right) right = null;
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
        if (!listener.painting) return;
        g.setClip(0, 0, getWidth(), getHeight());
        g.setFont(font);
        drawSoftKey(g, left, leftImage, 2, Graphics.BOTTOM | Graphics.LEFT);
        drawSoftKey(g, right, rightImage, getWidth() - 2, Graphics.BOTTOM | Graphics.RIGHT);
    }

    private void drawSoftKey(Graphics g, Command cmd, Image image, int x, int anchor) {
        if (cmd == null) return;
        if (image != null) {
            g.drawImage(image, x, getHeight() - 2, anchor);
        } else {
            g.setColor(0);
            g.drawString(cmd.getLabel(), x + 1, getHeight() - 1, anchor);
            g.setColor(0xFFFFFF);
            g.drawString(cmd.getLabel(), x, getHeight() - 2, anchor);
        }
    }

    protected final void keyPressed(int keyCode) {
        if (keyCode == -6 && left != null) listener.handleCommand(left);
        else if (keyCode == -7 && right != null) listener.handleCommand(right);
        else listener.keyPressed(keyCode);
    }

    protected final void keyReleased(int keyCode) {
        listener.keyReleased(keyCode);
    }

    protected final void keyRepeated(int keyCode) {
        listener.keyRepeated(keyCode);
    }
}
