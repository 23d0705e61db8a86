/*
 * Tests Decimal, the calculator's own number type, directly and without the emulator. Values are
 * built with Decimal.parse through d. The tests cover both printed forms, exact addition and
 * subtraction, precision in multiply and divide, rounding to ten digits and conversion to long.
 * They also cover comparisons with NaN and the infinities, and how the math functions behave at
 * and outside their domains.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

/** The rules of the calculator's own decimal arithmetic. */
public class DecimalTest {
    /**
     * NaN and the infinities are parsed from the same names that toString prints.
     */
    private static final Decimal NAN = Decimal.parse("NaN");
    private static final Decimal INFINITY = Decimal.parse("Infinity");
    private static final Decimal MINUS_INFINITY = Decimal.parse("-Infinity");

    private static Decimal d(String value) {
        return Decimal.parse(value);
    }

    @Test
    public void parsesAndPrints() {
        // toString keeps one digit before the point and adds E only when the exponent is not zero,
        // so 5 prints as 5.0. toPlainString writes the value out in full with at least one
        // fraction digit.
        assertEquals("1.23456E-5", d("123.456E-7").toString());
        assertEquals("0.0000123456", d("123.456E-7").toPlainString());
        assertEquals("1.2E3", d("1200").toString());
        assertEquals("1200.0", d("1200").toPlainString());
        assertEquals("-1.25E1", d("-12.5").toString());
        assertEquals("-12.5", d("-12.5").toPlainString());
        assertEquals("5.0", d("5").toString());
        assertEquals("-5.0E-3", d("-5E-3").toString());
        assertEquals("-0.005", d("-5E-3").toPlainString());
        assertEquals("0.0", d("0").toPlainString());
        assertEquals("NaN", NAN.toString());
        assertEquals("Infinity", INFINITY.toPlainString());
        assertEquals("-Infinity", MINUS_INFINITY.toString());
    }

    @Test
    public void addAndSubtractAlignExponents() {
        // 0.1 + 0.2 is exactly 0.3, unlike with binary doubles.
        assertEquals("3.0E-1", d("0.1").add(d("0.2")).toString());
        assertEquals("3.75", d("1.5").add(d("2.25")).toString());
        assertEquals("9.99E-1", Decimal.ONE.subtract(d("0.001")).toString());
        // 1E17 + 1 keeps all 18 digits, but in 1E50 + 1 the 1 falls below the precision kept and
        // is lost.
        assertEquals("100000000000000001.0", d("1E17").add(Decimal.ONE).toPlainString());
        assertEquals("1.0E50", d("1E50").add(Decimal.ONE).toString());
        assertEquals("-1.0E50", Decimal.ONE.subtract(d("1E50")).toString());
        // 9E18 + 9E18 goes past Long.MAX_VALUE and still carries into a new digit.
        assertEquals("1.8E19", d("9E18").add(d("9E18")).toString());
        // Opposite infinities cancel to NaN, as does Infinity minus itself.
        assertEquals("NaN", INFINITY.add(MINUS_INFINITY).toString());
        assertEquals("NaN", INFINITY.subtract(INFINITY).toString());
        assertEquals("-Infinity", Decimal.ONE.subtract(INFINITY).toString());
        // Zero on either side leaves 1E-50 unchanged; the sign follows the order of subtraction.
        assertEquals("1.0E-50", d("1E-50").add(Decimal.ZERO).toString());
        assertEquals("1.0E-50", Decimal.ZERO.add(d("1E-50")).toString());
        assertEquals("1.0E-50", d("1E-50").subtract(Decimal.ZERO).toString());
        assertEquals("-1.0E-50", Decimal.ZERO.subtract(d("1E-50")).toString());
    }

    @Test
    public void multiplyAndDivideKeepPrecision() {
        assertEquals("2.0E-2", d("0.1").multiply(d("0.2")).toString());
        assertEquals("-1.2E1", d("-3").multiply(d("4")).toString());
        // The exact product of these 12-digit numbers must agree in at least its first 17 digits.
        assertTrue(d("123456789012").multiply(d("987654321098")).toString().startsWith("1.2193263113658588"));
        assertEquals(77.58320817870693, Double.parseDouble(d("8.158275989867936758").multiply(d("9.50975528102510546")).toString()), 1e-13);
        // Division keeps 19 significant digits: 1/3 = 0.3333333333333333333.
        assertEquals("3.333333333333333333E-1", Decimal.ONE.divide(d("3")).toString());
        assertEquals("-2.5E-1", d("-1").divide(d("4")).toString());
        // Division by zero gives NaN rather than an infinity, while 1 divided by Infinity gives 0.
        assertEquals("NaN", Decimal.ONE.divide(Decimal.ZERO).toString());
        assertEquals("0.0", Decimal.ONE.divide(INFINITY).toString());
        assertEquals("NaN", INFINITY.divide(INFINITY).toString());
        assertEquals("NaN", INFINITY.multiply(Decimal.ZERO).toString());
        assertEquals("-Infinity", INFINITY.multiply(d("-1")).toString());
        // An exponent of 16000 is out of range, so 1E15999 * 10 overflows to Infinity and 1E-15999
        // / 10 underflows to 0.
        assertEquals("Infinity", d("1E15999").multiply(d("10")).toString());
        assertEquals("0.0", d("1E-15999").divide(d("10")).toString());
    }

