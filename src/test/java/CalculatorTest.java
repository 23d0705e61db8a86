/*
 * Drives the calculator MIDlet from start to finish through CalculatorTestBase. Each test starts a
 * new headless host, then presses keys either by label or by raw key code on the canvas. It then
 * checks the display text, or the canvas's private fields, against the values the calculator is
 * expected to produce. Consecutive calc calls carry state: each one continues from what the
 * previous keys left unless it begins with c or ac. The persistence tests rely on a fixed order:
 * store with min, end the MIDlet, then restart() in the same host so the record store survives.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.SoftButton;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

/** One test for each job of the calculator, run through the MIDlet as the handset starts it. */
public class CalculatorTest extends CalculatorTestBase {

    @Test
    public void startShowsZeroAndRestoresSavedMemory() throws Exception {
        assertSame(canvas, current(CalculatorCanvas.class));
        assertEquals("0", display());
        press("4", "2", "min");
        // Key code -12 ends the MIDlet and writes memory to the record store, as
        // endKeySavesMemoryAndExits checks. After restart the display is back at 0, but mr recalls
        // 42.
        canvas.keyPressed(-12);
        restart();
        assertEquals("0", display());
        assertEquals("42", calc("mr"));
    }

    @Test
    public void numberEntry() throws Exception {
        assertEquals("123.56", calc("1", "2", "3", ".", "5", "6"));
        // After exp, +/- negates the exponent instead of the mantissa, giving 2E-3 rather than
        // -2E3.
        assertEquals("2E-3", calc("c", "2", "exp", "3", "+/-"));
        assertEquals("-2", calc("c", "2", "+/-"));
        assertEquals("123", calc("c", "1", "2", "3", "4", "del"));
        // del inside the exponent removes its only digit, and an empty exponent is not shown,
        // leaving 5.
        assertEquals("5", calc("c", "5", "exp", "3", "del"));
        assertEquals("0", calc("7", "ac"));
        // 10 digits, 11 places with the point, 2 exponent digits
        assertEquals("1234567890", calc("c", "1", "2", "3", "4", "5", "6", "7", "8", "9", "0", "1"));
        // With the point counted as a place, 12345.67890 already fills all 11 places, so the final
        // 1 is dropped.
        assertEquals("12345.67890", calc("c", "1", "2", "3", "4", "5", ".", "6", "7", "8", "9", "0", "1"));
        // Ten digits fill the mantissa, so neither the point nor the 1 after it is taken.
        assertEquals("1234567890", calc("c", "1", "2", "3", "4", "5", "6", "7", "8", "9", "0", ".", "1"));
        // Only two exponent digits are accepted, so the 3 is ignored and the exponent stays at 12.
        assertEquals("1E12", calc("c", "1", "exp", "1", "2", "3"));
    }

    @Test(timeout = 20000)
    public void arithmetic() throws Exception {
        // Multiplication binds tighter than addition: 2 + 3*4 = 14, whereas the bracketed form on
        // the next line gives 20.
        assertEquals("14", calc("2", "+", "3", "*", "4", "eq"));
        assertEquals("20", calc("(", "2", "+", "3", ")", "*", "4", "eq"));
        // eq closes an open bracket: 2*(3+4) = 14.
        assertEquals("14", calc("2", "*", "(", "3", "+", "4", "eq"));
        // An operator pressed straight after another replaces it, so 3 + * 4 is 3*4 = 12.
        assertEquals("12", calc("3", "+", "*", "4", "eq"));
        assertEquals("0.75", calc("3", "/", "4", "-", "0", "eq"));
        // "*" steps through * / + -, pressing each: the last one pressed wins
        press("8");
        // Two presses of the star key select /, so 8/2 = 4.
        canvas.keyPressed(Canvas.KEY_STAR);
        canvas.keyPressed(Canvas.KEY_STAR);
        assertEquals("4", calc("2", "eq"));
        press("8");
        // Four presses step through * / + - and stop on -, so 8-2 = 6.
        for (int i = 0; i < 4; i++)
            canvas.keyPressed(Canvas.KEY_STAR);
        assertEquals("6", calc("2", "eq"));
        press("1");
        // The pound key enters the point after 1, so the 5 typed next makes 1.5.
        canvas.keyPressed(Canvas.KEY_POUND);
        assertEquals("1.5", calc("5"));
        assertEquals("NaN", calc("c", "1", "/", "0", "eq"));
        // Once NaN shows, digits and operators keep it there; c returns the display to 0 and
        // ordinary sums work again.
        assertEquals("NaN", calc("5", "+", "1"));
        assertEquals("0", calc("c"));
        assertEquals("4", calc("2", "+", "2", "eq"));
        // The second ac discards the pending ( 5 +, so only (2*3) is evaluated, giving 6.
        assertEquals("6", calc("ac", "(", "5", "+", "ac", "(", "2", "*", "3", ")", "eq"));
        assertEquals("NaN", calc("(", "5", "/", "0", "/", "eq"));
    }

