/*
 * Implements a decimal floating-point number as a long mantissa times a power of ten held in an
 * int exponent, with comparison, formatting, arithmetic and elementary functions built on top. The
 * numeric constructors and the arithmetic results pass through normalize, which strips trailing
 * zeros so that each finite value has one stored form and field-by-field comparison can serve as
 * equality. NaN and the two infinities are coded with exponent Integer.MAX_VALUE, and the
 * comparison and arithmetic methods test for them before doing any digit work. The transcendental
 * functions are built from add, subtract, multiply, divide and powInt, using argument reduction
 * followed by truncated series. pow, sqrt, log10, acos and the degree-minute-second helpers in
 * turn build on those functions.
 */
import java.util.Random;

public final class Decimal {

	/**
	 * Largest magnitude that can be multiplied by 10 without leaving the long range
	 * (922337203685477580 * 10 = 9223372036854775800 still fits), so the scaling loops test
	 * against it before each multiplication.
	 */
	private static long maxMantissa = 922337203685477580L;

	/**
	 * The value is mantissa * 10^exponent; after normalize a nonzero mantissa has no trailing zero
	 * digit and zero has exponent 0.
	 */
	private long mantissa;
	private int exponent;

	/**
	 * The special values share exponent Integer.MAX_VALUE and are told apart by mantissa: 1 for
	 * NaN, 99 for positive infinity and -99 for negative infinity.
	 */
	private static Decimal NAN = new Decimal(1, Integer.MAX_VALUE);
	private static Decimal POSITIVE_INFINITY = new Decimal(99,
			Integer.MAX_VALUE);
	private static Decimal NEGATIVE_INFINITY = new Decimal(-99,
			Integer.MAX_VALUE);

	/**
	 * ZERO's exponent 0 matches what normalize gives any zero, so isZero can compare fields
	 * directly.
	 */
	public static final Decimal ZERO = new Decimal(0, 0);
	public static final Decimal ONE = new Decimal(1, 0);
	private static Decimal TWO = new Decimal(2, 0);
	/**
	 * HALF is 5 * 10^-1 = 0.5; ln uses it and TWO as the bounds for scaling its argument, and sqrt
	 * raises to it.
	 */
	private static Decimal HALF = new Decimal(5,-1);
	/**
	 * PI, E, LN2 and LN10 carry 18 or 19 significant digits in the mantissa, with exponent -18.
	 */
	public static final Decimal PI = new Decimal(3141592653589793238L, -18);

	private static Decimal E = new Decimal(2718281828459045235L, -18);

	/**
	 * Denominators of the sine series in sin, stored as exact integers up to 19!.
	 */
	private static Decimal FACTORIAL_3 = new Decimal(6);
	private static Decimal FACTORIAL_5 = new Decimal(120);
	private static Decimal FACTORIAL_7 = new Decimal(5040);
	private static Decimal FACTORIAL_9 = new Decimal(362880);
	private static Decimal FACTORIAL_11 = new Decimal(39916800);
	private static Decimal FACTORIAL_13 = new Decimal(6227020800L);
	private static Decimal FACTORIAL_15 = new Decimal(1307674368000L);
	private static Decimal FACTORIAL_17 = new Decimal(355687428096000L);
	private static Decimal FACTORIAL_19 = new Decimal(121645100408832000L);

	private static Decimal LN2 = new Decimal(693147180559945309L, -18);
	private static Decimal LN10=new Decimal(2302585092994045684L, -18);

	/**
	 * Brings a value to canonical form in place. Trailing zeros are stripped, so 1200 with
	 * exponent 0 becomes 12 with exponent 2. Any exponent above 15999 then becomes the infinity of
	 * the mantissa's sign, and any exponent below -15999 becomes zero. An exponent of
	 * Integer.MAX_VALUE is kept as a special value, and a mantissa other than the three codes is
	 * forced to NaN.
	 */
	private void normalize() {
		if (mantissa == 0)
			exponent = 0;
		else {
			// Only nonzero mantissas reach this loop, since 0 % 10 is 0 and the loop would never
			// end.
			while (mantissa % 10 == 0) {
				mantissa /= 10;
				exponent++;
			}
		}

		if (exponent == Integer.MAX_VALUE) {
			if (mantissa != 1 && mantissa != 99 && mantissa != -99)
				mantissa = 1;
		} else if (exponent > 15999) {
			if (mantissa > 0) {
				mantissa = 99;
				exponent = Integer.MAX_VALUE;
			} else {
				mantissa = -99;
				exponent = Integer.MAX_VALUE;
			}
		} else if (exponent < -15999) {
			mantissa = 0;
			exponent = 0;
		}
	}

	/**
	 * Builds zero directly; it is already in normal form, so no normalize call is needed.
	 */
	public Decimal() {
		mantissa = 0;
		exponent = 0;
	}

	public Decimal(long newMantissa) {
		mantissa = newMantissa;
		exponent = 0;
		normalize();
	}

	public Decimal(long newMantissa, int newExponent) {
		mantissa = newMantissa;
		exponent = newExponent;
		normalize();
	}

	/**
	 * Parses NaN, Infinity, -Infinity or a plain or E-notation number. The exponent is taken from
	 * after the E, then lowered by the count of digits after the point, and those digits are
	 * joined into the mantissa. For "123.456E-7" the exponent starts at -7, and the three fraction
	 * digits give 123456 * 10^-10. Unreadable input surfaces as the NumberFormatException from
	 * Long.parseLong or Integer.parseInt.
	 */
	private Decimal(String value) {
		if (value.equals("NaN")) {
			mantissa = 1;
			exponent = Integer.MAX_VALUE;
		} else if (value.equals("Infinity")) {
			mantissa = 99;
			exponent = Integer.MAX_VALUE;
		} else if (value.equals("-Infinity")) {
			mantissa = -99;
			exponent = Integer.MAX_VALUE;
		} else
		// parses formats like "123" "123.456" "123.456E-789"
		{
			if (value.indexOf("E") >= 0)
				exponent = Integer.parseInt(value.substring(value.indexOf("E")
						+ 1));

			if (value.indexOf("E") >= 0)
				value = value.substring(0, value.indexOf("E")).trim();

			if (value.indexOf(".") >= 0)
				exponent = exponent - value.length() + value.indexOf(".") + 1;

			if (value.indexOf(".") < 0)
				mantissa = Long.parseLong(value);
			else
				mantissa = Long.parseLong(value.substring(0,
						value.indexOf("."))
						+ value.substring(value.indexOf(".") + 1));
			normalize();
		}
	}

