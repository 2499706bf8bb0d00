// Rules the jobs rest on, in the platform parts: record stores, texts, text wrapping, math, and
// the local high-score table's insertion by rank and its "ml" record.
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;

import javax.microedition.lcdui.Font;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Calls the game's helper classes directly through Emu.call, checking records, texts, text
 * wrapping and integer math. It also fills the local score table by driving its submit path. The
 * table test writes six entries in one launch and reads the stored rows back in a second launch on
 * the same record folder, so it covers both ranking and storage.
 */
public class PartsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void recordsTextsWrappingAndMath() throws Exception {
        try (Emu emu = Emu.launch(tmp.newFolder())) {
            Play.toMenu(emu, false);
            // Opening a record that was never written gives null rather than a stream.
            assertNull("missing record", emu.call("AppConfig", "openInput", "none"));
            // The value is written through the returned stream, and closeStream must run before
            // the record can be read back.
            DataOutputStream out = (DataOutputStream) emu.call("AppConfig", "openOutput", "probe");
            out.writeInt(1234);
            emu.call("AppConfig", "closeStream");
            assertEquals(1234, ((DataInputStream) emu.call("AppConfig", "openInput", "probe")).readInt());

            // Text 184 has two placeholders that are filled in order from the array.
            assertEquals("Your rank: 3 of 9", emu.call("Resources", "getFormatted", 184, new String[] {"3", "9"}));
            assertNull(emu.call("Resources", "getImage", -1));
            // Language 1 is selected here, after which text 6 comes back in German.
            emu.call("Resources", "selectLevel", 1);
            assertEquals("Auswählen", emu.call("Resources", "getString", 6));

            Font font = Font.getDefaultFont();
            // The Java text holds a backslash followed by n, not a newline character, and wrap
            // breaks the line there.
            assertArrayEquals(new String[] {"one two", "three"}, (String[]) emu.call("Hud", "wrap", "one two\\nthree", 1000, font));
            // The width fits "aaaa bbbb" exactly, so the third word moves to a second line.
            String[] lines = (String[]) emu.call("Hud", "wrap", "aaaa bbbb cccc", font.stringWidth("aaaa bbbb"), font);
            assertArrayEquals(new String[] {"aaaa bbbb", "cccc"}, lines);

            // The angle is in degrees and the result is scaled: 90 gives 100, -90 gives -100, 540
            // (360 + 180) gives 0 and 390 (360 + 30) gives 50.
            assertEquals(100, emu.call("MathUtil", "sinScaled", 90, 100));
            assertEquals(-100, emu.call("MathUtil", "sinScaled", -90, 100));
            assertEquals(0, emu.call("MathUtil", "sinScaled", 540, 100));
            assertEquals(50, emu.call("MathUtil", "sinScaled", 390, 100));
            // The square root rounds down: 999999 gives 999, not 1000.
            assertEquals(1000, emu.call("MathUtil", "sqrt", 1000000));
            assertEquals(999, emu.call("MathUtil", "sqrt", 999999));
            assertEquals(0, emu.call("MathUtil", "cycleFrame", 4, 1));
        }
    }

    /**
     * Submits one score, sets the name through message slot 0 and calls handleBack, which stores
     * the entry under that name and sets the rank.
     */
    static void enter(Emu emu, Object table, int score, String name) {
        Play.invoke(table, "submitScore", 0, new int[] {score}, null);
        ((int[]) emu.get("LeaderboardSync", "state"))[18] = 46;
        emu.call("AppConfig", "setMessage", 0, name);
        Play.invoke(table, "handleBack");
    }

    @Test
    public void localTablePlacesScoresByRankAndKeepsThemInItsRecord() throws Exception {
        // Both launches share this folder, so the second one reads the stored record.
        File rms = tmp.newFolder();
        try (Emu emu = Emu.launch(rms)) {
            Play.toMenu(emu, false);
            Object table = emu.field(emu.midlet(), "gameScene");
            // Five scores fill the table, which is kept sorted from highest to lowest.
            for (int score : new int[] {30, 50, 10, 40, 20}) enter(emu, table, score, "P" + score);
            // 35 falls between 40 and 30, so it takes rank 3 and pushes 30 and 20 down.
            enter(emu, table, 35, "NEW");
            assertEquals(3, emu.get("LeaderboardSync", "rank"));
            // 5 is below all five rows, so it gets rank 6 and is left out of the table.
            enter(emu, table, 5, "LOW");
            assertEquals("not in the top five", 6, emu.get("LeaderboardSync", "rank"));
        }
        try (Emu emu = Emu.launch(rms)) {
            Play.toMenu(emu, false);
            int[][][] scores = (int[][][]) emu.get("LeaderboardSync", "scores");
            String[][] names = (String[][]) emu.get("LeaderboardSync", "scoreNames");
            int[] kept = new int[5];
            // Reads the first column of each of table 0's five rows.
            for (int row = 0; row < 5; row++) kept[row] = scores[0][row][0];
            assertArrayEquals(new int[] {50, 40, 35, 30, 20}, kept);
            assertArrayEquals(new String[] {"P50", "P40", "NEW", "P30", "P20"}, java.util.Arrays.copyOf(names[0], 5));
        }
    }
}
