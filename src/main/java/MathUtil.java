/**
 * Implements signed fixed-point arithmetic on long values with 24 fraction bits, so 1.0 is stored
 * as 16777216, with decimal parsing and printing to 8 fraction digits. multiply and divide split
 * off the signs and shift both operands right while the larger one is too big, trading low
 * fraction bits for headroom. The functions below are built on them: sin folds its angle into a
 * quarter turn and uses a polynomial, exp splits whole and fractional parts, ln halves its input
 * and sums a series, and pow combines both.
 */
public final class MathUtil
{
    private static int fractionBits = 24;
    private static int decimalDigits = 8;

    private static long one = 16777216L;
    private static long fracMask = 16777215L;
    private static long scale = 100000000L;
    /**
     * Zero, so each >> precisionShift below leaves its constant unchanged.
     */
    private static long precisionShift = 0L;
    private static long piRaw = 52707178L;
    /**
     * exp multiplies by entry 4 once per four whole units and then by entry p % 4; entry 0 is one.
     */
    private static long[] powerTable = { one, 45605201L, 123967790L, 336979391L, 916004956L };
    public static long pi = piRaw;

    public static final long toFixed(long value)
    {
        return value << fractionBits;
    }

    public static final long parseFixed(String s)
    {
        int k = 0;
        if(s.charAt(0) == '-')
            k = 1;

        int p = s.indexOf('.');
        // With no point, s2 stays "-1", so the + 1 below makes the fraction 0. Otherwise the
        // digits are padded or cut to exactly 8.
        String s2 = "-1";

        if(p >= 0)
        {
            s2 = s.substring(p + 1, s.length());
            while(s2.length() < decimalDigits)
                s2 = s2 + "0";

            if(s2.length() > decimalDigits)
                s2 = s2.substring(0, decimalDigits);
        } else
        {
            p = s.length();
        }

        long l = 0L;
        // k equals p when no digit comes before the point, as in ".5" or "-.5", and the whole part
        // is then 0.
        if(k != p)
            l = Long.parseLong(s.substring(k, p));

        long exp = (Long.parseLong(s2) + 1L);
        // Trace for "1.5": the whole part gives 16777216, and 50000001 << 24 divided by 10^8 gives
        // 8388608, for 25165824 in all.
        long val = (l << fractionBits) + (exp << fractionBits) / scale;

        if(k == 1)
            val = -val;

        return val;
    }

    public static final long fixedFromInt(int value)
    {
        return parseFixed(String.valueOf(value));
    }

    public static final String formatFixed(long number)
    {
        boolean negative = number < 0L;
        if(negative)
            number = -number;

        long whole = number >> fractionBits;
        // For 25165824 this gives whole 1 and frac 50000000, printed as "1.50000000".
        long frac = (number & fracMask) * scale >> fractionBits;

        String dec = Long.toString(frac);
        while(dec.length() < decimalDigits)
            dec = "0" + dec;

        String sign = negative ? "-" : "";
        return sign + whole + "." + dec;
    }

    public static final String formatFixedDigits(long value, int digits)
    {
        if(digits > decimalDigits)
            digits = decimalDigits;

        // digits 0 keeps the point, so 1.5 prints as "2.".
        value = roundFixed(value, digits);
        String text = formatFixed(value);
        // Only that many of the 8 decimal digits are kept. Rounding was done by roundFixed before the
        // extra digits are cut.
        return text.substring(0, text.length() - decimalDigits + digits);
    }

    public static final int toInt(long value)
    {
        boolean negative = value < 0L;
        if(negative)
            value = -value;

        // Shifting the magnitude truncates toward zero: -1.5 gives -1, where a plain >> 24 would
        // give -2.
        value = value >> fractionBits;

        if(negative)
            return (int)(-value);
        else
            return (int)value;
    }

    public static final long max(long a, long b)
    {
        return a >= b ? a : b;
    }

    public static final long min(long a, long b)
    {
        return b >= a ? a : b;
    }

    public static final long roundFixed(long value, int digits)
    {
        // Adds half a unit of the last kept digit, away from zero. For digits=2 that is 0.005, so
        // 1.237 becomes 1.242 and prints as 1.24.
        long power = 10L;
        for(int i = 0; i < digits; i++)
            power *= 10L;

        long half = toFixed(5L);
        half = divide(half, toFixed(power));

        if(value < 0L)
            half = -half;

        value += half;
        return value;
    }