	/**
	 * Because normalize gives each finite value one form, field equality here is numeric equality
	 * for normalized values, and it also matches the special values by their code.
	 */
	private boolean equalsExact(final Decimal value) {
		// there are several possible representations of Infinity and NaN;
		// only 1, 99, -99 are valid; any other values will be normalized to 1
		return (mantissa == value.mantissa && exponent == value.exponent);
	}

	/**
	 * Only the two infinity codes count; NaN and all finite values give false.
	 */
	private boolean isInfinite() {
		if (exponent == Integer.MAX_VALUE)
			if (mantissa == 99)
				return true;
			else if (mantissa == -99)
				return true;
		return false;
	}

	public final boolean isZero() {
		return (this.equalsExact(ZERO));
	}

	/**
	 * Equal operands, or NaN on either side, give false. Infinities are handled next, and operands
	 * of differing sign are decided by sign alone. With equal signs, both operands are copied and
	 * their exponents aligned. The mantissa with the larger exponent is scaled by 10 while it has
	 * room; otherwise the other mantissa is divided by 10, losing its low digits. For 5E2 against
	 * 3, the 5 becomes 50E1 and then 500E0, and 500 > 3.
	 */
	public final boolean isGreaterThan(Decimal value) {
		Decimal value1 = new Decimal(mantissa, exponent);
		Decimal value2 = new Decimal(value.mantissa, value.exponent);

		if (this.equalsExact(value)
				|| this.equalsExact(NAN)
				|| value.equalsExact(NAN))
			return false;
		else if (this.equalsExact(POSITIVE_INFINITY))
			return true;
		else if (value.equalsExact(NEGATIVE_INFINITY))
			return true;
		else if (value1.mantissa > 0 && value2.mantissa <= 0)
			return true;
		else if (value1.mantissa < 0 && value2.mantissa >= 0)
			return false;
		else {
			// The loop also ends once the other mantissa has been divided down to zero, because
			// further shifting cannot change the outcome.
			while (value1.exponent > value2.exponent && value2.mantissa != 0)
				if (Math.abs(value1.mantissa) <= maxMantissa) {
					value1.exponent--;
					value1.mantissa *= 10;
				} else {
					value2.exponent++;
					value2.mantissa /= 10;
				}
			while (value2.exponent > value1.exponent && value1.mantissa != 0)
				if (Math.abs(value2.mantissa) <= maxMantissa) {
					value2.exponent--;
					value2.mantissa *= 10;
				} else {
					value1.exponent++;
					value1.mantissa /= 10;
				}
			if (value1.mantissa > value2.mantissa)
				return true;
			else
				return false;
		}
	}

	/**
	 * Mirror of isGreaterThan with the sign and infinity tests reversed; equal values and NaN give
	 * false here as well, so for such pairs both comparisons are false.
	 */
	public final boolean isLessThan(Decimal value) {
		Decimal value1 = new Decimal(mantissa, exponent);
		Decimal value2 = new Decimal(value.mantissa, value.exponent);

		if (this.equalsExact(value)
				|| this.equalsExact(NAN) || value.equalsExact(NAN))
			return false;
		else if (this.equalsExact(NEGATIVE_INFINITY))
			return true;
		else if (value.equalsExact(POSITIVE_INFINITY))
			return true;
		else if (value1.mantissa < 0 && value2.mantissa >= 0)
			return true;
		else if (value1.mantissa > 0 && value2.mantissa <= 0)
			return false;
		else {
			while (value1.exponent > value2.exponent && value2.mantissa != 0)
				if (Math.abs(value1.mantissa) <= maxMantissa) {
					value1.exponent--;
					value1.mantissa *= 10;
				} else {
					value2.exponent++;
					value2.mantissa /= 10;
				}
			while (value2.exponent > value1.exponent && value1.mantissa != 0)
				if (Math.abs(value2.mantissa) <= maxMantissa) {
					value2.exponent--;
					value2.mantissa *= 10;
				} else {
					value1.exponent++;
					value1.mantissa /= 10;
				}
			if (value1.mantissa < value2.mantissa)
				return true;
			else
				return false;
		}
	}

	/**
	 * Formats in scientific style with one digit before the point; the printed exponent is the
	 * stored exponent plus the digit count minus one. Mantissa 12345 with exponent -2 gives
	 * "1.2345E2", and a printed exponent of zero is left out.
	 */
	public final String toString() {
		if (this.equalsExact(NAN))
			return "NaN";
		else if (this.equalsExact(POSITIVE_INFINITY))
			return "Infinity";
		else if (this.equalsExact(NEGATIVE_INFINITY))
			return "-Infinity";
		else {
			String digits = "" + Math.abs(mantissa);
			String e = "" + (exponent + digits.length() - 1);
			// A single-digit mantissa keeps its stored exponent and gets ".0" appended, so 5E3
			// prints as 5.0E3.
			if (digits.length() == 1)
				if (exponent == 0)
					return "" + mantissa + ".0";
				else
					return "" + mantissa + ".0E" + exponent;
			else {
				String number;
				if (mantissa > 0)
					number = digits.substring(0, 1) + "."
							+ digits.substring(1);
				else
					number = "-" + digits.substring(0, 1) + "."
							+ digits.substring(1);
				if (e.equals("0"))
					return number;
				else
					return number + "E" + e;
			}
		}
	}