    @Test
    public void powersAndOneNumberFunctions() throws Exception {
        assertEquals("9", calc("3", "xx"));
        // inv before xx takes the square root instead of squaring: 16 gives 4.
        assertEquals("4", calc("1", "6", "inv", "xx"));
        assertEquals("1024", calc("2", "x^y", "1", "0", "eq"));
        // inv x^y takes the y-th root: the cube root of 27 is 3.
        assertEquals("3", calc("2", "7", "inv", "x^y", "3", "eq"));
        assertEquals("0.25", calc("4", "rcp"));
        // inv mc gives the factorial: 5! = 120.
        assertEquals("120", calc("5", "inv", "mc"));
        assertEquals("20", calc("5", "npr", "2", "eq"));
        // npr gives permutations (5*4 = 20); with inv it gives combinations (20/2 = 10).
        assertEquals("10", calc("5", "inv", "npr", "2", "eq"));
        assertEquals("3.141592654", calc("pi"));
        double random = Double.parseDouble(calc("ran"));
        // ran is expected to give a value in [0, 1), so only its range is checked.
        assertTrue(random >= 0 && random < 1);
    }

    @Test
    public void logarithms() throws Exception {
        assertEquals("2.302585093", calc("1", "0", "ln"));
        assertEquals("3", calc("1", "0", "0", "0", "log"));
        // inv ln raises e and inv log raises 10: e^1 = 2.718281828 and 10^2 = 100.
        assertEquals("2.718281828", calc("1", "inv", "ln"));
        assertEquals("100", calc("2", "inv", "log"));
        assertEquals("NaN", calc("0", "ln"));
    }

    @Test
    public void trigonometry() throws Exception {
        // Angles start in degrees, so sin 30 = 0.5.
        assertEquals("0.5", calc("3", "0", "sin"));
        assertEquals("0.5", calc("6", "0", "cos"));
        assertEquals("1", calc("4", "5", "tan"));
        assertEquals("30", calc(".", "5", "inv", "sin"));
        assertEquals("60", calc(".", "5", "inv", "cos"));
        assertEquals("45", calc("1", "inv", "tan"));
        // mode 5 switches angles to radians, so sin 1 = 0.8414709848, and inv sin 1 gives pi/2.
        assertEquals("8.414709848E-1", calc("mode", "5", "1", "sin"));
        assertEquals("1.570796327", calc("1", "inv", "sin"));
        // mode 6 switches to grads: sin 100 = 1, and inv sin 1 gives 100 back.
        assertEquals("1", calc("mode", "6", "1", "0", "0", "sin"));
        assertEquals("100", calc("1", "inv", "sin"));
        // Two inv presses select the hyperbolic functions. These ignore the grads setting still in
        // force: sinh 1, cosh 1 and tanh 1.
        assertEquals("1.175201194", calc("1", "inv", "inv", "sin"));
        assertEquals("1.543080635", calc("1", "inv", "inv", "cos"));
        assertEquals("7.61594156E-1", calc("1", "inv", "inv", "tan"));
        // Three inv presses select the inverse hyperbolic functions, undoing the results above:
        // asinh 1.175201194 = 1, acosh 1.543080635 = 1, atanh 0.5 = 0.5493061443.
        assertEquals("1", calc("1", ".", "1", "7", "5", "2", "0", "1", "1", "9", "4", "inv", "inv", "inv", "sin"));
        assertEquals("1", calc("1", ".", "5", "4", "3", "0", "8", "0", "6", "3", "5", "inv", "inv", "inv", "cos"));
        assertEquals("5.493061443E-1", calc(".", "5", "inv", "inv", "inv", "tan"));
    }

