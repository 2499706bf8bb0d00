/*
 * Manages a fixed pool of 25 particle slots stored as parallel static arrays, where kind 0 marks a
 * free slot. The spawn methods claim a slot, either a free one or one whose kind has lower
 * priority, and may store a packed long in positions: x in the high 32 bits and y in the low 32,
 * used as a velocity. updateAll advances each live slot once per tick according to its kind and
 * frees it when its timer passes the kind's lifetime or it leaves the screen. renderAll turns the
 * fixed-point coordinates into pixels with (v - v/16) >> 12, subtracts the camera offset packed in
 * DCLoop.camera and draws sprites chosen through imageIds, which maps each kind to a sprite id.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * ParticleSystem — fixed pool of 25 short-lived sprite particles with
 * fixed-point positions.
 */
final class ParticleSystem {

    // =========================================================================
    // FIELDS
    // =========================================================================
    private static int[] imageIds = new int[14];

    /**
     * Kind of each slot, 0 meaning free; the other arrays are only meaningful for slots whose kind
     * is not 0.
     */
    private static final byte[] kinds     = new byte[25];
    private static final int[]  xs        = new int[25];
    private static final int[]  ys        = new int[25];
    private static final int[]  timers    = new int[25];
    private static final int[]  args      = new int[25];
    /**
     * Lifetime per kind in update ticks. The updateSlot kinds treat -1 as no limit; the generic
     * branch only checks lifetimes above 0.
     */
    private static final int[]  lifetimes = {0, 1000, 1000, 1000, 1000, 1000, 6, 30, 21, 20, 20, 200, -1, -1};
    /**
     * Priority per kind: a new particle may take a slot only from a kind with a lower value.
     */
    private static final byte[] maxSteps  = {0, 2,    2,    2,    2,    2,    1, 2,  4,  3,  2,  3,   2,  2  };
    /**
     * Horizontal move per tick for kinds in the generic branch; a value of 0 or less means the
     * particle is freed once it passes the left edge.
     */
    private static final byte[] speeds    = {0, -1,   -1,   0,    0,    0,    0, 0,  0,  0,  0,  0,   0,  4  };
    private static final long[] positions = new long[25];

    ParticleSystem(int[] imageIds) {
        ParticleSystem.imageIds = imageIds;
    }

    static final void setImageIds(int[] imageIds) {
        ParticleSystem.imageIds = imageIds;
    }

    // =========================================================================
    // SPAWNING
    // =========================================================================
    private static int spawn(byte kind, int x, int y, int arg) {
        // The first free slot always wins. While none has been found, the first slot of lower
        // priority is remembered as a fallback. Example: with the pool full, kind 8 (priority 4)
        // replaces the first kind 6 slot (priority 1). Returns -1 when nothing can be taken.
        int slot = -1;
        for (int i = 0; i < 25; i++) {
            if (kinds[i] == 0) {
                slot = i;
                break;
            }
            if (slot == -1 && maxSteps[kind] > maxSteps[kinds[i]]) {
                slot = i;
            }
        }
        if (slot > -1) {
            kinds[slot] = kind;
            xs[slot] = x;
            ys[slot] = y;
            timers[slot] = 0;
            args[slot] = arg;
            positions[slot] = 0;
        }
        return slot;
    }

    static final void spawnOffscreen(int yOffset) {
        spawn((byte) 5, yOffset + GameMIDlet.screenWidth, GameMIDlet.screenHeight, 0);
    }

    static final void spawnScatter(int x, int y, long pos) {
        int idx = spawn((byte) 6, x, y, 0);
        if (idx != -1) {
            int angle = MathUtil.randomUpTo(360);
            // The x velocity uses angle + 90 and the y velocity uses angle, both scaled by 4096,
            // each added to the matching half of pos.
            positions[idx] = (((long) (MathUtil.sinScaled(angle + 90, 4096) + (int)(pos >> 32 & 0xffffffffL))) << 32)
                    | ((long) (MathUtil.sinScaled(angle, 4096) + (int)(pos & 0xffffffffL)) & 0xffffffffL);
        }
    }

    static final void spawnAt(long initialPos, long position, int arg) {
        int idx = spawn((byte) 7, (int)(initialPos >> 32 & 0xffffffffL), (int)(initialPos & 0xffffffffL), arg);
        if (idx != -1) {
            positions[idx] = position;
        }
    }