	/**
	 * Writes the value with no exponent by padding the digit string or inserting the point into
	 * it; the sign is added at the end from the original mantissa.
	 */
	public final String toPlainString() {
		Decimal value = new Decimal(mantissa, exponent);
		if (value.equalsExact(NAN))
			return "NaN";
		else if (value.equalsExact(POSITIVE_INFINITY))
			return "Infinity";
		else if (value.equalsExact(NEGATIVE_INFINITY))
			return "-Infinity";
		else {
			String digits = "" + Math.abs(value.mantissa);
			if (value.exponent == 0)
				digits += ".0";
			// A positive exponent appends that many zeros, so 7 with exponent 2 prints as 700.0.
			if (value.exponent > 0) {
				while (value.exponent > 0) {
					digits += "0";
					value.exponent--;
				}
				digits += ".0";
			}
			// A negative exponent puts the point that many digits from the right, so 12345 with
			// exponent -2 prints as 123.45. When there are too few digits, zeros are prepended
			// first: 5 with exponent -3 becomes 005 and then 0.005.
			if (value.exponent < 0)
				if (-value.exponent < digits.length())
					digits = digits.substring(0, digits.length()
							+ value.exponent) + "." + digits.substring(digits.length() + value.exponent);
				else {
					while (-value.exponent > digits.length())
						digits = "0" + digits;
					digits = "0." + digits;
				}
			if (mantissa >= 0)
				return digits;
			else
				return "-" + digits;
		}
	}

	/**
	 * Truncates toward zero. A negative exponent drops one digit per step, so 123 with exponent -2
	 * gives 1. A positive exponent multiplies by 10 per step, throwing once the mantissa would
	 * leave the long range; special values also throw.
	 */
	public final long longValue() {
		Decimal value = new Decimal(mantissa, exponent);
		if (value.equalsExact(NAN))
			throw new RuntimeException("Double is NaN");
		else if (value.equalsExact(POSITIVE_INFINITY))
			throw new RuntimeException("Double is Infinity");
		else if (value.equalsExact(NEGATIVE_INFINITY))
			throw new RuntimeException("Double is -Infinity");
		else {
			while (value.exponent < 0 && value.mantissa != 0) {
				value.exponent++;
				value.mantissa /= 10;
			}
			while (value.exponent > 0) {
				value.exponent--;
				if (Math.abs(value.mantissa) <= maxMantissa)
					value.mantissa *= 10;
				else
					throw new RuntimeException("Double too large");
			}
		}
		return value.mantissa;
	}

	/**
	 * Flipping the sign also swaps the infinities (99 and -99); NaN's mantissa becomes -1, which
	 * normalize maps back to NaN.
	 */
	public final Decimal negate() {
		return new Decimal(-mantissa, exponent);
	}

	/**
	 * Truncates toward zero and passes special values through. A nonnegative exponent is already
	 * whole, and a value whose fraction covers all its digits gives zero. Otherwise low digits are
	 * dropped, so 12345 with exponent -2 becomes 123.
	 */
	private Decimal integerPart() {
		Decimal value = new Decimal(mantissa, exponent);
		if (value.equalsExact(NAN))
			return NAN;
		else if (value.equalsExact(POSITIVE_INFINITY))
			return POSITIVE_INFINITY;
		else if (value.equalsExact(NEGATIVE_INFINITY))
			return NEGATIVE_INFINITY;
		else if (value.exponent >= 0)
			return value;
		else if (-value.exponent >= (""+value.mantissa).length())
			return ZERO;
		else {
			while (value.exponent < 0) {
				value.mantissa /= 10;
				value.exponent++;
			}
			value.normalize();
			return value;
		}
	}

	public final Decimal round(byte places)
	// rounds to ten significant digits; places is not used
	{
		// The mantissa is first cut to 11 digits by truncation, and the 11th digit is then rounded
		// half away from zero. For example, 123456789012345 becomes 12345678901 with the exponent
		// raised by 4, and its last digit 1 rounds down to 1234567890 with the exponent raised by
		// 5.
		Decimal value = new Decimal(mantissa, exponent);
		while (("" + Math.abs(value.mantissa)).length() > 11) {
			value.mantissa /= 10;
			value.exponent++;
		}
		if (("" + Math.abs(value.mantissa)).length() <= 10)
			;
		else {
			// Java's remainder of a negative mantissa is negative, so the second branch rounds
			// negative values away from zero.
			if (value.mantissa % 10 > 4)
				value.mantissa = value.mantissa / 10 + 1;
			else if (value.mantissa % 10 < -4)
				value.mantissa = value.mantissa / 10 - 1;
			else
				value.mantissa = value.mantissa / 10;
			value.exponent++;
		}
		value.normalize();
		return value;
	}

	/**
	 * Special values are settled first, and opposite infinities give NaN. Otherwise the exponents
	 * are aligned as in the comparisons and the mantissas are added. For 1 plus 25E-1, the 1 is
	 * scaled to 10E-1 and the sum is 35E-1, which is 3.5.
	 */
	public final Decimal add(Decimal value) {
		Decimal value1 = new Decimal(mantissa, exponent);
		Decimal value2 = new Decimal(value.mantissa, value.exponent);

		if (value1.exponent == Integer.MAX_VALUE
				|| value2.exponent == Integer.MAX_VALUE)
			if (value1.equalsExact(NAN) || value2.equalsExact(NAN))
				return NAN;
			else if (value1.equalsExact(POSITIVE_INFINITY)
					&& value2.equalsExact(NEGATIVE_INFINITY))
				return NAN;
			else if (value2.equalsExact(POSITIVE_INFINITY)
					&& value1.equalsExact(NEGATIVE_INFINITY))
				return NAN;
			else if (value1.equalsExact(POSITIVE_INFINITY)
					|| value2.equalsExact(POSITIVE_INFINITY))
				return POSITIVE_INFINITY;
			else if (value1.equalsExact(NEGATIVE_INFINITY)
					|| value2.equalsExact(NEGATIVE_INFINITY))
				return NEGATIVE_INFINITY;

		// the other operand is too small to change the result; zero, whose exponent is 0, is never
		// the larger one
		if (value1.exponent > value2.exponent + 2 * ("" + Long.MAX_VALUE).length() && value1.mantissa != 0)
			return value1;
		if (value2.exponent > value1.exponent + 2 * ("" + Long.MAX_VALUE).length() && value2.mantissa != 0)
			return value2;

		// Scaling the larger-exponent mantissa up keeps every digit; only when it would overflow
		// is the other mantissa divided, dropping its lowest digit.
		while (value1.exponent > value2.exponent)
			if (Math.abs(value1.mantissa) <= maxMantissa) {
				value1.exponent--;
				value1.mantissa *= 10;
			}
		else {
				value2.exponent++;
				value2.mantissa /= 10;
			}
		while (value2.exponent > value1.exponent)
			if (Math.abs(value2.mantissa) <= maxMantissa) {
				value2.exponent--;
				value2.mantissa *= 10;
			} else {
				value1.exponent++;
				value1.mantissa /= 10;
			}
		// keep both below half of Long.MAX_VALUE so the sum cannot overflow
		if (Math.abs(value1.mantissa) > 4611686018427387903L
				|| Math.abs(value2.mantissa) > 4611686018427387903L) {
			value2.exponent++;
			value2.mantissa /= 10;
			value1.exponent++;
			value1.mantissa /= 10;
		}
		value1.mantissa = value1.mantissa + value2.mantissa;
		value1.normalize();
		return value1;
	}

