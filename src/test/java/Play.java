// Play: what a player does in DCLoop (through the menus, a ride held on accelerate), and state
// access for the tests.
import static org.junit.Assert.assertTrue;

import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

final class Play {
    static int state(Emu emu) {
        return (Integer) emu.field(emu.midlet(), "state");
    }

    static void await(Emu emu, BooleanSupplier cond, String what) {
        assertTrue(what + " (mode " + emu.mode() + ", scene " + emu.scene() + ")", emu.waitFor(cond, 20000));
    }

    /** Start-up to the main menu: English on a first start, music as asked, splash skipped. */
    static void toMenu(Emu emu, boolean music) {
        await(emu, () -> emu.commands().length == state(emu), "language list or sound prompt");
        if (state(emu) == 1) emu.key('5');
        await(emu, () -> state(emu) == 2 && emu.commands().length == 2, "sound prompt");
        emu.command(music ? "Yes" : "No");
        await(emu, () -> state(emu) == 3, "splash");
        for (int i = 0; i < 10 && state(emu) == 3; i++) emu.key('5');
        await(emu, () -> emu.mode() == 0 && emu.scene() == 5, "main menu");
    }

    static String[] rows(Emu emu) {
        String[] labels = (String[]) emu.get("Hud", "labels");
        return Arrays.copyOf(labels, (Integer) emu.get("Hud", "count"));
    }

    /** Moves to the list row with this label and picks it with 5. */
    static void choose(Emu emu, String label) {
        emu.waitFor(() -> Arrays.asList(rows(emu)).contains(label), 5000);
        int row = Arrays.asList(rows(emu)).indexOf(label);
        assertTrue(label + " in " + Arrays.toString(rows(emu)), row >= 0);
        while ((Integer) emu.get("AppConfig", "selectedIndex") > row) emu.key(Emu.UP);
        while ((Integer) emu.get("AppConfig", "selectedIndex") < row) emu.key(Emu.DOWN);
        emu.key('5');
    }

    static Object loop(Emu emu) {
        return emu.midlet();
    }

    /**
     * Rides until the ride screen (30) is left, holding accelerate and closing each hint and
     * message with 5; a checkpoint is met with fire. Accelerate is pressed whenever it is not
     * held, so also again when a press in the frame that brings the ride in went to the menu scene.
     */
    static void ride(Emu emu) {
        await(emu, () -> emu.scene() == 30, "ride");
        Object train = emu.field(emu.midlet(), "gameState");
        while (emu.scene() == 30) {
            if ((Boolean) emu.get("DCLoop", "messageShown") || (Boolean) emu.get("DCLoop", "dialogOpen")) {
                emu.release('2');
                emu.key('5');
            } else if (!(Boolean) emu.field(train, "accelerateHeld")) {
                emu.press('2');
            }
            Emu.sleep(40);
        }
        emu.release('2');
    }

    /** Chooses Exit on the main menu and waits until the MIDlet's loop has ended. */
    static void exit(Emu emu) {
        choose(emu, "Exit");
        Thread game = (Thread) emu.field(emu.midlet(), "gameThread");
        await(emu, () -> !game.isAlive(), "the MIDlet ends");
    }

    /**
     * Continues a career saved at the last stage of the first world with this world total, and
     * rides that stage to the world summary (33).
     */
    static void rideLastStageOfTheWorld(Emu emu, int worldTotal) {
        set(emu.midlet(), "stageProgress", 4);
        set(emu.gameClass("DCLoop"), "bestScore", worldTotal);
        emu.call("AppConfig", "setInt", 11, 0);
        choose(emu, "Career");
        choose(emu, "Continue career");
        await(emu, () -> emu.scene() == 18, "continue dialog");
        emu.command("OK");
        ride(emu);
        await(emu, () -> emu.scene() == 33, "world summary");
    }

    static void set(Object target, String name, Object value) {
        try {
            Field f = null;
            for (Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass(); f == null; c = c.getSuperclass())
                try { f = c.getDeclaredField(name); } catch (NoSuchFieldException e) { }
            f.setAccessible(true);
            f.set(target instanceof Class ? null : target, value);
        } catch (IllegalAccessException e) { throw new RuntimeException(e); }
    }

    /** Instance method by name and argument count, through a method handle (see Emu.call). */
    static Object invoke(Object target, String name, Object... args) {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass())
            for (Method m : c.getDeclaredMethods())
                if (m.getName().equals(name) && m.getParameterCount() == args.length)
                    try {
                        m.setAccessible(true);
                        return MethodHandles.lookup().unreflect(m).bindTo(target).invokeWithArguments(args);
                    } catch (Throwable e) { throw new RuntimeException(name, e); }
        throw new IllegalArgumentException(name);
    }
}
