/**
 * Track — the rails of the level being played: points packed as x (high 32 bits) and y (low),
 * in world units, the rail angle at each point in degrees, and flags whose bits 16 to 23 mark a
 * checkpoint of type 1 to 4.
 */
final class Track {
    static long[] points = new long[2];
    static int count;
    static int[] flags = new int[2];
    static int[] angles = new int[2];

    static final int angleAt(int index) {
        return angles[index];
    }

    static final boolean isCheckpoint(int index) {
        return (flags[index] >> 16 & 255) != 0;
    }
}