	/**
	 * Follows the same steps as add with the second operand's sign reversed; equal infinities give
	 * NaN, and a far larger second operand is returned negated.
	 */
	public final Decimal subtract(Decimal value) {
		Decimal value1 = new Decimal(mantissa, exponent);
		Decimal value2 = new Decimal(value.mantissa, value.exponent);

		if (value1.exponent == Integer.MAX_VALUE
				|| value2.exponent == Integer.MAX_VALUE)
			if (value1.equalsExact(NAN) || value2.equalsExact(NAN))
				return NAN;
			else if (value1.equalsExact(POSITIVE_INFINITY) && value2.equalsExact(POSITIVE_INFINITY))
				return NAN;
			else if (value1.equalsExact(NEGATIVE_INFINITY) && value2.equalsExact(NEGATIVE_INFINITY))
				return NAN;
			else if (value1.equalsExact(POSITIVE_INFINITY)
					|| value2.equalsExact(NEGATIVE_INFINITY))
				return POSITIVE_INFINITY;
			else if (value2.equalsExact(POSITIVE_INFINITY)
					|| value1.equalsExact(NEGATIVE_INFINITY))
				return NEGATIVE_INFINITY;

		// the other operand is too small to change the result; zero, whose exponent is 0, is never
		// the larger one
		if (value1.exponent > value2.exponent + 2 * ("" + Long.MAX_VALUE).length() && value1.mantissa != 0)
			return value1;
		if (value2.exponent > value1.exponent + 2 * ("" + Long.MAX_VALUE).length() && value2.mantissa != 0)
			return value2.negate();

		while (value1.exponent > value2.exponent)
			if (Math.abs(value1.mantissa) <= maxMantissa) {
				value1.exponent--;
				value1.mantissa *= 10;
			}
		else {
				value2.exponent++;
				value2.mantissa /= 10;
			}
		while (value2.exponent > value1.exponent)
			if (Math.abs(value2.mantissa) <= maxMantissa) {
				value2.exponent--;
				value2.mantissa *= 10;
			}
		else {
				value1.exponent++;
				value1.mantissa /= 10;
		}
		// keep both below half of Long.MAX_VALUE so the difference cannot overflow
		if (Math.abs(value1.mantissa) > 4611686018427387903L
				|| Math.abs(value2.mantissa) > 4611686018427387903L) {
			value2.exponent++;
			value2.mantissa /= 10;
			value1.exponent++;
			value1.mantissa /= 10;
		}
		value1.mantissa = value1.mantissa - value2.mantissa;
		value1.normalize();
		return value1;
	}

	/**
	 * Special operands are settled by the signs of the two operands, and infinity times zero gives
	 * NaN.
	 */
	public final Decimal multiply(Decimal value) {
		Decimal value1 = new Decimal(mantissa, exponent);
		Decimal value2 = new Decimal(value.mantissa, value.exponent);
		if (value1.exponent == Integer.MAX_VALUE
				|| value2.exponent == Integer.MAX_VALUE)
			if (value1.equalsExact(NAN) || value2.equalsExact(NAN))
				return NAN;
			else if (value1.equalsExact(POSITIVE_INFINITY))
				if (value2.isGreaterThan(ZERO))
					return POSITIVE_INFINITY;
				else if (value2.isLessThan(ZERO))
					return NEGATIVE_INFINITY;
				else
					return NAN;
			else if (value2.equalsExact(POSITIVE_INFINITY))
				if (value1.isGreaterThan(ZERO))
					return POSITIVE_INFINITY;
				else if (value1.isLessThan(ZERO))
					return NEGATIVE_INFINITY;
				else
					return NAN;
			else if (value1.equalsExact(NEGATIVE_INFINITY))
				if (value2.isLessThan(ZERO))
					return POSITIVE_INFINITY;
				else if (value2.isGreaterThan(ZERO))
					return NEGATIVE_INFINITY;
				else
					return NAN;
			else if (value2.equalsExact(NEGATIVE_INFINITY))
				if (value1.isLessThan(ZERO))
					return POSITIVE_INFINITY;
				else if (value1.isGreaterThan(ZERO))
					return NEGATIVE_INFINITY;
				else
					return NAN;

		// remainderN is the place value of the next digit to be dropped from mantissa N, and
		// carryN is the value of the digits already dropped.
		long remainder1 = 1;
		long remainder2 = 1;
		long carry1 = 0;
		long carry2 = 0;
		// drop low digits until the product fits in a long; the dropped
		// digits are collected in carry1/carry2 and added back below
		while (("" + Math.abs(value1.mantissa)+"" + Math.abs(value2.mantissa)).length() > ("" + Long.MAX_VALUE)
				.length() - 1)
			if (Math.abs(value1.mantissa) > Math.abs(value2.mantissa))
				{
					// Keeping the two digit counts at 18 or fewer in total bounds the product
					// below 10^18, inside the long range. For mantissas 1234567890123 and 1234567
					// (20 digits together), the larger one loses 3 and then 2, leaving 12345678901
					// with carry1 = 23 and remainder1 = 100.
					carry1 += remainder1*(value1.mantissa % 10);
					remainder1 *= 10;
					value1.mantissa /= 10;
					value1.exponent++;
				} 
			else
				{
					carry2 += remainder2*(value2.mantissa % 10);
					remainder2 *= 10;
					value2.mantissa /= 10;	
					value2.exponent++;
				}
		// Scaling the dropped low digits back in: carryN holds the digits removed from mantissa N
		// and remainderN is 10^k after k drops, so carry2*m1/remainder2 and carry1*m2/remainder1
		// restore most of what truncation lost (the carry times carry term is left out). A carry
		// first loses its lowest digits until its product with the other mantissa fits in a long.
		while (Math.abs(carry1) > Long.MAX_VALUE / (Math.abs(value2.mantissa) + 1)) {
			carry1 /= 10;
			remainder1 /= 10;
		}
		while (Math.abs(carry2) > Long.MAX_VALUE / (Math.abs(value1.mantissa) + 1)) {
			carry2 /= 10;
			remainder2 /= 10;
		}
		value1.mantissa = value1.mantissa*value2.mantissa+carry2*value1.mantissa/remainder2+carry1*value2.mantissa/remainder1;
		// The exponents add, including the steps counted while digits were dropped.
		value1.exponent = value1.exponent + value2.exponent;
		value1.normalize();
		return value1;
	}

