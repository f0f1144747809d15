/*
 * Checks MathUtil's fixed-point operations against values built by fixed(), which scales a double
 * by 2^24 and truncates toward zero. Each expected value is therefore the exact long the code must
 * return.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

/** MathUtil's fixed-point numbers: 24 fraction bits, so 1.0 is 2^24. */
public class MathUtilTest {
    static final long ONE = 1L << 24;

    static long fixed(double value) {
        return (long)(value * ONE);
    }

    @Test
    public void parseAndFormat() {
        assertEquals(fixed(1.5), MathUtil.parseFixed("1.5"));
        assertEquals(fixed(-2.25), MathUtil.parseFixed("-2.25"));
        assertEquals(2 * ONE, MathUtil.parseFixed("2"));
        // A missing whole part parses as zero, so ".5" gives exactly half of ONE.
        assertEquals(ONE / 2, MathUtil.parseFixed(".5"));
        assertEquals("1.50000000", MathUtil.formatFixed(fixed(1.5)));
        // formatFixedDigits rounds the last kept digit, so 1.237 shows as 1.24. The sign is
        // handled separately, giving -1.24.
        assertEquals("1.24", MathUtil.formatFixedDigits(MathUtil.parseFixed("1.237"), 2));
        assertEquals("-1.24", MathUtil.formatFixedDigits(MathUtil.parseFixed("-1.237"), 2));
        // toInt truncates toward zero: -1.5 gives -1, not -2.
        assertEquals(-1, MathUtil.toInt(MathUtil.parseFixed("-1.5")));
    }

    @Test
    public void multiplyWithSignsWholeNumbersAndOverflow() {
        assertEquals(fixed(-3.75), MathUtil.multiply(fixed(1.5), fixed(-2.5)));
        // Both sides truncate the same way: fixed(0.07) is 1174405, times 3 gives 3523215, which
        // is also fixed(0.21).
        assertEquals(fixed(0.21), MathUtil.multiply(3 * ONE, fixed(0.07)));
        // operands above 2^39 lose fraction bits instead of overflowing
        assertEquals(fixed(750001.25), MathUtil.multiply(MathUtil.parseFixed("300000.5"), fixed(2.5)));
        try {
            // The square is about 10^12, beyond the 2^39 (about 5.5 * 10^11) whole units that a
            // long holds alongside 24 fraction bits.
            MathUtil.multiply(MathUtil.parseFixed("1000000.5"), MathUtil.parseFixed("1000000.5"));
            fail("a product past the range must throw");
        } catch (ArithmeticException e) {
            assertEquals("Overflow :: mul", e.getMessage());
        }
    }

    @Test
    public void divideWithSignsLargeDividendsAndZero() {
        assertEquals(2 * ONE, MathUtil.divide(ONE, fixed(0.5)));
        assertEquals(-3 * ONE, MathUtil.divide(fixed(-7.5), fixed(2.5)));
        // 1000000.5 / 0.25 = 4000002. The dividend is near 2^44 in raw units and still divides
        // exactly.
        assertEquals(4000002 * ONE, MathUtil.divide(MathUtil.parseFixed("1000000.5"), fixed(0.25)));
        try {
            MathUtil.divide(ONE, 0);
            fail("division by zero must throw");
        } catch (ArithmeticException e) {
            // the whole-number path divides by the integer zero
        }
    }

    @Test
    public void sqrtOfSquaresAndRejectsNegatives() {
        assertEquals(2 * ONE, MathUtil.sqrt(4 * ONE));
        // The root of 2 must match the truncated double result bit for bit, with no tolerance.
        assertEquals(fixed(Math.sqrt(2)), MathUtil.sqrt(2 * ONE));
        assertEquals(0, MathUtil.sqrt(0));
        try {
            MathUtil.sqrt(-1);
            fail("a negative root must throw");
        } catch (ArithmeticException e) {
            assertEquals("Bad Input :: sqrt", e.getMessage());
        }
    }

    @Test
    public void sinAndAcosOnKnownAngles() {
        long pi = MathUtil.pi;
        // The trig checks allow 100 and 200 raw units, which is under 1.2 * 10^-5 in real terms.
        assertEquals(ONE, MathUtil.sin(pi / 2), 100);
        assertEquals(-ONE, MathUtil.sin(-pi / 2), 100);
        assertEquals(ONE / 2, MathUtil.sin(pi / 6), 100);
        assertEquals(0, MathUtil.sin(pi), 100);
        assertEquals(pi / 2, MathUtil.acos(0), 200);
        assertEquals(0, MathUtil.acos(ONE), 200);
        assertEquals(pi, MathUtil.acos(-ONE), 200);
    }
}