    static final void spawnDelayed(long initialPos, long position, int arg, int delay) {
        int idx = spawn((byte) 8, (int)(initialPos >> 32 & 0xffffffffL), (int)(initialPos & 0xffffffffL), arg);
        if (idx != -1) {
            positions[idx] = position;
            // A negative timer delays the particle: updateSlot counts it up from -delay.
            timers[idx] = -delay;
        }
    }

    static final void spawnBurst(long position) {
        int idx = spawn((byte) 11,
                (int)(position >> 32 & 0xffffffffL), (int)(position & 0xffffffffL), 0);
        if (idx != -1) {
            // The velocity comes from a random value minus 2 for x and a random value for y, both
            // converted by Drawing.toFixed.
            positions[idx] = (((long) Drawing.toFixed(MathUtil.randomUpTo(5) - 2)) << 32)
                    | ((long) Drawing.toFixed(MathUtil.randomUpTo(2)) & 0xffffffffL);
        }
    }

    static final void spawnFlash(int x, int y) {
        spawn((byte) 9, x, y, 0);
    }

    // =========================================================================
    // PARTICLE UPDATE
    // =========================================================================
    private static void applyVelocity(int worldDx, int worldDy, int idx, int speed) {
        // The per-tick camera shift passed into updateAll is added together with the stored
        // velocity.
        xs[idx] += worldDx + (int)(positions[idx] >> 32 & 0xffffffffL);
        ys[idx] += worldDy + (int)(positions[idx] & 0xffffffffL);
    }

    private static void applyWobble(int dirX, int dirY, int idx, int scale) {
        // Adds dir << 12 plus a sixteenth of it. After the 15/16 scaling at render time, this
        // moves the particle by about dir pixels. The y step also lifts it by screenHeight / 20
        // pixels each tick.
        xs[idx] += (dirX << 12) + ((dirX << 12) >> 4);
        ys[idx] += (dirY << 12) + ((dirY << 12) >> 4) - (GameMIDlet.screenHeight / 20 << 12);
    }

    private static final void switchToFade(int idx) {
        // The threshold is 21 - 30 = -9. A particle spawned with delay 20 starts at -20, reaches
        // -8 after 12 ticks and then becomes kind 7 with its timer reset to 0.
        if (timers[idx] > lifetimes[8] - lifetimes[7]) {
            kinds[idx] = 7;
            timers[idx] = 0;
        }
    }

    private static final void updateSlot(int arg, int scale, int kind, int idx) {
        timers[idx]++;
        // The timer is increased before the check, so a kind 6 particle (lifetime 6) is freed on
        // its 7th tick.
        if (timers[idx] > lifetimes[kind] && lifetimes[kind] != -1) {
            kinds[idx] = 0;
        } else {
            switch (kind) {
                default:
                    break;
                case 6:
                    applyVelocity(arg, scale, idx, timers[idx]);
                    break;
                case 7:
                    applyWobble(arg, scale, idx, timers[idx]);
                    break;
                case 8:
                    switchToFade(idx);
            }
        }
    }

    static final void updateAll(int cameraOffsetX, int cameraOffsetY) {
        for (int idx = 0; idx < 25; idx++) {
            byte kind = kinds[idx];
            if (kind != 0) {
                // Kinds 6, 7 and 8 take the camera shift; kind 11 falls on its own; all other
                // kinds drift by their speed.
                if (kind == 7 || kind == 6 || kind == 8) {
                    updateSlot(cameraOffsetX, cameraOffsetY, kind, idx);
                } else if (kind == 11) {
                    updateFalling(idx);
                } else {
                    xs[idx] += speeds[kind];
                    timers[idx]++;
                    // Half of the sprite's width, from the high 16 bits of its size entry, so a
                    // particle is freed only once it is fully off screen.
                    int halfWidth = Drawing.spriteSizes[imageIds[kinds[idx]] << 1] >> 16;
                    if ((speeds[kind] > 0 && xs[idx] > GameMIDlet.screenWidth + halfWidth)
                            || (speeds[kind] <= 0 && xs[idx] < -halfWidth)
                            || (lifetimes[kind] > 0 && timers[idx] > lifetimes[kind])) {
                        kinds[idx] = 0;
                    }
                }
            }
        }
    }

