// Jobs 9 and 10: the local high-score table (a new best world total asks for a name and shows its
// rank, kept in "ml"), and the online leaderboard against the stand-in server in stubs/.
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.lcdui.TextBox;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

/**
 * Drives the game through its screens and asserts on what they show, using Play's helpers inside
 * an Emu launched on a temporary record folder. The local test launches twice on the same folder.
 * The first launch enters a name after a new best world total, and the second checks that the
 * table read back from the records still has that total. The online tests start a local HTTP
 * server and hand its port to the game through a Leaderboard-URL attribute. The last test holds
 * log-in replies with latches, so it controls the order in which answers to a cancelled request
 * and a newer request reach the game.
 */
public class LeaderboardTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Reads the static Hud text, the text of the shown screen; it can be null, so the waits below
     * check for null before calling startsWith.
     */
    static String text(Emu emu) {
        return (String) emu.get("Hud", "text");
    }

    /**
     * Waits for a TextBox, fills it on the event thread, then confirms with OK; the string must be
     * set before OK so that the confirmed value is the typed one.
     */
    static void type(Emu emu, String value) {
        Play.await(emu, () -> emu.current() instanceof TextBox, "text input");
        emu.onEventThread(() -> ((TextBox) emu.current()).setString(value));
        emu.command("OK");
    }

    /** From the online menu without a session: Online ranking, then New account with a name and password. */
    static void createAccount(Emu emu, String name, String password) {
        Play.choose(emu, "Online ranking");
        // Without a session the game first shows this notice; OK dismisses it before the account
        // menu can be used.
        Play.await(emu, () -> "You need an account to use the online ranking.".equals(text(emu)), "account needed");
        emu.command("OK");
        Play.choose(emu, "New account");
        emu.command("OK");
        type(emu, name);
        type(emu, password);
        Play.await(emu, () -> text(emu) != null && text(emu).startsWith("Account " + name + " created"), "account created");
        emu.command("OK");
    }

    /** From the online menu: Online ranking without a session, then Log in with a name and password. */
    static void logIn(Emu emu, String name, String password) {
        // Unlike createAccount, this does not wait for the notice and dismisses it with OK at
        // once, so it needs the same no-session state.
        Play.choose(emu, "Online ranking");
        emu.command("OK");
        Play.choose(emu, "Log in");
        emu.command("OK");
        type(emu, name);
        type(emu, password);
    }

    @Test
    public void newBestWorldTotalAsksForANameShowsItsRankAndIsKept() throws Exception {
        // One record folder serves both launches, so the second launch reads what the first one
        // stored.
        File rms = tmp.newFolder();
        int total;
        try (Emu emu = Emu.launch(rms)) {
            Play.toMenu(emu, false);
            Play.rideLastStageOfTheWorld(emu, 100);
            // Takes the total from the game's own table rather than assuming 100, because the
            // ridden stage adds its points to the world total.
            total = ((int[]) emu.get("DCLoop", "highScores"))[0];
            emu.command("OK");
            type(emu, "ANNA");
            Play.await(emu, () -> text(emu) != null && text(emu).startsWith("You reached rank 1!"), "rank shown");
            // A table row is the rank, a dot, two spaces and the score.
            assertTrue(text(emu), text(emu).contains("1.  " + total));
            emu.command("Back");
            Play.await(emu, () -> emu.mode() == 0 && emu.scene() == 5, "main menu");
        }
        // A fresh launch on the same folder, so the row below can only come from the stored "ml"
        // record.
        try (Emu emu = Emu.launch(rms)) {
            Play.toMenu(emu, false);
            Play.choose(emu, "High scores");
            Play.await(emu, () -> text(emu) != null && text(emu).startsWith("1.  " + total), "table kept");
        }
    }

    @Test
    public void onlineAccountLoginReportBoardsLogoutAndErrors() throws Exception {
        // Port 0 lets the system pick a free port, which is read back from the server's address
        // for the game's URL.
        HttpServer server = LeaderboardServer.start(0);
        try (Emu emu = Emu.launch(tmp.newFolder(), "Leaderboard-URL: http://127.0.0.1:" + server.getAddress().getPort() + "/")) {
            Play.toMenu(emu, false);
            Play.choose(emu, "High scores");
            Play.await(emu, () -> emu.mode() == 2, "leaderboard");
            // Without a session the leaderboard menu has three rows; after log-in it has four, as
            // checked further down.
            assertArrayEquals(new String[] {"My scores", "Online ranking", "About"}, Play.rows(emu));
            Play.choose(emu, "About");
            Play.await(emu, () -> text(emu) != null && text(emu).startsWith("Compare your Loop Rider"), "about");
            emu.command("Back");
            createAccount(emu, "bob", "secret");
            logIn(emu, "bob", "wrong");
            Play.await(emu, () -> text(emu) != null && text(emu).endsWith("Wrong name or password"), "server's message");
            emu.command("Back");
            // Submits 4321 while logged out; the Career board later shows it under bob, so a score
            // kept without a session is reported once a log-in succeeds.
            Play.invoke(emu.field(emu.midlet(), "gameScene"), "submitScore", 0, new int[] {4321}, null);
            logIn(emu, "bob", "secret");
            // After log-in the boards are fetched, and the list shows three rows with Top players
            // second.
            Play.await(emu, () -> Play.rows(emu).length == 3 && "Top players".equals(Play.rows(emu)[1]), "boards fetched");
            Play.choose(emu, "Career");
            Play.await(emu, () -> text(emu) != null && text(emu).startsWith("1. bob: 4321"), "reported score on the board");
            emu.command("Back");
            // The first Back leaves the board text and the second leaves the board list, returning
            // to the four-row menu that includes the log-out row.
            emu.command("Back");
            Play.await(emu, () -> Play.rows(emu).length == 4, "logged in menu");
            Play.choose(emu, "Log out (bob)");
            emu.command("OK");
            Play.await(emu, () -> Play.rows(emu).length == 3, "logged out");
        } finally {
            // Stopping in finally frees the port even when an assertion fails; 0 means no wait for
            // open exchanges.
            server.stop(0);
        }
    }

    @Test
    public void aReplyToACancelledRequestIsDroppedWhileANewRequestRuns() throws Exception {
        // arrived[i] signals that log-in i has reached the server, release[i] lets it be answered,
        // and answered fires once log-in 0's reply has been written.
        CountDownLatch[] arrived = {new CountDownLatch(1), new CountDownLatch(1)};
        CountDownLatch[] release = {new CountDownLatch(1), new CountDownLatch(1)};
        CountDownLatch answered = new CountDownLatch(1);
        AtomicInteger logins = new AtomicInteger();
        LeaderboardServer service = new LeaderboardServer();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/services/hybrid/", exchange -> {
            // The first two log-ins are answered only when the test releases each of them.
            int n = exchange.getRequestURI().getPath().endsWith("login") ? logins.getAndIncrement() : 2;
            if (n < 2) {
                arrived[n].countDown();
                // The handler may only throw IOException, so an interrupt while held is wrapped in
                // one.
                try { release[n].await(); } catch (InterruptedException e) { throw new IOException(e); }
            }
            service.handle(exchange);
            // This counts down after handle returns, so the first reply has been sent by the time
            // the test goes on.
            if (n == 0) answered.countDown();
        });
        // A cached pool gives each request its own thread, so the held first log-in cannot block
        // the second; daemon threads keep a still-blocked handler from holding the JVM open.
        server.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task);
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
        try (Emu emu = Emu.launch(tmp.newFolder(), "Leaderboard-URL: http://127.0.0.1:" + server.getAddress().getPort() + "/")) {
            Play.toMenu(emu, false);
            Play.choose(emu, "High scores");
            Play.await(emu, () -> emu.mode() == 2, "leaderboard");
            createAccount(emu, "bob", "secret");
            logIn(emu, "bob", "secret");
            // Blocks until the first log-in, with the right password, is held at the server.
            arrived[0].await();
            // The busy screen offers Cancel only while the request runs.
            Play.await(emu, () -> Arrays.asList(emu.commands()).contains("Cancel"), "busy screen");
            emu.command("Cancel");
            // A second log-in with the wrong password becomes arrived[1] and is held too.
            logIn(emu, "bob", "wrong");
            arrived[1].await();
            // Lets the cancelled, successful log-in answer first while the newer request is still
            // pending.
            release[0].countDown();
            answered.await();
            String[] texts = (String[]) emu.get("LeaderboardSync", "texts");
            // waitFor returns false if texts[3] stays empty for the whole 2000 ms, which shows the
            // cancelled reply was not applied.
            assertFalse("cancelled log-in applied", emu.waitFor(() -> !"".equals(texts[3]), 2000));
            // Once the newer request is released, its wrong-password message must still reach the
            // screen.
            release[1].countDown();
            Play.await(emu, () -> text(emu) != null && text(emu).endsWith("Wrong name or password"), "new request's answer");
        } finally {
            server.stop(0);
        }
    }
}
