/*
 * Tests, through the running MIDlet, the rules that decide what the display shows. These include
 * when results are plain or scientific, what happens when an exponent needs more than two digits,
 * and how many digits each base accepts. They also cover how negative values look outside base ten
 * and where the keypad cursor stops. Glyph checks compare the canvas's private slot images, by
 * identity, against its glyph table.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The rules behind what the calculator's display shows. */
public class DisplayRulesTest extends CalculatorTestBase {

    @Test
    public void formatsPlainAndScientific() throws Exception {
        // 1E15 stays in scientific form, while 1.5E3 prints as 1500 and 1.50 as 1.5, with trailing
        // zeros dropped.
        assertEquals("1E15", calc("1", "exp", "1", "5", "eq"));
        assertEquals("1500", calc("1", ".", "5", "exp", "3", "eq"));
        assertEquals("123.45", calc("1", ".", "2", "3", "4", "5", "exp", "2", "eq"));
        assertEquals("1200", calc("1", "2", "0", "0", "eq"));
        assertEquals("1.5", calc("1", ".", "5", "0", "eq"));
        assertEquals("0.0015", calc("1", ".", "5", "exp", "3", "+/-", "eq"));
        // 2/3 has no exact ten-digit plain form, so it is rounded and shown as 6.666666667E-1.
        assertEquals("6.666666667E-1", calc("2", "/", "3", "eq"));
        assertEquals("-1.23456789E11", calc("1", "2", "3", "4", "5", "6", "7", "8", "9", "+/-", "*", "1", "0", "0", "0", "eq"));
    }

    @Test
    public void exponentsPastTheDisplay() throws Exception {
        // 1E99 * 10 = 1E100 would need three exponent digits, so it shows as 10E99 instead.
        assertEquals("10E99", calc("1", "exp", "9", "9", "*", "1", "0", "eq"));
        // 1E198 cannot be shown at all and becomes NaN, while 1E-100 underflows to 0.
        assertEquals("NaN", calc("c", "1", "exp", "9", "9", "*", "1", "exp", "9", "9", "eq"));
        assertEquals("0", calc("c", "1", "exp", "9", "9", "+/-", "/", "1", "0", "eq"));
    }

    @Test
    public void rangeOfEachBase() throws Exception {
        // Each base takes at most eleven digits, so the twelfth is ignored. That gives 2^11-1 =
        // 2047, 8^11-1 = 8589934591 and 16^11-1 = 17592186044415, and one more overflows to NaN.
        assertEquals("2047", calc("mode", "7", "1", "1", "1", "1", "1", "1", "1", "1", "1", "1", "1", "1"));
        assertEquals("8589934591", calc("mode", "8", "7", "7", "7", "7", "7", "7", "7", "7", "7", "7", "7", "7"));
        assertEquals("NaN", calc("+", "1", "eq"));
        assertEquals("17592186044415", calc("ac", "mode", "9", "dms", "dms", "dms", "dms", "dms", "dms", "dms",
                "dms", "dms", "dms", "dms", "dms"));
        // del in hexadecimal drops the last digit, leaving 0x12 = 18.
        assertEquals("18", calc("ac", "mode", "9", "1", "2", "3", "del"));
    }

    @Test
    public void negativeValuesOutsideBaseTenShowTheirComplement() throws Exception {
        Image[] glyphs = (Image[]) field("displayImages");
        // -5 in binary shows as 11111111011, the eleven-digit complement 2048-5 = 2043.
        press("mode", "7", "1", "0", "1", "+/-");
        Image[] slots = (Image[]) field("slotImages");
        String shown = "11111111011";
        for (int i = 0; i < shown.length(); i++)
            assertSame("slot " + (i + 1), glyphs[60 + shown.charAt(i) - '0'], slots[i + 1]);
        assertSame(glyphs[99], slots[17]);
        press("mode", "9", "2", "5", "5", "+/-");
        // -0x255 shows as FFFFFFFFDAB
        assertSame(glyphs[75], slots[8]);
        assertSame(glyphs[73], slots[9]);
        assertSame(glyphs[70], slots[10]);
        assertSame(glyphs[71], slots[11]);
    }

    @Test
    public void cursorStaysOnTheKeypad() throws Exception {
        // Up or left from the top-left key leaves the cursor at (0, 0). Eight moves right and down
        // stop at column 5, row 6. Moving the cursor leaves the display at 0.
        canvas.keyPressed(-59);
        canvas.keyPressed(-61);
        assertEquals(0, field("cursorCol"));
        assertEquals(0, field("cursorRow"));
        for (int i = 0; i < 8; i++) {
            canvas.keyPressed(-62);
            canvas.keyPressed(-60);
        }
        assertEquals(5, field("cursorCol"));
        assertEquals(6, field("cursorRow"));
        assertEquals("0", display());
    }
}
