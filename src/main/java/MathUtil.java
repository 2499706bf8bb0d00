import java.util.Random;

/**
 * MathUtil — integer math for the game, and the ride: the train on the track of the level.
 */
final class MathUtil {
    /** sin of 0 to 90 degrees, times 1 << 14. */
    private static final int[] sines = new int[91];
    private static final Random random = new Random();

    static int gameState;
    static int frameCount;
    /** Velocity of the first car, x high and y low. */
    static long[] trail = new long[1];
    static long[] trailPoints = new long[8];
    static int[] trailAngles = new int[8];
    static int trailCount;
    static int markerMask;

    private final DCLoop loop;
    boolean flagA;
    boolean mode;
    boolean firePressed;

    static {
        for (int i = 0; i <= 90; i++) sines[i] = (int) (Math.sin(Math.toRadians(i)) * 16384 + 0.5);
    }

    MathUtil(DCLoop loop) {
        this.loop = loop;
    }

    /** scale times the sine of angle degrees, rounded toward zero. */
    static final int sinScaled(int angle, int scale) {
        angle %= 360;
        if (angle < 0) angle += 360;
        int s = angle <= 90 ? sines[angle] : angle <= 180 ? sines[180 - angle] : angle <= 270 ? -sines[angle - 180] : -sines[360 - angle];
        return (int) ((long) s * scale / 16384);
    }

    static final int min(int a, int b) {
        return a < b ? a : b;
    }

    static final int limit(int a, int b) {
        return a > b ? a : b;
    }

    static final int sqrt(int value) {
        int root = 0;
        for (int bit = 1 << 30; bit != 0; bit >>>= 2) {
            if (value >= root + bit) {
                value -= root + bit;
                root = (root >> 1) + bit;
            } else {
                root >>= 1;
            }
        }
        return root;
    }

    /** 0 to bound - 1. */
    static final int randomUpTo(int bound) {
        return (random.nextInt() & 0x7fffffff) % bound;
    }

    /** frame wrapped into 0 to last. */
    static final int cycleFrame(int frame, int last) {
        return frame % (last + 1);
    }

    final void advanceFrame() {
    }

    final void resetFrame() {
    }

    final boolean updateFrame(int dt, int elapsed) {
        return false;
    }

    final void refreshScreen() {
    }
}
