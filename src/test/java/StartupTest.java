// StartupTest: first start of DCLoop (language list, sound prompt, splash, main menu) and a restart that remembers the language.
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StartupTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    static int state(Emu emu) { return (Integer) emu.field(emu.midlet(), "state"); }

    static String[] sorted(String[] a) { Arrays.sort(a); return a; }

    @Test
    public void firstStartPicksLanguageAndRestartRemembersIt() throws Exception {
        File rms = tmp.newFolder("rms");
        try (Emu emu = Emu.launch(rms)) {
            // Waits up to 5000 ms for state 1 with exactly one command on screen, then reads
            // Hud.labels to check the first two entries.
            assertTrue("language list", emu.waitFor(() -> state(emu) == 1 && emu.commands().length == 1, 5000));
            String[] labels = (String[]) emu.get("Hud", "labels");
            assertEquals("English", labels[0]);
            assertEquals("Deutsch", labels[1]);
            emu.key('4');
            // The test expects key '4' to set AppConfig.selectedLevel from 0 to 1.
            assertEquals(1, emu.get("AppConfig", "selectedLevel"));
            emu.key('5');
            assertTrue("sound prompt", emu.waitFor(() -> state(emu) == 2 && emu.commands().length == 2, 5000));
            // The two commands are sorted before comparing, so the order they come back in does
            // not matter.
            assertArrayEquals(new String[] {"Ja", "Nein"}, sorted(emu.commands()));
            emu.command("Ja");
            assertTrue("splash", emu.waitFor(() -> state(emu) == 3, 5000));
            // At most 20 presses, and the loop stops as soon as state leaves 3, so it does not
            // keep pressing once the splash is gone.
            for (int i = 0; i < 20 && state(emu) == 3; i++) emu.key('5');   // each press skips a splash phase
            boolean menu = emu.waitFor(() -> emu.mode() == 0 && emu.scene() == 5, 3000);
            // The message reports the current state, mode and scene, so a timeout shows where
            // startup stopped.
            assertTrue("main menu (state " + state(emu) + ", mode " + emu.mode() + ", scene " + emu.scene() + ")", menu);
        }
        try (Emu emu = Emu.launch(rms)) {   // same record stores: the language list is skipped
            assertTrue("sound prompt again", emu.waitFor(() -> state(emu) == 2 && emu.commands().length == 2, 5000));
            assertArrayEquals(new String[] {"Ja", "Nein"}, sorted(emu.commands()));
            assertNull("no language list", ((String[]) emu.get("Hud", "labels"))[0]);
            // selectedLevel is back to 0 even though the stores kept the language choice, so the
            // test expects static fields not to carry over between launches.
            assertEquals("fresh statics", 0, emu.get("AppConfig", "selectedLevel"));
        }
    }
}
