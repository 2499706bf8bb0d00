// Job 6, the ride: played through the game, then its rules (gravity, motor, brake, loops, crests,
// checkpoints, career bookkeeping, the end) on the ride object the game creates.
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Plays one practice ride through the game, then drives the game's ride object directly for the
 * remaining rules. riding() sets level 5 and steps updateFrame in 50 ms frames until gameState is
 * 1, which marks riding. runFrom then places the train at a track point with a speed and steps on
 * from the last time used. The time field carries the game clock across calls, so every step
 * continues where the previous one stopped. State 10 marks a failed ride, and the shown text names
 * the reason.
 */
public class RideTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    int gameState(Emu emu) {
        return (Integer) emu.get("MathUtil", "gameState");
    }

    /**
     * The ride object is the MIDlet's gameState field; its position is in 1/256 units, as runFrom
     * sets it.
     */
    int at(Emu emu) {
        return (Integer) emu.field(emu.field(emu.midlet(), "gameState"), "position");
    }

    @Test
    public void countdownHintRideWithAccelerateAndBrakeThenTheResults() throws Exception {
        try (Emu emu = Emu.launch(tmp.newFolder())) {
            Play.toMenu(emu, false);
            Play.choose(emu, "Practice");
            Play.choose(emu, "Choose a level");
            Play.await(emu, () -> emu.scene() == 20, "level select");
            emu.command("OK");
            Set<Integer> seen = new HashSet<>();
            // seen.add(...) && false is always false, so each poll only records the current state,
            // and the wait ends when the hint dialog opens.
            Play.await(emu, () -> seen.add(gameState(emu)) && false || (Boolean) emu.get("DCLoop", "dialogOpen"), "hint");
            assertTrue("countdown 3-2-1 " + seen, seen.contains(19) && seen.contains(20) && seen.contains(21));
            int before = at(emu);
            Emu.sleep(300);
            // The train must not move while the hint is shown.
            assertEquals("frozen under the hint", before, at(emu));
            emu.key('5');
            Play.await(emu, () -> (Boolean) emu.get("DCLoop", "messageShown"), "checkpoint message");
            Emu.sleep(300);
            assertEquals("frozen under the message", before, at(emu));
            emu.key('5');
            Play.await(emu, () -> gameState(emu) == 1 && !(Boolean) emu.get("DCLoop", "messageShown"), "riding");
            // 2 accelerates and 9 brakes; 8 must set neither flag.
            emu.press('2');
            Emu.sleep(800);
            assertTrue("accelerates", at(emu) > before);
            int fast = speed(emu);
            emu.release('2');
            emu.press('9');
            Emu.sleep(400);
            assertTrue("brakes", speed(emu) < fast);
            emu.release('9');
            Object ride = emu.field(emu.midlet(), "gameState");
            emu.press('8');
            assertFalse("8 does nothing on the ride", (Boolean) emu.field(ride, "accelerateHeld") || (Boolean) emu.field(ride, "brakeHeld"));
            emu.release('8');
            StringBuffer longText = new StringBuffer();
            // Forty lines are too many for one screen, so the message can scroll; each break is a
            // backslash and n, as in PartsTest.
            for (int i = 0; i < 40; i++) longText.append("Line ").append(i).append("\\n");
            Play.invoke(emu.midlet(), "showMessage", longText.toString(), 0);
            Play.await(emu, () -> (Boolean) emu.get("DCLoop", "messageShown"), "long message");
            emu.key(Emu.DOWN);
            // DOWN raises the Hud's first shown line to 1, and UP returns it to 0.
            assertEquals("DOWN scrolls the message", 1, emu.get("Hud", "top"));
            emu.key(Emu.UP);
            assertEquals("UP scrolls it back", 0, emu.get("Hud", "top"));
            emu.key('5');
            Play.ride(emu);
            Play.await(emu, () -> emu.scene() == 31, "continue prompt");
            int points = (Integer) emu.field(emu.midlet(), "points");
            assertTrue(points > 500);
            // The continue prompt shows text 64 filled with the points.
            assertEquals(emu.call("Resources", "getFormatted", 64, new String[] {"" + points}), emu.get("Hud", "text"));
            emu.command("No");
            Play.await(emu, () -> emu.scene() == 5, "main menu");
        }
    }

    int speed(Emu emu) {
        return (Integer) emu.field(emu.field(emu.midlet(), "gameState"), "velocity");
    }

    /** Sets up level 5 (hills, drops and loops) on the game's ride object and runs it to riding. */
    Object riding(Emu emu) {
        Object ride = emu.field(emu.midlet(), "gameState");
        Play.set(emu.gameClass("DCLoop"), "currentLevel", 5);
        // -1 has every bit set, so all levels count as unlocked.
        Play.set(emu.gameClass("DCLoop"), "unlockedMask", -1);
        Play.invoke(ride, "advanceFrame");
        Play.set(emu.midlet(), "showLevelDialog", 31);
        // Up to 3000 ms of game time in 50 ms frames, to get through the countdown and reach
        // riding (1).
        for (int t = 0; t < 3000 && gameState(emu) != 1; t += 50) step(ride, t);
        assertEquals(1, gameState(emu));
        return ride;
    }

    /**
     * The last game time passed to updateFrame, so later frames in runFrom carry on after it.
     */
    int time;

    boolean step(Object ride, int t) {
        time = t;
        // updateFrame returns true on the frame in which the level ends, as counted in the career
        // test.
        return (Boolean) Play.invoke(ride, "updateFrame", 50, t);
    }

    /** The first track point with this rail angle. */
    int first(Emu emu, int angle) {
        int[] angles = (int[]) emu.get("Track", "angles");
        int index = 0;
        while (angles[index] != angle) index++;
        return index;
    }

    /** Puts the train at a track point with a speed and lets it run for ms; the distance gone. */
    int runFrom(Emu emu, Object ride, int index, int speed, int ms) {
        // A track point is 12 units of 256 steps each, so point 14 is position 43008 and a speed
        // of 300 is 76800.
        Play.set(ride, "position", index * 12 * 256);
        Play.set(ride, "velocity", speed * 256);
        // Steps the frames after the last time up to time + ms; with 500 ms that is ten 50 ms
        // frames.
        for (int t = time + 50, end = time + ms; t <= end; t += 50) step(ride, t);
        return (Integer) emu.field(ride, "position") - index * 12 * 256;
    }

    @Test
    public void gravityMotorAndBrakeMoveTheTrain() throws Exception {
        try (Emu emu = Emu.launch(tmp.newFolder())) {
            Play.toMenu(emu, false);
            Object ride = riding(emu);
            assertTrue("rolls down a drop", runFrom(emu, ride, first(emu, 318), 0, 500) > 0);
            assertTrue("rolls back on a climb", runFrom(emu, ride, first(emu, 30), 0, 500) < 0);
            int station = 14;
            assertEquals("stays on the flat", 0, runFrom(emu, ride, station, 0, 500));
            Play.set(ride, "accelerateHeld", true);
            runFrom(emu, ride, station, 0, 1000);
            int speed = (Integer) emu.field(ride, "velocity") / 256;
            // On the flat, one second of motor brings the train from 0 to between 140 and 175.
            assertTrue("the motor speeds it up: " + speed, speed > 140 && speed < 175);
            runFrom(emu, ride, station, 300, 300);
            // Starting at 300, the motor does not push it past 300.
            assertTrue("but not past its top speed", (Integer) emu.field(ride, "velocity") / 256 < 300);
            Play.set(ride, "accelerateHeld", false);
            Play.set(ride, "brakeHeld", true);
            runFrom(emu, ride, station, 250, 1000);
            // From 250, one second of brake brings it to 0.
            assertEquals("the brake stops it", 0, (Integer) emu.field(ride, "velocity") / 256);
        }
    }

    @Test
    public void tooSlowInALoopOrTooFastOverACrestFailsTheRide() throws Exception {
        try (Emu emu = Emu.launch(tmp.newFolder())) {
            Play.toMenu(emu, false);
            Object ride = riding(emu);
            // One frame at speed 100 from the first point at 180 degrees fails the ride with text
            // 72 and ends the level.
            runFrom(emu, ride, first(emu, 180), 100, 50);
            assertEquals(10, gameState(emu));
            assertFalse((Boolean) emu.field(emu.midlet(), "levelActive"));
            assertEquals(emu.call("Resources", "getString", 72), emu.get("Hud", "text"));
            // The failure left a message open; clearing it lets riding() reach state 1 again.
            Play.set(emu.gameClass("DCLoop"), "messageOpen", false);
            ride = riding(emu);
            runFrom(emu, ride, first(emu, 180), 300, 50);
            assertEquals("fast enough for the loop", 1, gameState(emu));
            int[] angles = (int[]) emu.get("Track", "angles");
            int crest = 1;
            while (!(angles[crest] > 0 && angles[crest] < 90 && angles[crest + 1] < angles[crest])) crest++;
            // At 600 the train goes over that crest too fast and the ride fails with text 73.
            runFrom(emu, ride, crest, 600, 50);
            assertEquals(10, gameState(emu));
            assertEquals(emu.call("Resources", "getString", 73), emu.get("Hud", "text"));
        }
    }

    @Test
    public void checkpointsRewardTheAskedKeyAndPenaliseOthers() throws Exception {
        try (Emu emu = Emu.launch(tmp.newFolder())) {
            Play.toMenu(emu, false);
            Object ride = riding(emu);
            Object loop = emu.midlet();
            Play.set(loop, "points", 1000);
            // A fire time equal to the ride clock counts as fire at checkpoint 1: +200.
            Play.set(ride, "fireClock", emu.field(ride, "clock"));
            Play.invoke(ride, "judge", 1);
            assertEquals(1200, emu.field(loop, "points"));
            // A fire time long past counts as no fire: -100.
            Play.set(ride, "fireClock", -10000);
            Play.invoke(ride, "judge", 1);
            assertEquals("no fire", 1100, emu.field(loop, "points"));
            Play.set(ride, "accelerateHeld", true);
            // Accelerate held gives +200 at checkpoint 2 and -100 at 4, and brake held gives +200
            // at 3. That makes 1400 points, and roundBonus gathers every result: 200 - 100 + 200 -
            // 100 + 200 = 400.
            Play.invoke(ride, "judge", 2);
            Play.invoke(ride, "judge", 4);
            Play.set(ride, "accelerateHeld", false);
            Play.set(ride, "brakeHeld", true);
            Play.invoke(ride, "judge", 3);
            assertEquals(1100 + 200 - 100 + 200, emu.field(loop, "points"));
            assertEquals(200 - 100 + 200 - 100 + 200, emu.field(loop, "roundBonus"));
        }
    }

    @Test
    public void careerStagesKeepTheWorldTotalAndLivesAndTheRideEndsOnce() throws Exception {
        try (Emu emu = Emu.launch(tmp.newFolder())) {
            Play.toMenu(emu, false);
            Object loop = emu.midlet();
            // Career mode 3 with a world total of 500 and one life left.
            Play.set(loop, "mode", 3);
            Play.set(emu.gameClass("DCLoop"), "bestScore", 500);
            Play.set(loop, "stageProgress", 5);
            Play.set(loop, "lives", 1);
            Object ride = riding(emu);
            Play.set(loop, "points", 700);
            // A finished stage adds its 700 points to the world total: 500 + 700 = 1200.
            Play.invoke(ride, "end", true, 0);
            assertEquals("stage added to the world total", 1200, emu.get("DCLoop", "bestScore"));
            int t = time, ends = 0;
            for (int i = 0; i < 200; i++, t += 50) {
                // Forcing animTick to 28 on each frame lets the end panels run through; over 200
                // frames updateFrame must report the end only once.
                Play.set(loop, "animTick", 28);
                if (step(ride, t)) ends++;
            }
            assertEquals("the level ends once", 1, ends);
            assertEquals("next stage after the panels", 6, emu.field(loop, "stageProgress"));
            ride = riding(emu);
            // A failed stage costs one life and leaves the world total unchanged.
            Play.invoke(ride, "end", false, 72);
            assertEquals(0, emu.field(loop, "lives"));
            assertEquals(1200, emu.get("DCLoop", "bestScore"));
            ride = riding(emu);
            // A failure with no lives left sends progress back to stage 5, clears the world total
            // and gives 2 lives again.
            Play.invoke(ride, "end", false, 72);
            assertEquals("no lives left: the world starts again", 5, emu.field(loop, "stageProgress"));
            assertEquals(0, emu.get("DCLoop", "bestScore"));
            assertEquals(2, emu.field(loop, "lives"));
        }
    }
}
