// Emu: test harness that runs the DCLoop MIDlet in MicroEmulator (headless, in-process) and drives it with phone keys and soft-key commands.
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.*;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.*;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import org.microemu.*;
import org.microemu.app.Config;
import org.microemu.app.Headless;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

public class Emu implements AutoCloseable {
    /** MicroEmulator's arrow key codes. */
    static final int UP = -1, DOWN = -2;
    static final File CLASSES = new File("target/classes").getAbsoluteFile();
    static final File JAD = new File("DCLoop.jad").getAbsoluteFile();

    private final MIDlet midlet;
    private final MIDletAccess access;
    private final EmulatorContext context;
    private final Set<Thread> threadsBefore;
    private boolean closed;

    private Emu(MIDlet midlet, Set<Thread> threadsBefore) {
        this.midlet = midlet;
        this.access = MIDletBridge.getMIDletAccess(midlet);
        this.context = (EmulatorContext) fieldOf(MIDletBridge.getMicroEmulator(), "emulatorContext");
        this.threadsBefore = threadsBefore;
    }

    /** Starts DCLoop as a fresh phone app: a new MIDlet class loader, record stores kept in rmsDir. */
    public static Emu launch(File rmsDir, String... extraJadLines) {
        try {
            rmsDir.mkdirs();
            File jad = File.createTempFile("DCLoop", ".jad");
            jad.deleteOnExit();
            List<String> lines = new ArrayList<>(Files.readAllLines(JAD.toPath(), StandardCharsets.UTF_8));
            lines.addAll(Arrays.asList(extraJadLines));
            Files.write(jad.toPath(), lines, StandardCharsets.UTF_8);
            // FileRecordStoreManager keeps stores in Config.getConfigPath()/suite-<name>; that path is
            // cached in Config.meHome (default ~/.microemulator/), so point it at rmsDir for this launch.
            Field home = Config.class.getDeclaredField("meHome");
            home.setAccessible(true);
            home.set(null, rmsDir.getAbsoluteFile());
            Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
            // Headless prepends "--rms memory"; the later "--rms file" wins. With "delegating" a new
            // MIDletClassLoader loads target/classes itself (child first) and only falls back to ours.
            Headless.main(new String[] {"--rms", "file", "--appclasspath", CLASSES.getPath(),
                    "--appclassloader", "delegating", "--resizableDevice", "240", "320",
                    "--propertiesjad", jad.getPath(), "DCLoop"});
            MIDlet m = MIDletBridge.getCurrentMIDlet();
            if (m == null || !m.getClass().getName().equals("DCLoop") || m.getClass().getClassLoader() == Emu.class.getClassLoader())
                throw new IllegalStateException("DCLoop did not start in its own class loader: " + m);
            Emu emu = new Emu(m, before);
            if (emu.waitFor(() -> emu.current() instanceof Canvas, 10000)) return emu;
            Displayable shown = emu.current();
            emu.close();
            throw new IllegalStateException("canvas not current, current = " + shown);
        } catch (IOException | ReflectiveOperationException e) { throw new RuntimeException(e); }
    }

    /** The MIDlet's display, as MIDletBridge.getMIDletAccess() gives it while this MIDlet is current. */
    DisplayAccess display() {
        MIDletAccess a = MIDletBridge.getMIDletAccess();
        DisplayAccess d = (a != null && a.midlet == midlet ? a : access).getDisplayAccess();
        if (d == null) throw new IllegalStateException("MIDlet has no display (closed?)");
        return d;
    }

    public Displayable current() { return display().getCurrent(); }

    /** Runs r on the event thread after everything queued so far (Display.callSerially) and waits. */
    public void onEventThread(Runnable r) {
        CountDownLatch done = new CountDownLatch(1);
        display().getDisplay().callSerially(() -> { try { r.run(); } finally { done.countDown(); } });
        try {
            if (!done.await(5, TimeUnit.SECONDS)) throw new IllegalStateException("event thread busy for 5 s");
        } catch (InterruptedException e) { throw new RuntimeException(e); }
    }

    public void press(int keyCode) { display().keyPressed(keyCode); settle(); }
    public void release(int keyCode) { display().keyReleased(keyCode); settle(); }
    public void key(int keyCode) {
        press(keyCode);
        if (MIDletBridge.getMIDletContext(midlet) != null) release(keyCode);   // unless the press ended the MIDlet
    }

    private void settle() { onEventThread(() -> { }); sleep(60); }   // the loop sees input on its next frame

    /** Labels of the soft-key commands on the current Displayable (the game's canvas or a screen it shows). */
    public String[] commands() { return softKeys().keySet().toArray(new String[0]); }

    /** Fires the command with this label as its soft key would. */
    public void command(String label) {
        Runnable fire = softKeys().get(label);
        if (fire == null)
            throw new AssertionError("no command \"" + label + "\" on " + current() + "; available: " + String.join(", ", commands()));
        fire.run();
    }

