/*
 * Represents real numbers as ints scaled by 65536, with 16 fraction bits, so plain int addition
 * and subtraction work directly while multiplication and division widen to long to keep the extra
 * bits. Decimal text is turned into this form by parse, and several methods are aliases of one
 * another.
 */
package unnamed;

/**
 * 16.16 fixed-point arithmetic.
 */
public final class FixedMath {
	public static final int ONE = 1 << 16;
	/**
	 * Pi times 65536, rounded down: 205887 / 65536 is about 3.14159.
	 */
	public static final int PI = 205887;

	public static int toFixed(int n) {
		return n << 16;
	}

	public static int fromInt(int n) {
		return n << 16;
	}

	public static int toInt(int f) {
		return f >> 16;
	}

	/** Reads a decimal such as "-2.5" or "0.05". */
	public static int parse(String s) {
		boolean negative = s.startsWith("-");
		if (negative)
			s = s.substring(1);
		int dot = s.indexOf('.');
		int whole = Integer.parseInt(dot < 0 ? s : s.substring(0, dot));
		long fraction = 0;
		if (dot >= 0) {
			String digits = s.substring(dot + 1);
			long scale = 1;
			for (int i = 0; i < digits.length(); i++) {
				fraction = fraction * 10 + (digits.charAt(i) - '0');
				scale *= 10;
			}
			// Converts the decimal fraction to 16 bits and truncates: "0.5" gives fraction 5 and
			// scale 10, so (5 << 16) / 10 = 32768.
			fraction = (fraction << 16) / scale;
		}
		int f = (whole << 16) + (int) fraction;
		// The sign is applied after whole and fraction are joined, so "-2.5" gives -(131072 +
		// 32768) = -163840.
		return negative ? -f : f;
	}

	public static int fromString(String s) {
		return parse(s);
	}

	public static int add(int a, int b) {
		return a + b;
	}

	public static int sub(int a, int b) {
		return a - b;
	}

	public static int subtract(int a, int b) {
		return a - b;
	}

	public static int mul(int a, int b) {
		// The product of two 16.16 values carries 32 fraction bits, so it is formed in a long and
		// shifted back by 16; mul(2 << 16, 32768) gives 65536, that is 2 * 0.5 = 1.
		return (int) (((long) a * b) >> 16);
	}

	public static int multiply(int a, int b) {
		return mul(a, b);
	}

	public static int div(int a, int b) {
		// The dividend is shifted first so the quotient keeps 16 fraction bits; a zero divisor
		// throws ArithmeticException.
		return (int) (((long) a << 16) / b);
	}

	public static int divide(int a, int b) {
		return div(a, b);
	}

	public static int abs(int a) {
		return a < 0 ? -a : a;
	}

	public static int sqrt(int a) {
		if (a <= 0)
			return 0;
		// sqrt(a / 65536) * 65536 equals sqrt(a * 65536), so the root of n is already in fixed
		// point: a = 4 << 16 gives n = 4 << 32 and r = 2 << 16.
		long n = (long) a << 16;
		long r = (long) Math.sqrt((double) n);
		// These two loops correct any rounding in the double root, leaving the largest r with r *
		// r <= n.
		while (r * r > n)
			r--;
		while ((r + 1) * (r + 1) <= n)
			r++;
		return (int) r;
	}

	/** base raised to a whole fixed-point exponent. */
	public static int pow(int base, int exponent) {
		int result = ONE;
		// The exponent's fraction is dropped, and an exponent below one leaves the result at ONE.
		for (int i = toInt(exponent); i > 0; i--)
			result = mul(result, base);
		return result;
	}

	public static int scale(int base, int exponent) {
		return pow(base, exponent);
	}
}
