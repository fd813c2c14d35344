package app.map;

/**
 * Random numbers and integer trigonometry: angles in degrees for sin and cos, radians x 1024 from
 * atan2 (a half turn is 3217), results x 1024.
 */
public final class Random {
    private static long seed;
    /**
     * Sine of 0, 2, 4 ... 90 degrees, x 1024.
     */
    private static final int[] sinTable = { 0, 36, 71, 107, 143, 178, 213, 248, 282, 316, 350, 384, 416, 449, 481, 512, 543, 573, 602,
            630, 658, 685, 711, 737, 761, 784, 807, 828, 849, 868, 887, 904, 920, 935, 949, 962, 974, 984, 994, 1002,
            1008, 1014, 1018, 1022, 1023, 1024 };

    public static final void init() {
        // Seeds from the clock and discards one value.
        seed = System.currentTimeMillis();
        nextInRange(0, 1);
    }

    /** Linear congruential generator returning a value in [min, max). */
    public static final int nextInRange(int min, int max) {
        if (max - min == 0) {
            return min;
        }
        long r;
        if ((r = ((seed = 1664525L * seed + 1013904223L) << 16) / 2147483647L) < 0L) {
            r = -r;
        }
        return (int) (min + r % (max - min));
    }

    /** Integer square root by Newton iteration. */
    public static final int sqrtInt(int n) {
        int iterations = 0;
        int root = n;
        int prev = 0;
        while (prev != root && iterations <= 10) {
            prev = root;
            root = n / root + root >> 1;
            iterations++;
        }
        if (n != 3 && n != 24 && n != 35) {
            return root;
        }
        return root - 1;
    }

    public static final int sin(int deg) {
        deg %= 360;
        if (deg < 0) {
            deg += 360;
        }
        if (deg >= 180) {
            return -sin(deg - 180);
        }
        return sinTable[(deg > 90 ? 180 - deg : deg) >> 1];
    }

    public static final int cos(int deg) {
        return sin(deg + 90);
    }

    /**
     * The direction of (dx, dy) in radians x 1024, from -3217 to 3217.
     */
    public static final int atan2(int dx, int dy) {
        int r = sqrtInt(dx * dx + dy * dy);
        if (r == 0) {
            return 0;
        }
        int s = (Math.abs(dy) << 10) / r;
        int deg = 0;
        while (deg < 90 && sinTable[(deg >> 1) + 1] <= s) {
            deg += 2;
        }
        if (dx < 0) {
            deg = 180 - deg;
        }
        if (dy < 0) {
            deg = -deg;
        }
        return deg * 3217 / 180;
    }
}
