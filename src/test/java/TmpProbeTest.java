import java.io.File;
import javax.imageio.ImageIO;
import org.junit.Test;
public class TmpProbeTest {
    @Test public void probe() throws Exception {
        File rms = new File("/tmp/probe-rms"); 
        try (Emu emu = Emu.launch(rms, "Leaderboard-URL: http://127.0.0.1:1234/")) {
            javax.microedition.lcdui.Canvas c = (javax.microedition.lcdui.Canvas) emu.current();
            System.out.println("PROBE canvas " + c.getWidth() + "x" + c.getHeight() + " screenW " + emu.get("GameMIDlet", "screenWidth") + "x" + emu.get("GameMIDlet", "screenHeight"));
            System.out.println("PROBE url " + emu.get("AppConfig", "baseUrl") + " offline " + emu.get("AppConfig", "offline") + " firstRun " + emu.get("AppConfig", "firstRun"));
            emu.waitFor(() -> false, 500);
            java.awt.image.BufferedImage img = emu.screen();
            System.out.println("PROBE image " + img.getWidth() + "x" + img.getHeight());
            ImageIO.write(img, "png", new File("/tmp/probe1.png"));
            for (javax.microedition.lcdui.Command cmd : new javax.microedition.lcdui.Command[0]) {}
            System.out.println("PROBE cmds " + String.join(",", emu.commands()) + " loader " + emu.midlet().getClass().getClassLoader());
            try { emu.command("Nope"); } catch (AssertionError e) { System.out.println("PROBE " + e.getMessage()); }
            System.out.println("PROBE call " + emu.call("Resources", "getString", 13));
            long t = System.currentTimeMillis();
            for (int i = 0; i < 50; i++) emu.get("AppConfig", "getScene()");
            System.out.println("PROBE 50 gets " + (System.currentTimeMillis() - t) + "ms");
            t = System.currentTimeMillis(); emu.key('4'); System.out.println("PROBE key " + (System.currentTimeMillis() - t) + "ms");
            emu.key('5');
            emu.waitFor(() -> emu.commands().length == 2, 3000);
            emu.waitFor(() -> false, 300);
            ImageIO.write(emu.screen(), "png", new File("/tmp/probe2.png"));
        }
        for (Thread th : Thread.getAllStackTraces().keySet()) System.out.println("PROBE thread " + th.getName() + " daemon=" + th.isDaemon());
    }
}
