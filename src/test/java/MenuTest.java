// Jobs 2, 3, 11 and 12: the main menu and its screens, the sound item, the extra, the music; and
// the menu rules (choices, locks, hidden rows) and the ground scrolling under the menus.
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;

import javax.microedition.lcdui.Image;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Walks the main menu and its screens, checks the sound item against the music player's fields and
 * the game's pause, and checks the choice rows of the career and practice menus. The ground test
 * reaches into the renderer directly: it swaps in a patterned sprite and compares the pixels it
 * draws for a given position. Each test waits on mode, scene and menu rows through Play's helpers,
 * so the order of key presses follows the screens the game shows.
 */
public class MenuTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void eachItemOpensItsScreenBackReturnsAndExitSavesAndEnds() throws Exception {
        // Shared by both launches, so the second one sees the settings written when Exit ends the
        // game.
        File rms = tmp.newFolder();
        try (Emu emu = Emu.launch(rms)) {
            Play.toMenu(emu, false);
            // The sound row reads off because toMenu answered No to the sound prompt.
            assertArrayEquals(new String[] {"Career", "Practice", "High scores", "Sound: off", "Extra", "Exit"}, Play.rows(emu));
            Play.choose(emu, "Career");
            Play.await(emu, () -> emu.scene() == 7, "career menu");
            emu.command("Back");
            Play.await(emu, () -> emu.scene() == 5, "back to the main menu");
            Play.choose(emu, "Practice");
            Play.await(emu, () -> emu.scene() == 8, "practice menu");
            emu.command("Back");
            Play.await(emu, () -> emu.scene() == 5, "back from practice");
            Play.choose(emu, "High scores");
            Play.await(emu, () -> emu.mode() == 2, "high scores");
            emu.command("Back");
            Play.await(emu, () -> emu.mode() == 0 && emu.scene() == 5, "back from the high scores");
            // Play.exit returns only after the game thread has ended, so anything saved on exit is
            // written before the next launch.
            Play.exit(emu);
        }
        try (Emu emu = Emu.launch(rms)) {
            // On the second start the game goes straight to the sound prompt (state 2) and not to
            // the language list (state 1), which shows the saved settings were read.
            Play.await(emu, () -> Play.state(emu) == 2, "settings kept: no language list");
        }
    }

    @Test
    public void soundItemSwitchesMusicAtOnceAndMusicFollowsTheGame() throws Exception {
        try (Emu emu = Emu.launch(tmp.newFolder())) {
            Play.toMenu(emu, false);
            // The player object is polled through its playing and lastTrack fields.
            Object music = emu.field(emu.midlet(), "musicPlayer");
            assertFalse(playing(emu, music));
            Play.choose(emu, "Sound: off");
            // Setting 3 is 0 once sound is on and 1 once it is off again, as checked after the
            // second toggle below.
            assertEquals(0, emu.call("AppConfig", "getSetting", 3));
            // The menu plays track 22; on a world 1 ride the player switches to 23.
            Play.await(emu, () -> playing(emu, music) && (Integer) emu.field(music, "lastTrack") == 22, "menu music on");
            assertEquals("Sound: on", Play.rows(emu)[3]);
            Play.choose(emu, "Practice");
            Play.choose(emu, "Choose a level");
            Play.await(emu, () -> emu.scene() == 20, "level select");
            emu.command("OK");
            Play.await(emu, () -> emu.scene() == 30 && (Integer) emu.field(music, "lastTrack") == 23, "world 1 track on the ride");
            // pauseApp has to silence music at once and bring up the pause scene 9; startApp and
            // Back then return to the ride.
            Play.invoke(emu.midlet(), "pauseApp");
            assertFalse("silent while paused", playing(emu, music));
            Play.await(emu, () -> emu.scene() == 9, "pause menu");
            Play.invoke(emu.midlet(), "startApp");
            emu.command("Back");
            // The ride is running again when its scene is 30, music plays and the MIDlet itself is
            // the current scene.
            Play.await(emu, () -> emu.scene() == 30 && playing(emu, music) && emu.field(emu.midlet(), "currentScene") == emu.midlet(), "music again on the ride");
            // -6 is the key code used here for the left soft key, which pauses the ride.
            emu.key(-6);
            Play.await(emu, () -> emu.scene() == 9, "paused by the left soft key");
            Play.choose(emu, "Quit ride");
            Play.await(emu, () -> emu.scene() == 5, "main menu");
            // The label now reads on, and choosing it switches the music off without waiting for a
            // screen change.
            Play.choose(emu, "Sound: on");
            assertEquals(1, emu.call("AppConfig", "getSetting", 3));
            Play.await(emu, () -> !playing(emu, music), "music off at once");
        }
    }

    static boolean playing(Emu emu, Object music) {
        return (Boolean) emu.field(music, "playing");
    }

    @Test
    public void groundUnderTheMenusScrollsInStepWithThePosition() throws Exception {
        try (Emu emu = Emu.launch(tmp.newFolder())) {
            Play.toMenu(emu, false);
            // A mutable image starts white and a new Graphics draws in black, so this strip has
            // one black column in each 50 pixels.
            Image strip = Image.createImage(50, 4);
            strip.getGraphics().fillRect(0, 0, 1, 4);
            Image[] sprites = (Image[]) emu.get("Drawing", "spriteImages");
            // Every sprite slot that drawGround may use gets the strip, so the black columns on
            // screen show exactly where each copy starts.
            sprites[3] = sprites[11] = sprites[17] = strip;
            int w = (Integer) emu.get("GameMIDlet", "screenWidth"), h = (Integer) emu.get("GameMIDlet", "screenHeight");
            for (int x : new int[] {0, 4, 40000}) {
                Image screen = Image.createImage(w, h);
                // The position goes in the upper 32 bits of the long argument.
                Play.invoke(emu.field(Play.loop(emu), "renderer"), "drawGround", screen.getGraphics(), (long) x << 32);
                int[] row = new int[w];
                // Only the bottom screen row is read, where the ground strip lies.
                screen.getRGB(row, 0, w, 0, h - 1, w, 1);
                // The ground shifts by a quarter of the position plus half the screen. For
                // example, with x = 4 and w = 240, scroll = 1 + 120 = 121, so column 29 is black
                // because 29 + 121 = 150.
                int scroll = (x >> 2) + w / 2;
                for (int c = 0; c < w; c++)
                    assertEquals("position " + x + ", column " + c, (c + scroll) % 50 == 0, (row[c] & 0xFFFFFF) == 0);
            }
        }
    }

    @Test
    public void extraShowsItsMessageAndReturns() throws Exception {
        try (Emu emu = Emu.launch(tmp.newFolder())) {
            Play.toMenu(emu, false);
            Play.choose(emu, "Extra");
            Play.await(emu, () -> emu.mode() == 6, "extra");
            // The Extra screen's text is string 146 from Resources.
            assertEquals(emu.call("Resources", "getString", 146), emu.get("Hud", "text"));
            emu.command("Back");
            Play.await(emu, () -> emu.mode() == 0 && emu.scene() == 5, "main menu");
        }
    }

    @Test
    public void choicesStepThroughTheirValuesLockedRowsAreRefusedHiddenRowsMissing() throws Exception {
        try (Emu emu = Emu.launch(tmp.newFolder())) {
            Play.toMenu(emu, false);
            Play.choose(emu, "Career");
            // With no saved career the menu lists only the three worlds.
            assertArrayEquals("no saved career: no Continue", new String[] {"Sunny Hills", "Moonlight Valley", "Thunder Peaks"}, Play.rows(emu));
            Play.choose(emu, "Moonlight Valley");
            // After a pause the scene is still the career menu, so the locked world was not
            // entered.
            Emu.sleep(300);
            assertEquals("locked world refused", 7, emu.scene());
            emu.command("Back");
            Play.choose(emu, "Practice");
            // Each mode label names the current mode and switches it when chosen, setting 13 to 8
            // and then back to 4.
            Play.choose(emu, "Mode: single run");
            assertEquals(8, emu.call("AppConfig", "getSetting", 13));
            Play.choose(emu, "Mode: rounds");
            assertEquals(4, emu.call("AppConfig", "getSetting", 13));
            // Choosing the extra-rounds row three times steps setting 15 through 10 and 11 and
            // then back to 9.
            for (int rounds : new int[] {10, 11, 9}) {
                Play.choose(emu, "Extra rounds: " + (rounds == 9 ? 3 : rounds - 9));
                assertEquals(rounds, emu.call("AppConfig", "getSetting", 15));
            }
        }
    }
}
