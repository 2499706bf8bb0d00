// Job 5: the level select with its locks, and the two play modes: one run with the continue
// prompt, or rounds followed by the stats.
import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Drives the practice menu: level locks shown by row style and refused on choice, a single run
 * replayed from the continue prompt, and rounds that end on a stats screen. Each test goes from
 * the main menu through Practice to the level select. The rounds test fixes the mode and extra
 * rounds before entering the level.
 */
public class PracticeTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    static void levelSelect(Emu emu) {
        Play.choose(emu, "Choose a level");
        Play.await(emu, () -> emu.scene() == 20, "level select");
    }

    @Test
    public void lockedLevelsAreRefusedAndASingleRunCanBePlayedAgain() throws Exception {
        try (Emu emu = Emu.launch(tmp.newFolder())) {
            Play.toMenu(emu, false);
            Play.choose(emu, "Practice");
            levelSelect(emu);
            // The level select has 15 rows. Only the first five have style 0; the rest are drawn
            // with style 2, the locked look.
            assertEquals(15, Play.rows(emu).length);
            int[] styles = (int[]) emu.get("Hud", "styles");
            for (int row = 0; row < 15; row++) assertEquals("row " + row, row < 5 ? 0 : 2, styles[row]);
            Play.choose(emu, "Night Shift");
            // After a pause the scene is still the level select, so the locked level was refused.
            Emu.sleep(500);
            assertEquals("locked", 20, emu.scene());
            Play.choose(emu, "Gentle Hills");
            Play.ride(emu);
            // At the end of a single run the continue prompt is scene 31; Yes starts the same
            // level again from state 19, one of the countdown states checked in RideTest.
            Play.await(emu, () -> emu.scene() == 31, "continue prompt");
            emu.command("Yes");
            Play.await(emu, () -> emu.scene() == 30 && (Integer) emu.get("MathUtil", "gameState") == 19, "played again");
            assertEquals(1, emu.get("DCLoop", "currentLevel"));
            // Playing again starts from level 1 with the points reset to 0.
            assertEquals(0, emu.field(emu.midlet(), "points"));
        }
    }

    @Test
    public void roundsRepeatTheLevelThenShowTheirStats() throws Exception {
        try (Emu emu = Emu.launch(tmp.newFolder())) {
            Play.toMenu(emu, false);
            Play.choose(emu, "Practice");
            // Choosing the mode row switches from single run to rounds.
            Play.choose(emu, "Mode: single run");
            // Three choices step the extra-rounds setting, as in MenuTest's choices test.
            Play.choose(emu, "Extra rounds: 1");
            Play.choose(emu, "Extra rounds: 2");
            Play.choose(emu, "Extra rounds: 3");
            levelSelect(emu);
            emu.command("OK");
            // The stats array is read here and checked after the rides.
            int[] stats = (int[]) emu.get("DCLoop", "levelStats");
            Play.ride(emu);
            // Two rides complete the rounds, after which stats scene 32 follows without another
            // prompt.
            Play.ride(emu);
            Play.await(emu, () -> emu.scene() == 32, "stats");
            StringBuilder text = new StringBuilder();
            for (int round = 0; round < 2; round++)
                text.append(emu.call("Resources", "getString", 81 + round)).append(" : ").append(stats[round]).append(emu.call("Resources", "getString", 85));
            assertEquals(text.toString(), emu.get("Hud", "text"));
            emu.command("OK");
            Play.await(emu, () -> emu.scene() == 5, "main menu");
        }
    }
}