    private Map<String, Runnable> softKeys() {
        Map<String, Runnable> keys = new LinkedHashMap<>();
        Displayable d = current();
        if (d == null) return keys;
        // MIDP commands (TextBox, Form, a canvas using addCommand): the emulator's soft key calls commandAction.
        DisplayAccess da = display();
        for (Object o : (Vector<?>) invoke(d, Displayable.class, "getCommands")) {
            Command c = (Command) o;
            keys.put(c.getLabel(), () -> { onEventThread(() -> da.commandAction(c, d)); settle(); });
        }
        // A full-screen canvas that keeps its soft-key commands in fields named left/right: press the
        // soft key itself, SOFT1 = -6 (left) or SOFT2 = -7 (right), the codes MicroEmulator sends.
        if (d instanceof Canvas)
            for (Field f : d.getClass().getDeclaredFields()) {
                String name = f.getName().toLowerCase();
                int key = name.contains("left") ? -6 : name.contains("right") ? -7 : 0;
                Command c = f.getType() == Command.class && key != 0 ? (Command) fieldOf(d, f.getName()) : null;
                if (c != null) keys.put(c.getLabel(), () -> key(key));
            }
        return keys;
    }

    public Object midlet() { return midlet; }

    public Class<?> gameClass(String className) {   // as this launch loaded it
        try { return Class.forName(className, true, midlet.getClass().getClassLoader()); }
        catch (ClassNotFoundException e) { throw new RuntimeException(e); }
    }

    /** Static field, or static no-arg method when member ends with "()", of a game class. */
    public Object get(String className, String member) {
        Class<?> c = gameClass(className);
        if (member.endsWith("()")) return invoke(null, c, member.substring(0, member.length() - 2));
        try {
            Field f = c.getDeclaredField(member);
            f.setAccessible(true);
            return f.get(null);
        } catch (ReflectiveOperationException e) { throw new RuntimeException(className + "." + member, e); }
    }

    /** Instance field of target, searched up the class hierarchy. */
    public Object field(Object target, String name) { return fieldOf(target, name); }

    static Object fieldOf(Object target, String name) {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass())
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target);
            } catch (NoSuchFieldException e) { // look in the superclass
            } catch (IllegalAccessException e) { throw new RuntimeException(e); }
        throw new IllegalArgumentException("no field " + name + " in " + target.getClass());
    }

    /** Static method of a game class, matched by name and argument count (int/String args). */
    public Object call(String className, String method, Object... args) {
        return invoke(null, gameClass(className), method, args);
    }

    private static Object invoke(Object target, Class<?> c, String name, Object... args) {
        for (Method m : c.getDeclaredMethods())
            if (m.getName().equals(name) && m.getParameterCount() == args.length)
                try {
                    m.setAccessible(true);
                    // A method handle, not Method.invoke: after 15 calls Method.invoke defines an accessor
                    // class whose jdk.internal.reflect superclass MicroEmulator's MIDletClassLoader can't load.
                    MethodHandle h = MethodHandles.lookup().unreflect(m);
                    return (target == null ? h : h.bindTo(target)).invokeWithArguments(args);
                } catch (Throwable e) { throw new RuntimeException(c.getName() + "." + name, e); }
        throw new IllegalArgumentException("no method " + name + " with " + args.length + " args in " + c);
    }

    public int scene() { return (Integer) get("AppConfig", "getScene()"); }
    public int mode() { return (Integer) get("AppConfig", "getMode()"); }

    public boolean waitFor(BooleanSupplier cond, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        for (; !cond.getAsBoolean(); sleep(20)) if (System.currentTimeMillis() > end) return false;
        return true;
    }

    /** Copy of the emulator's display image, taken on the event thread so no paint is half done. */
    public BufferedImage screen() {
        BufferedImage[] copy = new BufferedImage[1];
        onEventThread(() -> {
            J2SEMutableImage img = (J2SEMutableImage) context.getDisplayComponent().getDisplayImage();
            if (img == null) return;   // nothing painted yet
            copy[0] = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
            copy[0].getGraphics().drawImage(img.getImage(), 0, 0, null);
        });
        return copy[0];
    }

    /** Destroys the MIDlet as the phone does (destroyApp(true), display and context cleanup) and waits for its threads. */
    @Override
    public void close() {
        if (closed) return;
        closed = true;
        // A MIDlet that ended itself (Exit) is gone already, and MicroEmulator shows its launcher.
        boolean endedItself = MIDletBridge.getMIDletContext(midlet) == null;
        Thread t = new Thread(() -> {
            try { access.destroyApp(true); } catch (MIDletStateChangeException e) { throw new RuntimeException(e); }
        }, "Emu-close");
        t.start();
        if (!waitFor(() -> !t.isAlive(), 10000)) throw new IllegalStateException("destroyApp did not return within 10 s");
        // What Common.dispose() does to the input method, and its key-release timer, a non-daemon
        // thread MicroEmulator never cancels.
        InputMethod im = context.getDeviceInputMethod();
        im.dispose();
        ((Timer) fieldOf(im, "keyReleasedDelayTimer")).cancel();
        if (endedItself) return;
        List<Thread> left = new ArrayList<>();
        boolean ended = waitFor(() -> {
            left.clear();
            for (Thread th : Thread.getAllStackTraces().keySet())
                if (!threadsBefore.contains(th) && th.isAlive() && !th.isDaemon() && th != Thread.currentThread()) left.add(th);
            return left.isEmpty();
        }, 10000);
        if (!ended) throw new IllegalStateException("MIDlet threads still running: " + left + " " + Arrays.toString(left.get(0).getStackTrace()));
    }

    static void sleep(long ms) { try { Thread.sleep(ms); } catch (InterruptedException e) { throw new RuntimeException(e); } }
}