    public static final long multiply(long l, long l1)
    {
        boolean flag = false;
        int fdp = fractionBits;

        long mask = fracMask;
        // A factor with no fraction bits is used as a plain integer: 2.0 times 0.25 is 2 * 4194304
        // = 8388608, which is 0.5.
        if((l & mask) == 0L)
            return (l >> fdp) * l1;
        if ((l1 & mask) == 0L)
            return l * (l1 >> fdp);

        if ((l < 0L && l1 > 0L) || (l > 0L && l1 < 0L))
            flag = true;

        if (l < 0L)
            l = -l;
        if (l1 < 0L)
            l1 = -l1;

        // Each pass halves both factors and drops one fraction bit, so the partial products stay
        // in range.
        for(long tmp = max(l, l1); tmp >= (1L << 63 - fdp); tmp >>= 1)
        {
            l = l >> 1;
            l1 = l1 >> 1;

            mask = mask >> 1;
            fdp--;
        }

        // For 1.5 * 1.5 the four parts are 16777216 + 4194304 + 8388608 + 8388608 = 37748736,
        // which is 2.25.
        long result = ((((l >> fdp) * (l1 >> fdp)) << fdp) + (((l & mask) * (l1 & mask)) >> fdp) + (((l & ~mask) * (l1 & mask)) >> fdp) + (((l & mask) * (l1 & ~mask)) >> fdp)) << (fractionBits - fdp);
        if (result < 0L)
            throw new ArithmeticException("Overflow :: mul");

        if(flag)
            return -result;

        return result;
    }

    public static final long divide(long l, long l1)
    {
        boolean negative = false;

        int fdp = fractionBits;
        // A whole divisor uses integer division, which truncates toward zero; a zero divisor takes
        // that path and throws ArithmeticException.
        if (l1 == one)
            return l;
        if ((l1 & fracMask) == 0L)
            return l / (l1 >> fdp);

        if ((l < 0L && l1 > 0L) || (l > 0L && l1 < 0L))
            negative = true;
        if (l < 0L)
            l = -l;
        if (l1 < 0L)
            l1 = -l1;

        for(long p = max(l, l1); p >= (1L << 63 - fdp); p >>= 1)
        {
            l = l >> 1;
            l1 = l1 >> 1;

            fdp--;
        }

        // l is pre-shifted so the quotient keeps fdp fraction bits: 1.0 / 0.5 is (2^24 << 24) /
        // 2^23 = 2^25, which is 2.0.
        long r = ((l << fdp) / l1) << (fractionBits - fdp);
        if (negative)
            return -r;
        else
            return r;
    }

    public static final long abs(long a)
    {
        if(a < 0L)
            return -a;
        else
            return a;
    }

    public static final long sqrtIterations(long n, int k)
    {
        if(n < 0L)
            throw new ArithmeticException("Bad Input :: sqrt");

        if(n == 0L)
            return 0L;

        // Newton's method starting from (n + 1) / 2: for 4.0, the guess goes 2.5, 2.05, then about
        // 2.0006.
        long halfX = (n + one) >> 1;
        for(int i = 0; i < k; i++)
            halfX = (halfX + divide(n, halfX)) >> 1;
        if(halfX < 0L)
            throw new ArithmeticException("Overflow :: sqrt");

        return halfX;
    }

    public static final long sqrt(long n)
    {
        return sqrtIterations(n, 24);
    }

    public static final long sin(long rad)
    {
        // Multiplying by 180 / pi turns radians into degrees, which are then reduced into [0,
        // 360).
        rad = multiply(rad, divide(toFixed(180L), pi));

        long t1 = rad % toFixed(360L);

        if(t1 < 0L)
            t1 = toFixed(360L) + t1;
        // Folds the angle into -90..90 with the same sine: [90, 270) maps to 180 - t, and [270,
        // 360) maps to t - 360.
        if(t1 >= toFixed(90L) && t1 < toFixed(270L))
            t1 = toFixed(180L) - t1;
        else
        if(t1 >= toFixed(270L) && t1 < toFixed(360L))
            t1 = -(toFixed(360L) - t1);

        // Plain division by 90 gives a fraction of a quarter turn, so 90 degrees becomes exactly
        // one.
        long angle = t1 / 90L;
        long x1 = multiply(angle, angle);

        t1 = multiply(x1, -73190 >> (int)precisionShift);
            t1 += 1333581L >> (int)precisionShift;
            t1 = multiply(t1, x1);
            t1 -= 10836755L >> (int)precisionShift;
            t1 = multiply(t1, x1);
            t1 += 26353564 >> (int)precisionShift;
            t1 = multiply(t1, angle);

            return t1;
    }