    @Test
    public void degreesMinutesSeconds() throws Exception {
        // dms turns decimal degrees into degrees-minutes-seconds: 1.51 = 1 degree, 30.6 minutes =
        // 1 degree 30 minutes 36 seconds, shown as 1.3036. inv dms converts it back.
        assertEquals("1.3036", calc("1", ".", "5", "1", "dms"));
        assertEquals("1.51", calc("inv", "dms"));
    }

    @Test
    public void memory() throws Exception {
        assertEquals("5", calc("5", "min", "c", "mr"));
        // m+ adds to memory (5+3 = 8); with inv it subtracts (8-2 = 6).
        assertEquals("8", calc("3", "m+", "mr"));
        assertEquals("6", calc("2", "inv", "m+", "mr"));
        assertEquals("0", calc("mc", "mr"));
    }

    @Test
    public void constants() throws Exception {
        // con followed by a key recalls a constant; inv in between picks a second constant on the
        // same key.
        assertEquals("299792458", calc("con", "3"));
        assertEquals("3.28984196E15", calc("con", "inv", "3"));
        assertEquals("-273.15", calc("con", "exp"));
    }

    @Test
    public void bases() throws Exception {
        // mode 7 enters binary. The display text stays decimal while the slots show binary digits,
        // so 101 reads as 5.
        assertEquals("5", calc("mode", "7", "1", "0", "1"));
        // In binary, the inv-shifted keys act bitwise on 1100 and 1010. inv ) gives AND 1000 = 8,
        // inv min gives OR 1110 = 14, and inv mr gives XOR 0110 = 6.
        assertEquals("8", calc("c", "1", "1", "0", "0", "inv", ")", "1", "0", "1", "0", "eq"));
        assertEquals("14", calc("c", "1", "1", "0", "0", "inv", "min", "1", "0", "1", "0", "eq"));
        assertEquals("6", calc("c", "1", "1", "0", "0", "inv", "mr", "1", "0", "1", "0", "eq"));
        // inv ( gives the bitwise complement, ~5 = -6, while +/- simply negates 5 to -5.
        assertEquals("-6", calc("c", "1", "0", "1", "inv", "("));
        assertEquals("-5", calc("c", "1", "0", "1", "+/-"));
        // Eleven ones make 2047; adding 1 goes past the binary range and gives NaN.
        assertEquals("NaN", calc("c", "1", "1", "1", "1", "1", "1", "1", "1", "1", "1", "1", "+", "1", "eq"));
        assertEquals("63", calc("c", "mode", "8", "7", "7"));
        // In hexadecimal (mode 9) function keys act as digits: sin and dms give 0xAF = 175; cos,
        // x^y and xx give 0xBED = 3053; tan gives 0xC = 12.
        assertEquals("175", calc("mode", "9", "sin", "dms"));
        assertEquals("3053", calc("c", "cos", "x^y", "xx"));
        assertEquals("12", calc("c", "tan"));
        // mode 0 returns to decimal and keeps 12; sin then works in degrees again.
        assertEquals("12", calc("mode", "0"));
        assertEquals("0.5", calc("3", "0", "sin"));
    }

