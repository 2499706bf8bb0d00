import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * Scene — one mode of the main loop (menu, game, leaderboard, extra). GameMIDlet calls update
 * and then advance once per frame on the current scene, enter when a mode switch brings the
 * scene in, render from the canvas paint, and hands it keys and commands.
 */
public interface Scene {
    void update();
    void enter();
    void advance(int frameTime, int totalTime);
    void render(Graphics graphics, boolean hudVisible);
    void onKeyPressed(int key, int action);
    void onKeyRepeated(int key, int action);
    void onCommand(Command cmd);
}
