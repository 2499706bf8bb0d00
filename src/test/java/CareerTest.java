// Jobs 4, 7 and 8: the career (new, continued, stage after stage, world summary, next world), the
// progress kept in "loopRMS" across starts, and the cheat.
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each test launches the game through Emu with its record stores in a fresh temporary folder, so
 * it starts with no saved progress; a test that reuses one folder for two launches checks what the
 * first launch saved.
 */
public class CareerTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Reads the text in the language the launched game loaded, so expected strings follow its text
     * file and are not written into the test.
     */
    static String text(Emu emu, int id) {
        return (String) emu.call("Resources", "getString", id);
    }

    /**
     * Builds the stage dialog the way the game formats text 66: {0} becomes the stage name (text
     * 89 + stage), {1} the lives and {2} the score; stage 1 with 2 lives and score 500 fills in
     * text 90, "2" and "500".
     */
    static String stageDialog(Emu emu, int stage, int lives, int score) {
        return (String) emu.call("Resources", "getFormatted", 66, new String[] {text(emu, 89 + stage), "" + lives, "" + score});
    }

    /** Quits the ride from the pause menu and leaves the game by Exit. */
    static void quitAndExit(Emu emu) {
        // -6 is MicroEmulator's left soft key (SOFT1); the next step expects it to bring up a menu
        // with a Quit ride row.
        emu.key(-6);
        Play.choose(emu, "Quit ride");
        // Play.exit is only called after the main menu (scene 5) is back.
        Play.await(emu, () -> emu.scene() == 5, "main menu");
        Play.exit(emu);
    }

    @Test
    public void newCareerPlaysStagesInTurnAndIsContinuedAfterARestart() throws Exception {
        File rms = tmp.newFolder();
        int score;
        // The first launch is closed before the second one opens the same record folder.
        try (Emu emu = Emu.launch(rms)) {
            Play.toMenu(emu, false);
            Play.choose(emu, "Career");
            Play.choose(emu, "Sunny Hills");
            Play.await(emu, () -> emu.scene() == 11, "world intro");
            assertEquals(text(emu, 44), emu.get("Hud", "text"));
            emu.command("OK");
            Play.ride(emu);
            Play.await(emu, () -> emu.scene() == 34, "next-stage dialog");
            // The score is kept from the first run so that the dialogs before and after the
            // restart can be checked against the same number.
            score = (Integer) emu.get("DCLoop", "bestScore");
            assertEquals(stageDialog(emu, 1, 2, score), emu.get("Hud", "text"));
            emu.command("Next");
            // Scene 30 alone does not end the wait; MathUtil.gameState must also be 19.
            Play.await(emu, () -> emu.scene() == 30 && (Integer) emu.get("MathUtil", "gameState") == 19, "second stage");
            assertEquals(1, emu.get("DCLoop", "currentLevel"));
            quitAndExit(emu);
        }
        try (Emu emu = Emu.launch(rms)) {
            Play.toMenu(emu, false);
            Play.choose(emu, "Career");
            Play.choose(emu, "Continue career");
            Play.await(emu, () -> emu.scene() == 18, "continue dialog");
            assertEquals(stageDialog(emu, 1, 2, score), emu.get("Hud", "text"));
            emu.command("OK");
            Play.await(emu, () -> emu.scene() == 30, "the saved stage");
            assertEquals(1, emu.get("DCLoop", "currentLevel"));
        }
    }

    @Test
    public void worldSummaryOpensTheNextWorldWhoseIntroFollows() throws Exception {
        try (Emu emu = Emu.launch(tmp.newFolder())) {
            Play.toMenu(emu, false);
            Object loop = emu.midlet();
            ((int[]) emu.get("DCLoop", "highScores"))[0] = 99999;
            Play.rideLastStageOfTheWorld(emu, 6900);
            assertEquals("sum of the world highs", emu.call("Resources", "getFormatted", 47, new String[] {"99999"}), emu.get("Hud", "text"));
            assertEquals("next world open", 0, emu.call("AppConfig", "getInt", 15));
            // Together with item 15 reading 0, ten unlocked levels are what the test takes as the
            // next world being open.
            assertEquals(10, emu.field(loop, "unlockedLevels"));
            emu.command("OK");
            Play.await(emu, () -> emu.scene() == 12, "next world's intro");
            assertEquals(text(emu, 45), emu.get("Hud", "text"));
            emu.command("OK");
            Play.await(emu, () -> emu.scene() == 30, "its first stage");
            assertEquals(5, emu.get("DCLoop", "currentLevel"));
        }
    }

    @Test
    public void cheatOpensEverythingAddsPointsAndSavesNothing() throws Exception {
        File rms = tmp.newFolder();
        try (Emu emu = Emu.launch(rms)) {
            Play.toMenu(emu, false);
            Play.choose(emu, "Practice");
            Play.choose(emu, "Choose a level");
            Play.await(emu, () -> emu.scene() == 20, "level select");
            // The char codes of the digits are the MIDP key codes for keys 0 to 9.
            for (char key : "74931492".toCharArray()) emu.key(key);
            assertTrue((Boolean) emu.field(emu.midlet(), "cheatEntered"));
            // Key 7 is expected to unlock all 15 levels, yet items 14 to 16 still read 0.
            emu.key('7');
            assertEquals(15, emu.field(emu.midlet(), "unlockedLevels"));
            for (int item = 14; item <= 16; item++) assertEquals(0, emu.call("AppConfig", "getInt", item));
            // Key 0 is expected to add the points, bringing them to 2000.
            emu.key('0');
            assertEquals(2000, emu.field(emu.midlet(), "points"));
            emu.command("Back");
            Play.await(emu, () -> emu.scene() == 8, "practice menu");
            emu.command("Back");
            Play.exit(emu);
        }
        // This second launch reads the same folder, so 5 unlocked levels and item 15 back at 2
        // show that the cheat left nothing in the store.
        try (Emu emu = Emu.launch(rms)) {
            Play.toMenu(emu, false);
            assertEquals("nothing saved", 5, emu.field(emu.midlet(), "unlockedLevels"));
            Play.choose(emu, "Career");
            assertArrayEquals(new String[] {"Sunny Hills", "Moonlight Valley", "Thunder Peaks"}, Play.rows(emu));
            assertEquals(2, emu.call("AppConfig", "getInt", 15));
        }
    }
}