    @Test
    public void statistics() throws Exception {
        // mode . enters statistics, where m+ adds the data points 2, 4 and 9. mc gives the count 3
        // and mr the mean 5. min gives the population standard deviation, sqrt((9+1+16)/3) =
        // 2.943920289.
        press("mode", ".", "2", "m+", "4", "m+", "9", "m+");
        assertEquals("3", calc("mc"));
        assertEquals("5", calc("mr"));
        assertEquals("2.943920289", calc("min"));
        // Leaving and re-entering statistics clears the data, so the count is 0.
        assertEquals("0", calc("mode", ".", "mode", ".", "mc"));
    }

    @Test
    public void keyHistoryAndBack() throws Exception {
        // inv then mode opens a Form whose first item lists the keys pressed, newest first, each
        // followed by |.
        press("1", "+", "2", "inv", "mode");
        Form form = (Form) current(Form.class);
        assertEquals("inv|2|+|1|", ((StringItem) form.get(0)).getText());
        Device device = DeviceFactory.getDevice();
        // The host puts the command on a soft button after the form is shown, so wait for it.
        for (int i = 0; i < 500 && Display.getDisplay(midlet).getCurrent() == form; i++) {
            for (Object button : device.getSoftButtons()) {
                SoftButton soft = (SoftButton) button;
                if (soft.getCommand() != null && soft.getCommand().getLabel().equals("Back"))
                    ((J2SEInputMethod) device.getInputMethod()).buttonPressed((J2SEButton) soft, '\0');
            }
            Thread.sleep(10);
        }
        assertSame(canvas, current(CalculatorCanvas.class));
        // Back returns to the canvas with 1 + 2 still pending, so eq gives 3.
        assertEquals("3", calc("eq"));
    }

    @Test
    public void endKeySavesMemoryAndExits() throws Exception {
        press("7", "min");
        canvas.keyPressed(-12);
        // After -12 the MIDlet is no longer current, and memory is stored as the text of a double,
        // here 7.0.
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
        assertEquals("7.0", savedMemory());
    }

    @Test
    public void exitApplicationSavesMemoryAndExits() throws Exception {
        press("9", "min");
        midlet.exitApplication();
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
        assertEquals("9.0", savedMemory());
        restart();
        assertEquals("9", calc("mr"));
    }

    private String savedMemory() throws Exception {
        RecordStore store = RecordStore.openRecordStore("CalculatorStore", false);
        // The newest record is read as the one with ID one below getNextRecordID, and its bytes
        // are taken as text.
        String memory = new String(store.getRecord(store.getNextRecordID() - 1));
        store.closeRecordStore();
        return memory;
    }

    @Test
    public void displaySlotsHoldGlyphs() throws Exception {
        // slotImages holds one Image per display position. assertSame checks that each slot holds
        // the very Image from this glyph table, not an equal copy.
        Image[] glyphs = (Image[]) field("displayImages");
        press("2", ".", "5", "+/-");
        Image[] slots = (Image[]) field("slotImages");
        assertSame(glyphs[65], slots[11]);
        assertSame(glyphs[78], slots[10]);
        assertSame(glyphs[62], slots[9]);
        assertSame(glyphs[79], slots[8]);
        assertSame(glyphs[80], slots[7]);
        assertSame(glyphs[102], slots[17]);
        press("c", "1", "exp", "1", "5", "+/-");
        assertSame(glyphs[91], slots[12]);
        assertSame(glyphs[82], slots[13]);
        assertSame(glyphs[86], slots[14]);
        press("min", "c", "1", "/", "0", "eq");
        assertSame(glyphs[106], slots[16]);
        // After 1/0 the slots hold this fixed pattern of glyph indices, one per position.
        int[] error = { 80, 80, 80, 80, 80, 80, 80, 74, 76, 76, 77, 76, 92, 92, 92 };
        for (int i = 0; i < error.length; i++)
            assertSame("slot " + i, glyphs[error[i]], slots[i]);
    }
}