    private static final void updateFalling(int idx) {
        long pos = positions[idx];
        int dx = (int)(pos >> 32 & 0xffffffffL);
        int dy = (int)(pos & 0xffffffffL);
        // Each tick, the x velocity drops by 1 and the y velocity by 128. Because y is subtracted
        // below, the particle rises while that value is positive and falls once it turns negative.
        long velocity = ((((long) (dx + -1)) << 32) | ((long) (dy - 128) & 0xffffffffL));
        positions[idx] = velocity;
        xs[idx] += (int)(velocity >> 32 & 0xffffffffL);
        ys[idx] -= (int)(velocity & 0xffffffffL);
        timers[idx]++;
        int y = ys[idx];
        // Freed once its screen y, after the camera offset, goes below the bottom of the screen.
        if (((y - (y >> 4)) >> 12) - (int)(DCLoop.camera & 0xffffffffL) > GameMIDlet.screenHeight) {
            kinds[idx] = 0;
        }
    }

    // =========================================================================
    // RENDER
    // =========================================================================
    static final void renderAll(Graphics g, int arg1, int arg2, int mode) {
        for (int i = 0; i < 25; i++) {
            if (kinds[i] != 0) {
                Image img = null;
                // Only mode 0 draws anything.
                if (mode == 0) {
                    switch (kinds[i]) {
                        case 5: {
                            img = Drawing.spriteImages[imageIds[5]];
                            int speed = 0;
                            if (args[i] != 0) {
                                // Kind 5 moves by 5/4 of the change in arg1 since the last frame,
                                // stored in args; the first frame has args at 0 and does not move.
                                speed = args[i] - arg1;
                            }
                            args[i] = arg1;
                            xs[i] += speed * 5 / 4;
                            ys[i] = MathUtil.min(GameMIDlet.screenHeight - arg2, GameMIDlet.screenHeight);
                            // Anchor 36 is Graphics.BOTTOM | LEFT.
                            g.drawImage(img, xs[i], ys[i], 36);
                            break;
                        }
                        case 6:
                            renderTimer(g, i);
                            break;
                        case 7:
                            renderPuff(g, i, false);
                            break;
                        case 8:
                            renderPuff(g, i, true);
                            break;
                        case 11:
                            renderEmber(g, i);
                    }
                }
            }
        }
    }

    private static final void renderTimer(Graphics g, int idx) {
        int x = (xs[idx] - (xs[idx] >> 4)) >> 12;
        int y = (ys[idx] - (ys[idx] >> 4)) >> 12;
        int frameCount = Drawing.spriteSizes[21] >> 16;
        // The frame index is the timer divided by lifetime / frameCount. For kind 6 (lifetime 6)
        // with 3 frames, each frame lasts 2 ticks, so timer 4 gives frame 2.
        Drawing.drawSprite(g, imageIds[6], x - (int)(DCLoop.camera >> 32 & 0xffffffffL),
                y - (int)(DCLoop.camera & 0xffffffffL),
                MathUtil.cycleFrame(timers[idx] / (lifetimes[kinds[idx]] / frameCount), frameCount - 1), 3);
    }

    private static final void renderEmber(Graphics g, int idx) {
        int x = (xs[idx] - (xs[idx] >> 4)) >> 12;
        int y = (ys[idx] - (ys[idx] >> 4)) >> 12;
        int camX = (int)(DCLoop.camera >> 32 & 0xffffffffL);
        int camY = (int)(DCLoop.camera & 0xffffffffL);
        // Anchor 33 is Graphics.BOTTOM | HCENTER.
        g.drawImage(Drawing.spriteImages[imageIds[11]], x - camX, y - camY, 33);
        Drawing.drawSprite(g, 1, x - camX, y - camY, 0, 3);
    }

    private static final void renderPuff(Graphics g, int idx, boolean pulse) {
        int x = (xs[idx] - (xs[idx] >> 4)) >> 12;
        int y = (ys[idx] - (ys[idx] >> 4)) >> 12;
        if (pulse) {
            // Kind 8 moves along a small looping path: x uses phase + 90 and y uses twice the
            // phase, both scaled by 3.
            int phase = timers[idx] * 9;
            x += MathUtil.sinScaled(phase + 90, 3);
            y += MathUtil.sinScaled(phase << 1, 3);
        }
        Drawing.drawSprite(g, imageIds[pulse ? 8 : 7], x - (int)(DCLoop.camera >> 32 & 0xffffffffL),
                y - (int)(DCLoop.camera & 0xffffffffL), args[idx], 33);
    }

    // =========================================================================
    // UTILITY
    // =========================================================================
    static final void clearAll() {
        // Only the kinds are cleared; spawn overwrites every other field of a slot when it reuses
        // it.
        for (int i = 0; i < 25; i++) {
            kinds[i] = 0;
        }
    }
}