	/**
	 * Performs long division. The integer quotient of the mantissas is extended one decimal digit
	 * at a time from the remainder, until the remainder is zero or the quotient has no room for
	 * another digit. Division by zero and infinity over infinity give NaN, and a finite value over
	 * infinity gives zero.
	 */
	public final Decimal divide(Decimal value) {
		long quotient;
		Decimal value1 = new Decimal(mantissa, exponent);
		Decimal value2 = new Decimal(value.mantissa, value.exponent);

		if (value1.isInfinite() && value2.isInfinite())
			return NAN;
		else if (value2.equalsExact(NAN) || value1.equalsExact(NAN))
			return NAN;
		else if (value2.equalsExact(ZERO))
			return NAN;
		else if (value2.isInfinite())
			return ZERO;
		else if (value1.equalsExact(POSITIVE_INFINITY))
			if (value2.isGreaterThan(ZERO))
				return POSITIVE_INFINITY;
			else
				return NEGATIVE_INFINITY;
		else if (value1.equalsExact(NEGATIVE_INFINITY))
			if (value2.isGreaterThan(ZERO))
				return NEGATIVE_INFINITY;
			else
				return POSITIVE_INFINITY;
		else {
			quotient = value1.mantissa / value2.mantissa;
			value1.exponent -= value2.exponent;
			value1.mantissa %= value2.mantissa;
			// For 1 divided by 4, the quotient starts at 0 with remainder 1. Then 10/4 makes the
			// quotient 2 with remainder 2 and exponent -1, and 20/4 makes it 25 with remainder 0
			// and exponent -2, which is 0.25. When the remainder cannot be scaled, the divisor is
			// divided by 10 instead, which has the same effect on the next digit at a cost in
			// precision.
			while (value1.mantissa != 0 && Math.abs(quotient) <= maxMantissa) {
				if (Math.abs(value1.mantissa) <= maxMantissa)
					value1.mantissa *= 10;
				else
					value2.mantissa /= 10;
				quotient *= 10;
				quotient += value1.mantissa / value2.mantissa;
				value1.exponent--;
				value1.mantissa %= value2.mantissa;
			}
			// The constructor normalizes the quotient, stripping trailing zeros and applying the
			// exponent limits.
			return new Decimal(quotient, value1.exponent);
		}
	}

	/**
	 * Raises to a long power by repeated squaring: each set bit of y multiplies the accumulator by
	 * the current square. For y = 5 (binary 101), the accumulator takes p, then p squares to p^2
	 * and p^4, and the last step gives p * p^4. A negative y returns one over the positive power.
	 */
	private Decimal powInt(long y)
	{
		Decimal p;
		p=new Decimal(mantissa,exponent);
		Decimal value=ONE;
		if (p.equalsExact(NAN))
			return NAN;
		else if (p.equalsExact(POSITIVE_INFINITY) && y>0)
			return POSITIVE_INFINITY;
		else if (p.equalsExact(NEGATIVE_INFINITY) && y>0)
		{
			if (y%2 == 0)
				return POSITIVE_INFINITY;
			else
				return NEGATIVE_INFINITY;
		}
		else
		{
			if (y<0)
				return ONE.divide(powInt(-y));
			else if (y==0)
				return ONE;
			else if (y==1)
				return p;
			else
			{
			    while (y != 0)
			    {
			       if ((y & 1) == 1)
			       {
			        	value = value.multiply(p);
			       }
			       p = p.multiply(p);
			       y = y >> 1;
			    }
				return value;
			}
		}
	}
	
	/**
	 * Arguments above 36999 give positive infinity, and negative arguments use 1/exp(-x).
	 * Otherwise the argument is split into its truncated whole part and its fraction. The loop
	 * sums the Taylor series of e^fraction up to fraction^18/18!, building each term from the
	 * previous one with one multiply and one divide. The sum is then multiplied by E raised to the
	 * whole part through powInt.
	 */
	private Decimal exp()
	{
		Decimal p=new Decimal(mantissa,exponent);
		if (p.equalsExact(NAN))
			return NAN;
		else if (p.isGreaterThan(new Decimal(36999)))
			return POSITIVE_INFINITY;
		else if (p.equalsExact(ZERO))
			return ONE;
		else if (p.isLessThan(ZERO))
			return ONE.divide((p.negate()).exp());
		else
		{
			long whole=p.longValue();
			p=p.subtract(new Decimal(whole));
			Decimal sum=ONE;
			Decimal term=new Decimal(p.mantissa,p.exponent);
			long i;
			for (i=2; i<20; i++)
			{
				sum=sum.add(term);
				term=term.multiply(p).divide(new Decimal(i));
			}
			return sum.multiply(E.powInt(whole));
		}
	}
	
