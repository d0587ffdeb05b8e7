/*
 * Overflow-checked arithmetic that throws ArithmeticException instead of wrapping;
 * IsoDateTime.parseMillis relies on the long multiply and add.
 */
package app.session;

public final class CheckedMath {
    public static final CheckedMath INSTANCE = new CheckedMath();

    public static final long addExact(long x, long y) {
        long result = x + y;
        // Overflow occurs only when both operands share a sign that differs from the result's,
        // which this sign-bit test detects.
        if (((x ^ result) & (y ^ result)) >= 0) {
            return result;
        }
        throw new ArithmeticException("long overflow");
    }

    public static final int multiplyExact(int x, int y) {
        long result = (long) x * y;
        int narrowed = (int) result;
        if (narrowed == result) {
            return narrowed;
        }
        throw new ArithmeticException("integer overflow");
    }

    public static final long multiplyExact(long x, long y) {
        long result = x * y;
        long ax = Math.abs(x);
        long ay = Math.abs(y);
        // If both magnitudes fit in 31 bits the product cannot overflow and the division check is
        // skipped; Long.MIN_VALUE times -1 needs its own test.
        if (((ax | ay) >>> 31 != 0) && ((y != 0 && result / y != x) || (x == Long.MIN_VALUE && y == -1))) {
            throw new ArithmeticException("long overflow");
        }
        return result;
    }

    public static final int toIntExact(long value) {
        int narrowed = (int) value;
        if (narrowed == value) {
            return narrowed;
        }
        throw new ArithmeticException("integer overflow");
    }
}