    @Test
    public void roundsToTenDigitsHalfAwayFromZero() {
        // round(10) keeps ten significant digits and rounds halves away from zero: ...905 rounds
        // up for either sign, ...904 rounds down.
        assertEquals("1.234567891E10", d("12345678905").round((byte) 10).toString());
        assertEquals("-1.234567891E10", d("-12345678905").round((byte) 10).toString());
        assertEquals("1.23456789E10", d("12345678904").round((byte) 10).toString());
        assertEquals("6.666666667E-1", d("2").divide(d("3")).round((byte) 10).toString());
        // Rounding can carry into a new leading digit: 9999999999.5 becomes 1.0E10.
        assertEquals("1.0E10", d("9999999999.5").round((byte) 10).toString());
    }

    @Test
    public void longValueTruncatesAndRefusesWhatIsNotANumber() {
        // longValue truncates toward zero: 2.9 gives 2 and -2.9 gives -2.
        assertEquals(2, d("2.9").longValue());
        assertEquals(-2, d("-2.9").longValue());
        assertEquals(100000, d("1E5").longValue());
        // Each of NaN, both infinities and 1E19, which is above Long.MAX_VALUE, must throw a
        // RuntimeException.
        for (Decimal value : new Decimal[] { NAN, INFINITY, MINUS_INFINITY, d("1E19") }) {
            try {
                value.longValue();
                fail(value.toString());
            } catch (RuntimeException expected) {
            }
        }
    }

    @Test
    public void comparesWithNaNAndTheInfinities() {
        // Every ordering comparison involving NaN is false, in both directions.
        assertFalse(NAN.isGreaterThan(Decimal.ONE));
        assertFalse(NAN.isLessThan(Decimal.ONE));
        assertFalse(Decimal.ONE.isGreaterThan(NAN));
        assertFalse(Decimal.ONE.isLessThan(NAN));
        assertTrue(INFINITY.isGreaterThan(d("1E15000")));
        assertTrue(Decimal.ONE.isGreaterThan(MINUS_INFINITY));
        assertTrue(MINUS_INFINITY.isLessThan(INFINITY));
        // Infinity is not greater than itself, and -Infinity is not greater than anything finite.
        assertFalse(INFINITY.isGreaterThan(INFINITY));
        assertFalse(MINUS_INFINITY.isGreaterThan(Decimal.ONE));
        assertTrue(d("-1").isGreaterThan(d("-2")));
        assertTrue(d("-1").isLessThan(Decimal.ZERO));
        assertFalse(d("0.5").isLessThan(d("0.25")));
        // Comparison weighs the exponent, so 1E20 > 9E19 even though 1 < 9.
        assertTrue(d("1E20").isGreaterThan(d("9E19")));
        assertTrue(d("0.25").isLessThan(d("2.5")));
    }

    @Test
    public void functionsOutsideTheirDomain() {
        // Arguments outside a function's domain give NaN instead of throwing.
        assertEquals("NaN", Decimal.ln(Decimal.ZERO).toString());
        assertEquals("NaN", Decimal.ln(d("-1")).toString());
        // A negative base is accepted only with an integer exponent: (-2)^3 = -8, but (-2)^0.5 is
        // NaN.
        assertEquals("-8.0", Decimal.pow(d("-2"), d("3")).toString());
        assertEquals("NaN", Decimal.pow(d("-2"), d("0.5")).toString());
        assertEquals("Infinity", Decimal.exp(d("40000")).toString());
        assertEquals("NaN", Decimal.asin(d("2")).toString());
        assertEquals("NaN", Decimal.acos(d("-1.5")).toString());
        // factorial(0) = 1, while a negative factorial or choose(5, 6), with k above n, gives NaN.
        assertEquals("NaN", Decimal.factorial(-1).toString());
        assertEquals("1.0", Decimal.factorial(0).toString());
        assertEquals("NaN", Decimal.choose(5, 6).toString());
        // permutations with n = 5000 gives NaN, even for k = 1.
        assertEquals("NaN", Decimal.permutations(5000, 1).toString());
        assertEquals("NaN", Decimal.sin(INFINITY).toString());
    }

    @Test
    public void reducesLargeAnglesAndNegativeArguments() {
        for (double x : new double[] { 7, 100, -1, 12345.678 }) {
            // Results are checked against Math to 1e-12 (1e-11 for tan), covering negative angles
            // and 12345.678 radians.
            assertEquals(Math.sin(x), Double.parseDouble(Decimal.sin(d("" + x)).toString()), 1e-12);
            assertEquals(Math.cos(x), Double.parseDouble(Decimal.cos(d("" + x)).toString()), 1e-12);
            assertEquals(Math.tan(x), Double.parseDouble(Decimal.tan(d("" + x)).toString()), 1e-11);
        }
        for (double x : new double[] { 2, 0.9, -0.3 })
            assertEquals(Math.atan(x), Double.parseDouble(Decimal.atan(d("" + x)).toString()), 1e-12);
        // Also covers ln below 1 and exp of a negative argument.
        assertEquals(Math.log(0.001), Double.parseDouble(Decimal.ln(d("0.001")).toString()), 1e-12);
        assertEquals(Math.exp(-5.5), Double.parseDouble(Decimal.exp(d("-5.5")).toString()), 1e-12);
    }
}