	/**
	 * Works on the mantissa alone. The mantissa is halved or doubled into the range 0.5 to 2, with
	 * adjust counting the steps. Then ln x = 2 * (y + y^3/3 + ... + y^19/19) with y = (x-1)/(x+1).
	 * For 2.5 (25 with exponent -1), 25 halves four times to 1.5625, so the result is ln 1.5625 +
	 * 4 ln2 - ln10.
	 */
	private Decimal ln()
	{
		Decimal x=new Decimal(mantissa);
		int adjust=0;
		Decimal p=new Decimal(mantissa,exponent);
		Decimal sum;
		if (p.equalsExact(NAN))
			return NAN;
		else if (!p.isGreaterThan(ZERO))
			return NAN;
		else if (p.equalsExact(ONE))
			return ZERO;
		else if (p.equalsExact(POSITIVE_INFINITY))
			return POSITIVE_INFINITY;
		else
		{
			while (x.isGreaterThan(TWO))
			{
				x=x.divide(TWO);
				adjust++;
			}
			while (x.isLessThan(HALF))
			{
				x=x.multiply(TWO);
				adjust--;
			}
			
			int i;

			sum=ZERO;
			Decimal y=x.subtract(ONE).divide(x.add(ONE));
			Decimal y2=y.multiply(y);
			Decimal term=y;
			// i takes the odd values 1 to 19, giving ten terms, and term holds y^i.
			for (i=1; i<20; i+=2)
			{
				sum=sum.add(term.divide(new Decimal(i)));
				term=term.multiply(y2);
			}
			// adjust is negative when the mantissa was doubled; exponent is this value's stored
			// exponent, which was kept out of x and is restored through LN10.
			sum=sum.multiply(TWO).add(LN2.multiply(new Decimal(adjust))).add(LN10.multiply(new Decimal(exponent)));
			return sum;
		}		
	}
	
	/**
	 * Positive bases use exp(y * ln x). Negative bases are accepted only for whole exponents,
	 * through powInt, and otherwise give NaN. Any exception, such as longValue rejecting an
	 * exponent too large for a long, is turned into NaN.
	 */
	private Decimal pow(Decimal y)
	{
		Decimal x=new Decimal(mantissa,exponent);
		y=new Decimal(y.mantissa,y.exponent);
		if (x.equalsExact(NAN) || y.equalsExact(NAN))
			return NAN;
		else if (y.equalsExact(ZERO))
			return ONE;
		else if (y.equalsExact(ONE))
			return x;
		else if (x.equalsExact(ZERO))
			return ZERO;
		else if (x.equalsExact(ONE))
			return ONE;
		else
		{
			try
			{
				if (x.isGreaterThan(ZERO))
					return y.multiply(x.ln()).exp();
				else if (y.equalsExact(y.integerPart()))
					return x.powInt(y.longValue());
				else
					return NAN;

			}
			catch (Exception e)
			{
				return NAN;
			}
		}		
	}
	
	/**
	 * Computes the root as x^0.5, so negative inputs give NaN because 0.5 is not whole.
	 */
	private Decimal sqrt()
	{
		return pow(HALF);
	}
	
	private Decimal sin()
	{
		Decimal x=new Decimal(mantissa,exponent);
		// twoPiMultiple starts as the leading digits of 2π scaled by the argument's own exponent.
		// The reduction loop subtracts it while it fits, and otherwise divides it by ten by
		// lowering its exponent.
		Decimal twoPiMultiple=new Decimal(6283185307179586477L,exponent);
		Decimal twoPi=PI.multiply(TWO);
		if (x.equalsExact(NAN))
			return NAN;
		else if (x.equalsExact(POSITIVE_INFINITY))
			return NAN;
		else if (x.equalsExact(NEGATIVE_INFINITY))
			return NAN;
		else if (x.equalsExact(PI))
			return ZERO;
		else if (x.equalsExact(ZERO))
			return ZERO;
		else if (x.isLessThan(ZERO))
			return (x.negate().sin().negate());
		else if (x.equalsExact(PI.multiply(TWO)))
			return ZERO;
		else if (x.isGreaterThan(PI.multiply(TWO)))
		{
			while (x.isGreaterThan(twoPi))
			{
				if (x.isGreaterThan(twoPiMultiple))
				     x=x.subtract(twoPiMultiple);
				else
					twoPiMultiple.exponent--;
			}
		}
		// Above π, sin x = -sin(2π - x); between π/2 and π, sin x = sin(π - x). Each recursion
		// moves the argument toward the range where the series below is summed through x^19/19!.
		if (x.isLessThan(PI.multiply(TWO)) && x.isGreaterThan(PI))
		{
			return PI.multiply(TWO).subtract(x).sin().negate();
		}
		else if (x.isGreaterThan(PI.divide(TWO)) && x.isLessThan(PI))
		{
			return PI.subtract(x).sin();
		}
		else
		{
			// Odd powers are built by repeated multiplication by x^2, and each is divided by its
			// stored factorial.
			Decimal xx2=x.multiply(x);
			Decimal xx3=x.multiply(xx2);
			Decimal xx5=xx3.multiply(xx2);
			Decimal xx7=xx5.multiply(xx2);
			Decimal xx9=xx7.multiply(xx2);
			Decimal xx11=xx9.multiply(xx2);
			Decimal xx13=xx11.multiply(xx2);
			Decimal xx15=xx13.multiply(xx2);
			Decimal xx17=xx15.multiply(xx2);
			Decimal xx19=xx17.multiply(xx2);
			Decimal y=x	;

			y=y.subtract(xx3.divide(FACTORIAL_3));
			y=y.add(xx5.divide(FACTORIAL_5));
			y=y.subtract(xx7.divide(FACTORIAL_7));
			y=y.add(xx9.divide(FACTORIAL_9));
			y=y.subtract(xx11.divide(FACTORIAL_11));
			y=y.add(xx13.divide(FACTORIAL_13));
			y=y.subtract(xx15.divide(FACTORIAL_15));
			y=y.add(xx17.divide(FACTORIAL_17));
			y=y.subtract(xx19.divide(FACTORIAL_19));
			return y;
		}
	}
	