    public static final long asin(long n)
    {
        if(abs(n) > one)
            throw new ArithmeticException("Bad Input :: asin");

        boolean flag = n < 0L;
        n = abs(n);

        long t1 = 145103 >> (int)precisionShift;
            t1 = multiply(t1, n);
            t1 = t1 - (599880 >> (int)precisionShift);
            t1 = multiply(t1, n);
            t1 = t1 + (1420468 >> (int)precisionShift);
            t1 = multiply(t1, n);
            t1 = t1 - (3592413 >> (int)precisionShift);
            t1 = multiply(t1, n);
            t1 = t1 + (26353447 >> (int)precisionShift);

        long ppi2 = pi / 2L;
        // At n = one, sqrt(0) is 0, so the result is pi / 2.
        long ppi = ppi2 - multiply(sqrt(one - n), t1);

        if(flag)
            return -ppi;
        else
            return ppi;
    }

    public static final long cos(long rad)
    {
        return sin(pi / 2L - rad);
    }

    public static final long acos(long value)
    {
        return pi / 2L - asin(value);
    }

    public static final long exp(long l)
    {
        if(l == 0L)
            return one;

        boolean negative = l < 0L;
        l = abs(l);

        long y = one;
        // For 6.5, p is 6, so powerTable[4] and powerTable[2] are applied once each and 0.5 goes
        // to the series.
        int p = (int)(l >> fractionBits);
        for (int i = 0; i < p / 4; i++)
            y = multiply(y, powerTable[4] >> (int)precisionShift);
        if (p % 4 > 0)
            y = multiply(y, powerTable[p % 4] >> (int)precisionShift);

        if((l &= fracMask) > 0L)
        {
            long z = 0L;
            long tmp = one;
            long k = 1L;
            // tmp holds x^j and k holds j!, and the loop stops once a term would truncate to zero
            // or either value overflows.
            for (int j = 0; j < 16; j++) {
                z += tmp / k;

                tmp = multiply(tmp, l);
                k *= j + 1;

                if(k > tmp || tmp <= 0L || k <= 0L)
                    break;
            }
            y = multiply(y, z);
        }

        if(negative)
            y = divide(one, y);

        return y;
    }

    public static final long ln(long n)
    {
        if(n <= 0L)
            throw new ArithmeticException("Bad Input :: log");

        long l = 0L;

        long m = 0L;
        int k = 0;
        // The loop halves n below 2.0 and counts the halvings, and each halving adds the constant
        // below.
        while (n >= (one << 1))
        {
            n >>= 1;
            k++;
        }

        l += (long)k * (11629080 >> (int)precisionShift);
        m = 0L;

        // Input under 1.0 goes through the inverse and the result is negated; k is 0 on this path.
        if (n < one)
            return -ln(divide(one, n));
        else
            n -= one;

        long a = 0L;
        // Sums x - x^2/2 + x^3/3 and so on for x = n - 1 in [0, 1), so ln(1.0) gives 0.
        for (int i = 1; i < 20; i++)
        {
            if (a == 0L)
                a = n;
            else
                a = multiply(a, n);

            if (a == 0L)
                break;

            long b = a / i;
            m += (i % 2 != 0) ? 1 * b : -1 * b;
        }

        return l + m;
    }

    public static final long pow(long n, long y)
    {
        boolean negative = y < 0L;

        long result = one;
        y = abs(y);
        int p = (int)(y >> fractionBits);
        while (p-- > 0)
            result = multiply(result, n);

        if (result < 0L)
            throw new ArithmeticException("Overflow :: pow");

        // ln runs whenever n is nonzero, so a negative n throws even for a whole y. pow(2.0, 3.0)
        // is 8.0 times exp(0).
        if (n != 0L)
            result = multiply(result, exp(multiply(ln(n), y & fracMask)));
        else
            result = 0;

        if(negative)
            result = divide(one, result);

        return result;
    }

    public static final long powSigned(long n, long y)
    {
        long result = pow(abs(n), y);

        // The sign returns when the whole part of y is odd and that of n is negative: (-2, 3)
        // gives -8. An n between -1 and 0 truncates to 0, so it stays positive.
        if(toInt(y) % 2 != 0 && toInt(n) < 0)
            result = multiply(result, fixedFromInt(-1));

        return result;
    }
}
