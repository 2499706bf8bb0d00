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
    static long[] trailPoints = new long[4];
    static int[] trailAngles = new int[4];
    static int trailCount;
    static int markerMask;

    /** Track steps are STEP / 256 pixels long; positions and speeds are pixels times 256. */
    private static final int STEP = 12 * 256, START = 20 * STEP, CARS = 3, CAR_GAP = 22 * 256;
    private static final int GRAVITY = 400 * 256, MOTOR = 170 * 256, MOTOR_SPEED = 280 * 256, BRAKE = 450 * 256;
    private static final int LOOP_SPEED = 150 * 256, CREST_SPEED = 520 * 256;
    /** Track pieces as {steps, degrees per step, ...}: flat, hill, big hill, drop, climb, loop. */
    private static final int[][] shapes = {{8, 0}, {5, 5, 3, 0, 10, -5, 3, 0, 5, 5}, {6, 6, 4, 0, 12, -6, 4, 0, 6, 6},
        {6, -7, 5, 0, 6, 7}, {5, 6, 6, 0, 5, -6}, {30, 12}};
    private static final int[] station = {20, 0}, runOut = {40, 0};
    /** The pieces of the 15 levels, five to a world; a piece plus 10 times a type is a checkpoint. */
    private static final int[][] levels = {{0, 0, 1, 0, 10, 1, 0, 0}, {0, 4, 3, 0, 11, 0, 1, 20, 0},
        {0, 2, 0, 14, 3, 0, 2, 10, 0, 1, 0}, {0, 1, 4, 3, 20, 2, 0, 31, 0, 1, 10, 0},
        {0, 2, 4, 2, 3, 30, 1, 4, 3, 21, 0, 2, 40, 0}, {0, 4, 3, 5, 0, 10, 1, 0, 20, 0},
        {0, 1, 4, 3, 5, 0, 2, 30, 4, 3, 5, 10, 0}, {0, 4, 4, 3, 3, 5, 0, 21, 4, 3, 5, 0, 40, 0},
        {0, 2, 4, 3, 5, 10, 4, 4, 3, 3, 5, 20, 0, 31, 0}, {0, 4, 3, 5, 5, 0, 2, 40, 4, 3, 5, 0, 11, 2, 30, 0},
        {0, 4, 4, 4, 3, 3, 3, 5, 0, 20, 2, 10, 4, 3, 5, 0}, {0, 2, 4, 4, 3, 3, 5, 5, 0, 31, 4, 3, 5, 40, 2, 0},
        {0, 4, 4, 3, 3, 5, 0, 21, 2, 2, 4, 4, 4, 3, 3, 3, 5, 30, 0}, {0, 4, 4, 4, 3, 3, 3, 5, 5, 10, 4, 3, 5, 20, 2, 40, 0},
        {0, 4, 4, 4, 4, 3, 3, 3, 3, 5, 5, 5, 30, 2, 21, 4, 3, 5, 10, 40, 0}};

    private final DCLoop loop;
    /** Train position along the track, the farthest point scored, and speed along the rail. */
    private int position, farthest, velocity;
    /** Ride time in ms, the time the current state began, the last fire press, the last elapsed. */
    private int clock, stateClock, fireClock, lastElapsed;
    private boolean running, finished;
    boolean accelerateHeld;
    boolean brakeHeld;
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

    static final int max(int a, int b) {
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

    /**
     * Sets up the ride of DCLoop.currentLevel: lays its track and puts the train at the station,
     * with the reveal to come (16 when a round is played again).
     */
    final void advanceFrame() {
        buildTrack(levels[DCLoop.currentLevel % levels.length]);
        position = START;
        farthest = START;
        velocity = 0;
        clock = 0;
        lastElapsed = -1;
        fireClock = -1000;
        finished = false;
        running = true;
        gameState = DCLoop.bonusPoints > 0 ? 16 : 0;
        trailCount = CARS + 1;
        markerMask = (1 << CARS * 2) - 1;
        loop.roundBonus = 0;
        loop.showHud = false;
        loop.showCheckpoints = false;
        loop.rideCleared = false;
        loop.seed = 0xFFFFFFFF00000000L;
        placeTrain();
    }

    /** Stops the ride and lets go of the keys. */
    final void resetFrame() {
        running = false;
        gameState = 0;
        accelerateHeld = false;
        brakeHeld = false;
        firePressed = false;
    }

    /**
     * One frame of the ride; true once, when the cover after the results has closed, which ends
     * the level. The ride's time follows elapsed, the time since the scene began (it starts again
     * after a pause), in steps of at most 100 ms.
     */
    final boolean updateFrame(int frameTime, int elapsed) {
        if (!running) return false;
        int dt = lastElapsed == -1 ? 0 : elapsed < lastElapsed ? elapsed : elapsed - lastElapsed;
        lastElapsed = elapsed;
        dt = min(dt, 100);
        clock += dt;
        frameCount++;
        if (firePressed) {
            fireClock = clock;
            firePressed = false;
        }
        switch (gameState) {
            case 0: case 16:
                if (loop.showLevelDialog > 30) next(19);
                break;
            case 19: case 20:
                if (clock - stateClock >= 800) next(gameState + 1);
                break;
            case 21:
                if (clock - stateClock >= 800) {
                    loop.showHud = true;
                    loop.showCheckpoints = true;
                    int bit = 1 << 16 + DCLoop.currentLevel;
                    if ((DCLoop.unlockedMask & bit) == 0) {
                        DCLoop.unlockedMask |= bit;
                        loop.showLevelDialog = 0;
                        next(7);
                    } else {
                        next(1);
                    }
                }
                break;
            case 7:
                if (loop.showLevelDialog >= 8) {
                    next(8);
                    loop.openDialog(DCLoop.currentLevel);
                }
                break;
            case 8:
                loop.animTick = 0;
                next(9);
                break;
            case 9:
                if (loop.animTick >= 3) next(1);
                break;
            case 1:
                ride(dt);
                break;
            case 10:
                ride(dt);
                if (clock - stateClock >= 2000) {
                    loop.animTick = 0;
                    if (loop.mode == 3) next(18);
                    else cover();
                }
                break;
            case 18:
                ride(dt);
                if (loop.animTick >= 3) next(17);
                break;
            case 17:
                ride(dt);
                if (clock - stateClock >= 2500) cover();
                break;
            case 14: case 15:
                if (loop.animTick >= 28) {
                    running = false;
                    return true;
                }
                break;
        }
        return false;
    }

    /** Closes the ride with the cover; a finished career stage moves the career on to the next. */
    private void cover() {
        loop.animTick = 0;
        if (finished && loop.mode == 3 && DCLoop.currentLevel % 5 != 4) loop.stageProgress++;
        next(finished ? 14 : 15);
    }

    private void next(int state) {
        gameState = state;
        stateClock = clock;
    }

    /** Pauses a running ride: the pause menu (screen 9) comes up, and its first row returns. */
    final void refreshScreen() {
        if (running && AppConfig.getScene() == 30) {
            loop.menuScene.setNext(9);
            loop.menuScene.apply();
        }
    }

    /**
     * Moves the train: gravity along the rail, the motor while accelerate is held, the brake while
     * brake is held, and a little friction. Distance scores a point per pixel, checkpoints
     * are judged as the first car passes them, and the ride fails when the train is too slow on
     * top of a loop or too fast over a crest. After the ride the train brakes to a stop.
     */
    private void ride(int dt) {
        int index = position / STEP;
        int angle = Track.angles[index];
        int acceleration = -sinScaled(angle, GRAVITY);
        boolean braking = brakeHeld || gameState != 1;
        if (accelerateHeld && gameState == 1 && velocity < MOTOR_SPEED) acceleration += MOTOR;
        velocity += acceleration * dt / 1000;
        if (braking) velocity -= velocity > 0 ? min(velocity, BRAKE * dt / 1000) : max(velocity, -BRAKE * dt / 1000);
        velocity -= velocity * dt / 5000;
        position += velocity * dt / 1000;
        if (position < START - 6 * STEP) {
            position = START - 6 * STEP;
            velocity = 0;
        }
        if (position > (Track.count - 2) * STEP) {
            position = (Track.count - 2) * STEP;
            velocity = 0;
        }
        if (gameState == 1) {
            if (position > farthest) {
                loop.points += (position - farthest) >> 8;
                farthest += (position - farthest) >> 8 << 8;
            }
            for (int i = index + 1; i <= position / STEP; i++) {
                if (Track.isCheckpoint(i)) judge(Track.flags[i] >> 16 & 255);
            }
            int type = Drawing.checkpointId;
            if (type > 0 && type <= 4) loop.handlePointer(67 + type, type);
            int turn = (Track.angles[index + 1] - angle + 540) % 360 - 180;
            if (angle > 100 && angle < 260 && velocity < LOOP_SPEED) {
                end(false, 72);
            } else if (turn < 0 && velocity > CREST_SPEED) {
                end(false, 73);
            } else if (position / STEP >= Track.count - 38) {
                end(true, 0);
            }
        }
        if (gameState == 1 && accelerateHeld && frameCount % 4 == 0) {
            ParticleSystem.spawnAt(trailPoints[CARS], 0L, randomUpTo(3));
        }
        if (braking && velocity > 64 * 256 && frameCount % 3 == 0) {
            ParticleSystem.spawnScatter((int) (trailPoints[1] >> 32), (int) trailPoints[1], 0L);
        }
        placeTrain();
    }

    /** A checkpoint passed: type 1 wants fire just before, 2 accelerate, 3 brake, 4 no key held. */
    private void judge(int type) {
        boolean right = type == 1 ? clock - fireClock < 700 : type == 2 ? accelerateHeld && !brakeHeld : type == 3 ? brakeHeld : !accelerateHeld && !brakeHeld;
        int bonus = right ? 200 : -100;
        loop.roundBonus += bonus;
        loop.points = max(0, loop.points + bonus);
        if (right) {
            for (int i = 0; i < 4; i++) ParticleSystem.spawnDelayed(trailPoints[0], 0L, i % 3, i * 3);
        }
    }

    /**
     * Ends the ride, finished or failed (with message text id), and keeps the career and round
     * records: a finished career stage adds to the world total; a failed one costs a life, and
     * with none left the world starts again.
     */
    private void end(boolean done, int text) {
        finished = done;
        loop.setLevelActive(done);
        loop.rideCleared = done;
        if (!done) {
            velocity = 0;
            for (int i = 0; i < CARS; i++) ParticleSystem.spawnBurst(trailPoints[i]);
            markerMask = 0;
            loop.handlePointer(text, 0);
        }
        if (loop.mode == 3) {
            if (done) {
                DCLoop.bestScore += loop.points;
            } else if (--loop.lives < 0) {
                loop.stageProgress = DCLoop.currentLevel / 5 * 5;
                DCLoop.bestScore = 0;
                loop.lives = 2;
            }
        } else if (loop.mode == 8) {
            DCLoop.levelStats[DCLoop.bonusPoints] = loop.points;
        }
        next(10);
    }

    /** Cars, riders, speed and camera from the train's position on the track. */
    private void placeTrain() {
        for (int car = 0; car <= CARS; car++) {
            int at = max(0, position - car * CAR_GAP);
            int index = at / STEP, part = at % STEP;
            long a = Track.points[index], b = Track.points[index + 1];
            int x = (int) (a >> 32), y = (int) a;
            x += (int) (((long) ((int) (b >> 32) - x)) * part / STEP);
            y += (int) (((long) ((int) b - y)) * part / STEP);
            trailPoints[car] = ((long) x << 32) | (y & 0xFFFFFFFFL);
            trailAngles[car] = Track.angles[index];
        }
        int angle = trailAngles[0];
        int speed = velocity / 4;
        trail[0] = ((long) sinScaled(angle + 90, speed) << 32) | (-sinScaled(angle, speed) & 0xFFFFFFFFL);
        int x = (int) (trailPoints[0] >> 32), y = (int) trailPoints[0];
        DCLoop.camera = ((long) ((x - (x >> 4) >> 12) - GameMIDlet.screenWidth / 3) << 32)
                | (((y - (y >> 4) >> 12) - GameMIDlet.screenHeight * 3 / 5) & 0xFFFFFFFFL);
    }

    /**
     * Lays the track from a level's pieces: each piece is a run of steps of STEP / 256 pixels
     * turning by a number of degrees per step, and a piece code plus 10 times a checkpoint type
     * puts that checkpoint on the piece's first point. A station comes first and a run-out last.
     */
    private static void buildTrack(int[] pieces) {
        int total = 60;
        for (int i = 0; i < pieces.length; i++) {
            int[] piece = shapes[pieces[i] % 10];
            for (int j = 0; j < piece.length; j += 2) total += piece[j];
        }
        Track.points = new long[total + 2];
        Track.angles = new int[total + 2];
        Track.flags = new int[total + 2];
        int x = 0, y = (GameMIDlet.screenHeight - 60) << 8, angle = 0, n = 0;
        for (int i = -1; i <= pieces.length; i++) {
            int[] piece = i == -1 ? station : i == pieces.length ? runOut : shapes[pieces[i] % 10];
            if (i >= 0 && i < pieces.length) Track.flags[n] = pieces[i] / 10 << 16;
            for (int j = 0; j < piece.length; j += 2) {
                for (int k = 0; k < piece[j]; k++) {
                    int px = x >> 8, py = y >> 8;
                    Track.points[n] = ((long) ((px << 12) + (px << 12) / 15) << 32) | (((py << 12) + (py << 12) / 15) & 0xFFFFFFFFL);
                    Track.angles[n++] = angle;
                    x += sinScaled(angle + 90, STEP);
                    y -= sinScaled(angle, STEP);
                    angle = (angle + piece[j + 1] + 360) % 360;
                }
            }
        }
        Track.points[n] = Track.points[n + 1] = Track.points[n - 1] + ((long) (STEP * 17) << 32);
        Track.angles[n] = Track.angles[n + 1] = angle;
        Track.count = n;
    }
}