	/**
	 * Uses even symmetry and the same 2π reduction as sin, then cos x = sin(x + π/2); exact 0, π
	 * and 2π return 1, -1 and 1 directly.
	 */
	private Decimal cos()
	{
		Decimal x=new Decimal(mantissa,exponent);
		Decimal twoPiMultiple=new Decimal(6283185307179586477L,exponent);
		Decimal twoPi=PI.multiply(TWO);
		if (x.equalsExact(NAN))
			return NAN;
		else if (x.equalsExact(POSITIVE_INFINITY))
			return NAN;
		else if (x.equalsExact(NEGATIVE_INFINITY))
			return NAN;
		else if (x.equalsExact(PI))
			return ONE.negate();
		else if (x.equalsExact(ZERO))
			return ONE;
		else if (x.isLessThan(ZERO))
			return x.negate().cos();
		else if (x.equalsExact(PI.multiply(TWO)))
			return ONE;
		else if (x.isGreaterThan(twoPi))
		{
			while (x.isGreaterThan(twoPi))
			{
				if (x.isGreaterThan(twoPiMultiple))
				     x=x.subtract(twoPiMultiple);
				else
					twoPiMultiple.exponent--;
			}
		}
		return x.add(PI.divide(TWO)).sin();
	}

	private Decimal tan()
	{
		Decimal x=new Decimal(mantissa,exponent);
		// piMultiple is π's digits scaled by the argument's exponent, stepped down by tens in the
		// reduction loop as in sin.
		Decimal piMultiple=new Decimal(PI.mantissa,exponent);
		if (x.equalsExact(NAN))
			return NAN;
		else if (x.equalsExact(POSITIVE_INFINITY))
			return NAN;
		else if (x.equalsExact(NEGATIVE_INFINITY))
			return NAN;
		else if (x.isLessThan(ZERO))
			return x.negate().tan().negate();
		else if (x.isGreaterThan(PI))
		{
			while (x.isGreaterThan(PI))
			{
				if (x.isGreaterThan(piMultiple))
				     x=x.subtract(piMultiple);
				else
					piMultiple.exponent--;
			}
		}
		// After odd symmetry and reduction to at most π, an argument of exactly π/2 gives NaN; any
		// other argument gives sin x / cos x.
		if (x.equalsExact(PI.divide(TWO)))
			return NAN;
		else if (x.equalsExact(PI.divide(TWO).negate()))
			return NAN;
		else
			return x.sin().divide(x.cos());
	}

	/**
	 * Odd symmetry and atan x = π/2 - atan(1/x) bring the argument into 0 to 1 before the
	 * reduction loop and the series through x^17/17.
	 */
	private Decimal atan()
	{
		Decimal x,x2;
		Decimal x3,x5,x7,x9,x11,x13,x15,x17;
		x=new Decimal(mantissa,exponent);
		int adjust=0;
		if (x.equalsExact(NAN))
			return NAN;
		else if (x.equalsExact(POSITIVE_INFINITY))
			return PI.divide(TWO);
		else if (x.equalsExact(NEGATIVE_INFINITY))
			return PI.divide(TWO).negate();
		else if (x.isLessThan(ZERO))
			return x.negate().atan().negate();
		else if (x.isGreaterThan(ONE))
			return PI.divide(TWO).subtract(ONE.divide(x).atan());
		else
		{
			// Each pass applies tan(a - PI/6) = (x - 1/sqrt(3)) / (1 + x/sqrt(3)), shrinking the
			// angle until x is at most seriesLimit, where the series below takes over; adjust passes
			// are added back as adjust * PI/6.
			Decimal seriesLimit=PI.divide(new Decimal(12));
			// tan(π/6) is computed as sqrt(1/3) on each call, which runs through pow, ln and exp.
			Decimal tanSixthPi = ONE.divide(new Decimal(3)).sqrt();
			while (x.isGreaterThan(seriesLimit))
			{
				x=(x.subtract(tanSixthPi)).divide(ONE.add(x.multiply(tanSixthPi)));
				adjust++;
			}
			x2=x.multiply(x);
			x3=x.multiply(x2);
			x5=x3.multiply(x2);
			x7=x5.multiply(x2);
			x9=x7.multiply(x2);
			x11=x9.multiply(x2);
			x13=x11.multiply(x2);
			x15=x13.multiply(x2);
			x17=x15.multiply(x2);
			return x.subtract(x3.divide(new Decimal(3))).add(x5.divide(new Decimal(5))).subtract(x7.divide(new Decimal(7))).add(x9.divide(new Decimal(9))).subtract(x11.divide(new Decimal(11))).add(x13.divide(new Decimal(13))).subtract(x15.divide(new Decimal(15))).add(x17.divide(new Decimal(17))).add(PI.multiply(new Decimal(adjust)).divide(new Decimal(6)));
		}
	}

	/**
	 * Uses asin x = atan(x / sqrt(1 - x^2)). Inputs outside -1 to 1 give NaN, and ±1 are answered
	 * directly because the root is zero there.
	 */
	private Decimal asin()
	{
		Decimal x;
		x=new Decimal(mantissa,exponent);
		if (x.equalsExact(NAN))
			return NAN;
		else if (x.isGreaterThan(ONE))
			return NAN;
		else if (x.isLessThan(ONE.negate()))
			return NAN;
		else if (x.equalsExact(ONE.negate()))
			return PI.divide(TWO).negate();
		else if (x.equalsExact(ONE))
			return PI.divide(TWO);
		else
			return x.divide(((ONE.subtract(x.multiply(x))).sqrt())).atan();
	}
	
	/**
	 * Public entry point to the string constructor.
	 */
	public static Decimal parse(String value) {
		return new Decimal(value);
	}

	/**
	 * Also acts on special values: -99 becomes 99, turning negative infinity into positive
	 * infinity, while NaN keeps mantissa 1.
	 */
	public static Decimal abs(Decimal value) {
		return new Decimal(Math.abs(value.mantissa),value.exponent);
	}

	public static Decimal add(Decimal value1, Decimal value2) {
		return value1.add(value2);
	}

	public static Decimal subtract(Decimal value1, Decimal value2) {
		return value1.subtract(value2);
	}

	public static Decimal multiply(Decimal value1, Decimal value2) {
		return value1.multiply(value2);
	}

	public static Decimal divide(Decimal value1, Decimal value2) {
		return value1.divide(value2);
	}

	public static Decimal exp(Decimal p)
	{
		return p.exp();
	}
	
	public static Decimal ln(Decimal x)
	{
		return x.ln();
	}
	
	/**
	 * Computes ln y / ln 10, with both logarithms taken from ln.
	 */
	public static Decimal log10(Decimal y)
	{
		return y.ln().divide(new Decimal(10).ln());
	}
	
	public static Decimal pow(Decimal x, Decimal y)
	{
		return x.pow(y);
	}

	public static Decimal sqrt(Decimal x)
	{
		return x.sqrt();
	}
	
	public static Decimal sin(Decimal x)
	{
		return x.sin();
	}
	
	public static Decimal cos(Decimal x)
	{
		return x.cos();
	}
	
	public static Decimal tan(Decimal x)
	{
		return x.tan();
	}

	public static Decimal atan(Decimal x)
	{
		return x.atan();
	}
	
	public static Decimal asin(Decimal x)
	{
		return x.asin();
	}

	/**
	 * Packs decimal degrees as D.MMSS: whole degrees, plus whole minutes over 100, plus the
	 * leftover minute fraction times 0.006 (seconds over 10000). For 10.5125, the fraction times
	 * 60 is 30.75 minutes, giving 10 + 0.30 + 0.0045 = 10.3045, which is 10 degrees 30 minutes 45
	 * seconds.
	 */
	public static Decimal decimalToDms(Decimal x)
	{
		Decimal retval;
		retval=new Decimal(x.mantissa,x.exponent);
		// min is computed before the special-value checks; for special inputs it goes unused.
		Decimal min=retval.subtract(retval.integerPart()).multiply(new Decimal(60));
		if (retval.equalsExact(NAN))
			return NAN;
		else if (retval.equalsExact(POSITIVE_INFINITY))
			return POSITIVE_INFINITY;
		else if (retval.equalsExact(NEGATIVE_INFINITY))
			return NEGATIVE_INFINITY;
		else
		{
			retval=retval.integerPart();
		    retval=retval.add(min.integerPart().divide(new Decimal(100)));
		    retval=retval.add(min.subtract(min.integerPart()).multiply(new Decimal(6,-3)));
		}
	    return retval;
	}

	/**
	 * Reverses decimalToDms. D.MMSS is split into degrees, two minute digits and the remaining
	 * seconds fraction, then minutes/60 and seconds/3600 are added. For 10.3045, min is 30.45, so
	 * 30/60 = 0.5 and 0.45/36 = 0.0125 (45/3600), giving about 10.5125.
	 */
	public static Decimal dmsToDecimal(Decimal x)
	{
		Decimal retval;
		// Shifts the input up by 1e-15 before it is split, so a field lying a hair below a whole
		// number truncates to that number rather than one less; the shift also carries a tiny
		// amount into the result.
		x=new Decimal(x.mantissa,x.exponent).add(new Decimal(1,-15));
		retval=new Decimal(x.mantissa,x.exponent);
		Decimal min=retval.subtract(retval.integerPart()).multiply(new Decimal(100));
		Decimal sec=min;
		if (retval.equalsExact(NAN))
			return NAN;
		else if (retval.equalsExact(POSITIVE_INFINITY))
			return POSITIVE_INFINITY;
		else if (retval.equalsExact(NEGATIVE_INFINITY))
			return NEGATIVE_INFINITY;
		else
		   	retval=retval.integerPart();
		min=min.integerPart();
		sec=sec.subtract(sec.integerPart());
		retval=retval.add(min.divide(new Decimal(60)));
		retval=retval.add(sec.divide(new Decimal(36)));
		return retval;
	}

	/**
	 * Range-checks the input, then uses acos x = π/2 - asin x.
	 */
	public static Decimal acos(Decimal x)
	{
		Decimal retval;
		retval=new Decimal(x.mantissa,x.exponent);
		if (retval.equalsExact(NAN))
			return NAN;
		else if (retval.isGreaterThan(ONE))
			return NAN;
		else if (retval.isLessThan(ONE.negate()))
			return NAN;
		else
		{
			return PI.divide(TWO).subtract(retval.asin());
		}
	}

	/**
	 * Multiplies x, x-1, and so on down to 2; 0 and 1 give ONE, and negative x gives NaN. The
	 * product does not wrap: once its exponent passes 15999, normalize turns it into positive
	 * infinity, and further multiplications keep it there.
	 */
	public static Decimal factorial(long x)
	{
		Decimal retval=ONE;

		if (x<0)
			return NAN;

		while (x>1)
		{
			retval=retval.multiply(new Decimal(x--));
		}

		return retval;
	}
	
	public static Decimal random()
	{
		Decimal retval=new Decimal();
		Random generator=new Random();
		// Math.abs of a random long, reduced modulo 10^18, becomes the mantissa with exponent -18,
		// so the digits form an 18-place fraction; normalize then strips trailing zeros.
		long x=Math.abs(generator.nextLong())%1000000000000000000L;
		retval.mantissa=x;
		retval.exponent=-18;
		retval.normalize();
		return retval;
	}
	
	/**
	 * Computes the binomial coefficient n! / (c! (n-c)!) from factorial and divide; negative c, c
	 * above n, and n above 4196 give NaN.
	 */
	public static Decimal choose(long n, long c)
	{
		if (c<0)
			return NAN;
		
		if (n<c)
			return NAN;
		
		if (n>4196)
			return NAN;
		
		return factorial(n).divide(factorial(c).multiply(factorial(n-c)));
	}
	
	/**
	 * Computes n! / (n-t)!, the number of ordered selections of t from n, with the same NaN guards
	 * as choose.
	 */
	public static Decimal permutations(long n, long t)
	{
		if (t<0)
			return NAN;
		
		if (n<t)
			return NAN;
		
		if (n>4196)
			return NAN;
		
		return factorial(n).divide(factorial(n-t));
	}
}
