/*
 * Implements a scientific calculator screen for a MIDP device: phone keys or a movable cursor
 * select buttons on a 7-row, 6-column grid, keyPressed rewrites the button name according to the
 * active modifier flags, and pressKey applies that name to the shared state. That state covers the
 * display text, per-parenthesis operator and operand stacks, memory, statistics sums, numeric base
 * and angle mode. After every key pressKey calls updateDisplay, which turns displayText into glyph
 * images in slotImages. A thread started by the constructor repaints about every 100 ms, and paint
 * draws slotImages and the button cursor. Memory survives restarts: saveState writes it to a
 * record store on exit, and the constructor reads it back and deletes the store.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The <code>Canvas</code> subclass, containing the actual calculator
 * application.
 */
public final class CalculatorCanvas extends Canvas implements Runnable {
    /**
     * Started at the end of the constructor; its loop in run ends only when the thread is
     * interrupted.
     */
    private Thread thread; // Thread driving the periodic display refresh
    /**
     * Sparse table: only the indices loaded in the constructor are filled. updateDisplay draws
     * 60–69 for characters 0–9, 70–75 for a–f, 78 for '.', 79 for '-' and 80 for an empty mantissa
     * cell; 81–91 are the exponent equivalents and 92 an empty exponent cell; 99–117 are
     * indicators and the background.
     */
    private Image[] displayImages; // All images used
    private MIDlet midlet; // Current MIDlet
    /**
     * Column 0–5 of the button grid; the button index everywhere is cursorCol + cursorRow * 6.
     */
    private int cursorCol; // Button X cursor
    /**
     * Row 0–6; paint draws rows 0–2 with an 8-pixel pitch and rows 3–6 with a 10-pixel pitch.
     */
    private int cursorRow; // Button Y cursor

    /**
     * Set just before the key history form is shown, so getPreviousDisplayable can return the
     * screen that was current before it.
     */
    private Displayable previousDisplayable; // Previous screen

    /**
     * Holds the value as decimal text even in binary, octal or hex mode; updateDisplay converts it
     * only for drawing. Text containing NaN or Infinity is an error state in which pressKey
     * ignores every key except c and ac.
     */
    private String displayText; // Display contents
    /**
     * One of D, R or G; selects the factor π/180, 1 or π/200 applied to trigonometric arguments in
     * pressKey.
     */
    private String angleMode; // Angle mode
    /**
     * When set, keyPressed swaps the lower buttons for constant codes C00–C19, or C20–C39 with the
     * second function.
     */
    private boolean constantMode; // Constant choose mode
    /**
     * Set by inv and cleared by any key other than inv and con, so it affects only the next key.
     */
    private boolean secondFunction; // Second function flag
    /**
     * Cycles together with secondFunction on repeated inv presses; see the inv handling in
     * pressKey.
     */
    private boolean hyperbolicFlag; // Hyperbolic function flag
    /**
     * Set by mode; the next key chooses angle mode, base or statistics mode, and any other key
     * clears it.
     */
    private boolean modeSelection; // Mode selection flag
    /**
     * Current nesting level, 0–8; it indexes the second dimension of both stacks and the entries
     * of operatorCount and lastOperators.
     */
    private int parenDepth; // Parenthesis depth

    /**
     * Indexed [level][depth]: four stack levels for each of ten depths; operatorCount[depth] says
     * how many levels are filled.
     */
    private String[][] operandStack; // Operand stack
    /**
     * Parallel to operandStack: operatorStack[i][d] is the operator typed after the operand
     * operandStack[i][d].
     */
    private String[][] operatorStack; // Operator stack
    /**
     * Filled levels per depth; reset to 0 by eq, ')' and ac.
     */
    private int[] operatorCount; // Operator-operand stack depth
    /**
     * Decimal text; written by saveState and restored by the constructor, and a nonzero value
     * lights indicator slot 16.
     */
    private String memory; // Memory
    /**
     * Newest key first, each followed by '|': pressing 1 then + gives '+|1|'. Shown by second
     * function + mode.
     */
    private String historyText; // Key history
    /**
     * Only 2, 8, 10 or 16 are set; constants and scientific functions run only in base 10.
     */
    private int base; // Numeric base
    /**
     * Remaps the memory buttons to statistics keys in keyPressed; cleared by ac and by choosing
     * base 2, 8 or 16.
     */
    private boolean statMode; // Statistics mode
    /**
     * Decides how the next digit is entered: after a function name it starts a new number, after
     * '.' or 'exp' it extends the current one. It also lets a second binary operator replace the
     * first.
     */
    private String[] lastOperators; // Last key pressed per parenthesis depth
    private boolean unusedFlag;
    /**
     * Tells the end of pressKey whether displayText must be passed through formatNumber.
     */
    private boolean valueChanged; // Value changed flag

    /**
     * Running statistics kept as Decimal text; all three are reset to 0 whenever statistics mode
     * is toggled.
     */
    private String deviation; // Standard deviation: current deviation
    private String sumX; // Standard deviation: sum of x's
    private String sampleCount; // Standard deviation: number of samples

    /**
     * 42 button names in row-major order, six per row, indexed by the button index from
     * keyPressed.
     */
    private String[] keyLabels; // Key names
    /**
     * Aligned with keyLabels; only indices 18–20 and 24–40 carry codes, and an empty entry leaves
     * the ordinary name, so other buttons keep working in constant mode.
     */
    private String[] constantCodes; // Constant choose mode keys
    /**
     * Same positions as constantCodes with codes C20–C39; used when secondFunction is set.
     */
    private String[] shiftedConstantCodes; // Second function const-choose keys

    // Images currently shown in the display slots, including the
    // exponent portion and the mode indicators
    private Image[] slotImages;
    /**
     * Construct the canvas from the specified MIDlet
     * 
     * @param m The MIDlet to attach the canvas to
     */
    public CalculatorCanvas(MIDlet m) {
        // Start state: display 0, degrees, base 10, every modifier off and depth 0.
        cursorRow = 0;
        cursorCol = 0;
        midlet = m;
        displayText = "0";
        angleMode = "D";
        hyperbolicFlag = secondFunction = constantMode = modeSelection = statMode = unusedFlag = valueChanged = false;
        historyText = "";
        parenDepth = 0;
        base = 10;

        keyLabels = new String[] { "inv", "con", "mode", "ln", "log", "npr", "sin", "cos", "tan", "xx", "x^y",
                "dms", "(", ")", "min", "mr", "mc", "m+", "1", "2", "3", "ac", "c", "del", "4", "5", "6", "*", "/",
                "rcp", "7", "8", "9", "+", "-", "+/-", "exp", "0", ".", "pi", "ran", "eq" };

        constantCodes = new String[] { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
                "C01", "C02", "C03", "", "", "", "C04", "C05", "C06", "C14", "C15", "C16", "C07", "C08", "C09",
                "C17", "C18", "C19", "C10", "C00", "C11", "C12", "C13", "" };

        shiftedConstantCodes = new String[] { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
                "", "C21", "C22", "C23", "", "", "", "C24", "C25", "C26", "C34", "C35", "C36", "C27", "C28", "C29",
                "C37", "C38", "C39", "C30", "C20", "C31", "C32", "C33", "" };

        // Every depth starts empty; a last key of "0" is not a function name, so the first digit
        // replaces the displayed 0 instead of starting a fresh number.
        operatorCount = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
        lastOperators = new String[] { "0", "0", "0", "0", "0", "0", "0", "0", "0", "0" };
        // Four levels by ten depths; the "nop" fillers have precedence 0.
        operandStack = new String[][] { { "0", "0", "0", "0", "0", "0", "0", "0", "0", "0" },
                { "0", "0", "0", "0", "0", "0", "0", "0", "0", "0" },
                { "0", "0", "0", "0", "0", "0", "0", "0", "0", "0" },
                { "0", "0", "0", "0", "0", "0", "0", "0", "0", "0" } };

        operatorStack = new String[][] {
                { "nop", "nop", "nop", "nop", "nop", "nop", "nop", "nop", "nop", "nop" },
                { "nop", "nop", "nop", "nop", "nop", "nop", "nop", "nop", "nop", "nop" },
                { "nop", "nop", "nop", "nop", "nop", "nop", "nop", "nop", "nop", "nop" },
                { "nop", "nop", "nop", "nop", "nop", "nop", "nop", "nop", "nop", "nop" } };

        deviation = "0";
        sumX = "0";
        sampleCount = "0";
        memory = "0";

        // 120 slots, of which only the indices loaded below are set; the rest stay null.
        displayImages = new Image[120];
        // Slots 0–11 are mantissa cells filled from the right, 12–14 exponent cells, 15–17
        // indicators; paint draws all 18.
        slotImages = new Image[18];

        // A failing resource stops loading at that call, leaving it and every later index null;
        // the exception is printed and construction continues.
        try {
            displayImages[60] = Image.createImage("/disp0.png");
            displayImages[61] = Image.createImage("/disp1.png");
            displayImages[62] = Image.createImage("/disp2.png");
            displayImages[63] = Image.createImage("/disp3.png");
            displayImages[64] = Image.createImage("/disp4.png");
            displayImages[65] = Image.createImage("/disp5.png");
            displayImages[66] = Image.createImage("/disp6.png");
            displayImages[67] = Image.createImage("/disp7.png");
            displayImages[68] = Image.createImage("/disp8.png");
            displayImages[69] = Image.createImage("/disp9.png");
            displayImages[70] = Image.createImage("/dispA.png");
            displayImages[71] = Image.createImage("/dispb.png");
            displayImages[72] = Image.createImage("/dispc.png");
            displayImages[73] = Image.createImage("/dispd.png");
            displayImages[74] = Image.createImage("/dispE.png");
            displayImages[75] = Image.createImage("/dispF.png");
            displayImages[76] = Image.createImage("/dispr.png");
            displayImages[77] = Image.createImage("/dispo.png");
            displayImages[78] = Image.createImage("/dispdot.png");
            displayImages[79] = Image.createImage("/dispmin.png");
            displayImages[80] = Image.createImage("/disp.png");
            displayImages[81] = Image.createImage("/exp0.png");
            displayImages[82] = Image.createImage("/exp1.png");
            displayImages[83] = Image.createImage("/exp2.png");
            displayImages[84] = Image.createImage("/exp3.png");
            displayImages[85] = Image.createImage("/exp4.png");
            displayImages[86] = Image.createImage("/exp5.png");
            displayImages[87] = Image.createImage("/exp6.png");
            displayImages[88] = Image.createImage("/exp7.png");
            displayImages[89] = Image.createImage("/exp8.png");
            displayImages[90] = Image.createImage("/exp9.png");
            displayImages[91] = Image.createImage("/expmin.png");
            displayImages[92] = Image.createImage("/exp.png");
            displayImages[99] = Image.createImage("/bin.png");
            displayImages[100] = Image.createImage("/oct.png");
            displayImages[101] = Image.createImage("/hex.png");
            displayImages[102] = Image.createImage("/moded.png");
            displayImages[103] = Image.createImage("/moder.png");
            displayImages[104] = Image.createImage("/modeg.png");
            displayImages[105] = Image.createImage("/mode.png");
            displayImages[106] = Image.createImage("/modem.png");
            displayImages[107] = Image.createImage("/modeinv.png");
            displayImages[108] = Image.createImage("/modec.png");
            displayImages[111] = Image.createImage("/invhyp.png");
            displayImages[117] = Image.createImage("/modebra.png");
            displayImages[109] = Image.createImage("/back.png");
            displayImages[112] = Image.createImage("/modes.png");
        } catch (Exception e) {
            System.out.println(e.toString());
            e.printStackTrace();
        }

        try {
            // Opened without create, so when no store exists this throws and memory keeps "0".
            // getNextRecordID() - 1 is the ID of the record added last.
            RecordStore rs = RecordStore.openRecordStore("CalculatorStore", false);
            byte[] t = rs.getRecord(rs.getNextRecordID() - 1);
            memory = new String(t);
            rs.closeRecordStore();
            // Deleting after reading means the next saveState starts a new store instead of
            // appending to this one.
            RecordStore.deleteRecordStore("CalculatorStore");
        } catch (Exception e) {
        }
        // Builds slotImages before the first paint; "0" gives one 0 glyph in cell 11.
        updateDisplay(false);
        thread = new Thread(this);
        thread.start();
    }

    /**
     * Requests a repaint and blocks until it is done, then waits 100 ms on this object's monitor;
     * an interrupt leaves the loop and ends the thread.
     */
    public final void run() {
        try {
            while (true) {
                repaint();
                serviceRepaints();
                synchronized (this) {
                    wait(100);
                }
            }
        } catch (InterruptedException e) {

        }
    }

    /**
     * Save calculator state to RMS
     */
    public final void saveState() {
        // Only memory is stored; display, stacks and modes start fresh next time. Exceptions are
        // ignored.
        byte[] b = memory.getBytes();
        try {
            RecordStore rs = RecordStore.openRecordStore("CalculatorStore", true);
            rs.addRecord(b, 0, b.length);
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Handle key presses for button selection
     */
    public final void keyPressed(int keyCode) {
        // Turns a key code into a button index, moving the cursor to the button for number keys,
        // then into a key name passed through the remappings in a fixed order: constant codes, hex
        // letters, statistics, second function, hyperbolic. Codes that only move the cursor or
        // exit leave keyIndex at -1 and press nothing.
        String key;
        int keyIndex;
        key = "";
        keyIndex = -1;
        switch (keyCode) {
        case Canvas.KEY_STAR:
            // Cycle through the four operator buttons
            if (cursorCol == 3 && cursorRow == 4) {
                cursorCol = 4;
                cursorRow = 4;
            } else if (cursorCol == 4 && cursorRow == 4) {
                cursorCol = 3;
                cursorRow = 5;
            } else if (cursorCol == 3 && cursorRow == 5) {
                cursorCol = 4;
                cursorRow = 5;
            } else {
                cursorCol = 3;
                cursorRow = 4;
            }
            keyIndex = cursorCol + cursorRow * 6;
            break;

        // # selects '.' at column 2, row 6, index 38.
        case Canvas.KEY_POUND:
            cursorCol = 2;
            cursorRow = 6;
            keyIndex = 38;
            break;

        // Each number key moves the cursor onto its button so that the index matches cursorCol +
        // cursorRow * 6, e.g. 5 → (1, 4) → 25.
        case Canvas.KEY_NUM0:
            cursorCol = 1;
            cursorRow = 6;
            keyIndex = 37;
            break;

        case Canvas.KEY_NUM1:
            cursorCol = 0;
            cursorRow = 3;
            keyIndex = 18;
            break;

        case Canvas.KEY_NUM2:
            cursorCol = 1;
            cursorRow = 3;
            keyIndex = 19;
            break;

        case Canvas.KEY_NUM3:
            cursorCol = 2;
            cursorRow = 3;
            keyIndex = 20;
            break;

        case Canvas.KEY_NUM4:
            cursorCol = 0;
            cursorRow = 4;
            keyIndex = 24;
            break;

        case Canvas.KEY_NUM5:
            cursorCol = 1;
            cursorRow = 4;
            keyIndex = 25;
            break;

        case Canvas.KEY_NUM6:
            cursorCol = 2;
            cursorRow = 4;
            keyIndex = 26;
            break;

        case Canvas.KEY_NUM7:
            cursorCol = 0;
            cursorRow = 5;
            keyIndex = 30;
            break;

        case Canvas.KEY_NUM8:
            cursorCol = 1;
            cursorRow = 5;
            keyIndex = 31;
            break;

        case Canvas.KEY_NUM9:
            cursorCol = 2;
            cursorRow = 5;
            keyIndex = 32;
            break;

        // Presses whatever button is under the cursor.
        case -11:
            keyIndex = cursorCol + cursorRow * 6;
            break;

        // Presses eq (index 41) without moving the cursor.
        case -4:
            keyIndex = 41;
            break;

        // Stores memory before ending the MIDlet; no calculator key is pressed.
        case -12:
            saveState();
            midlet.notifyDestroyed();
            break;

        // Cursor moves stop at the grid edges (columns 0–5, rows 0–6) and press nothing.
        case -62:
            if (cursorCol < 5)
                cursorCol++;
            repaint();
            break;

        case -61:
            if (cursorCol > 0)
                cursorCol--;
            repaint();
            break;

        case -60:
            if (cursorRow < 6)
                cursorRow++;
            repaint();
            break;

        case -59:
            if (cursorRow > 0)
                cursorRow--;
            repaint();
            break;

        // Presses inv (index 0) directly; the cursor stays where it is.
        case -1:
            keyIndex = 0;
        }
        // Unmapped codes leave key empty, and pressKey is skipped for them at the end.
        if (keyIndex != -1)
            key = keyLabels[keyIndex];
        // Empty table entries keep the ordinary name, so function buttons still work in constant
        // mode; secondFunction picks the C20–C39 table.
        if (constantMode && keyIndex != -1) {
            if (!secondFunction && !constantCodes[keyIndex].equals(""))
                key = constantCodes[keyIndex];
            else if (secondFunction && !shiftedConstantCodes[keyIndex].equals(""))
                key = shiftedConstantCodes[keyIndex];
        }
        // Hex digits A–F reuse the six second-row buttons. This runs before the second-function
        // remapping, so in hex these buttons always enter letters.
        if (base == 16) {
            if (key.equals("sin"))
                key = "A";
            else if (key.equals("cos"))
                key = "B";
            else if (key.equals("tan"))
                key = "C";
            else if (key.equals("xx"))
                key = "D";
            else if (key.equals("x^y"))
                key = "E";
            else if (key.equals("dms"))
                key = "F";
        }

        // Statistics mode takes over the memory buttons: m+ adds a sample, mc shows the count, mr
        // the mean, min the deviation. They are renamed before the second-function block, so
        // second function has no effect on them in this mode.
        if (statMode) {
            if (key.equals("m+"))
                key = "sdx";
            else if (key.equals("mc"))
                key = "sdn";
            else if (key.equals("mr"))
                key = "sde";
            else if (key.equals("min"))
                key = "sds";
        }
        // x:y is the y-th root, applied in pressKey as x^(1/y); '|', '&' and '^' are bitwise or,
        // and, xor on integer parts; not gives -x - 1.
        if (secondFunction) {
            if (key.equals("xx"))
                key = "sqrt";
            else if (key.equals("x^y"))
                key = "x:y";
            else if (key.equals("ln"))
                key = "ex";
            else if (key.equals("dms"))
                key = "idms";
            else if (key.equals("log"))
                key = "tenx";
            else if (key.equals("m+"))
                key = "m-";
            else if (key.equals("min"))
                key = "|";
            else if (key.equals(")"))
                key = "&";
            else if (key.equals("mr"))
                key = "^";
            else if (key.equals("mc"))
                key = "x!";
            else if (key.equals("npr"))
                key = "ncr";
            else if (key.equals("("))
                key = "not";
        }

        // Hyperbolic alone gives sinh, cosh, tanh; with second function the inverse hyperbolics
        // below; second function alone the circular inverses.
        if (!secondFunction && hyperbolicFlag) {
            if (key.equals("tan"))
                key = "tanh";
            else if (key.equals("cos"))
                key = "cosh";
            else if (key.equals("sin"))
                key = "sinh";
        }

        if (secondFunction && hyperbolicFlag) {
            if (key.equals("tan"))
                key = "atanh";
            else if (key.equals("cos"))
                key = "acosh";
            else if (key.equals("sin"))
                key = "asinh";
        }

        if (secondFunction && !hyperbolicFlag) {
            if (key.equals("tan"))
                key = "atan";
            else if (key.equals("cos"))
                key = "acos";
            else if (key.equals("sin"))
                key = "asin";
        }
        // Second function + mode opens the key history instead of pressing mode; the key becomes
        // nop, so pressKey only logs it and clears the modifiers.
        if (secondFunction && key.equals("mode")) {
            Form f = new Form("Key History");
            StringItem s = new StringItem("", historyText);
            Command back = new Command("Back", Command.OK, 1);
            previousDisplayable = Display.getDisplay(midlet).getCurrent();
            f.addCommand(back);
            f.append(s);
            f.setCommandListener(new BackCommandListener(this));
            Display.getDisplay(midlet).setCurrent(f);
            key = "nop";
        }

        // Only button keys reach pressKey; cursor moves and exit change no calculator state.
        if (keyIndex != -1)
            pressKey(key);
    }

    /**
     * Check for key entry validity. Filter out non-digits for the current
     * numeric base.
     * 
     * @param str Key input string to check
     * @return <code>True</code> for a valid string, <code>False</code>
     *         otherwise
     */
    private boolean isDigit(String str) {
        // Accepts one character valid in the current base; hex letters must be uppercase, as
        // keyPressed produces them. In base 8, '8' and '9' are rejected, so those buttons enter no
        // digit.
        if ((base == 2 && (str.equals("0") || str.equals("1"))) || (base == 8 && (str.equals("0")
                || str.equals("1") || str.equals("2") || str.equals("3") || str.equals("4") || str
                .equals("5") || str.equals("6") || str.equals("7"))) || (base == 10 && (str.equals("0")
                || str.equals("1") || str.equals("2") || str.equals("3") || str.equals("4")
                || str.equals("5") || str.equals("6") || str.equals("7") || str.equals("8") || str
                .equals("9"))) || (base == 16 && (str.equals("0") || str.equals("1") || str.equals("2")
                || str.equals("3") || str.equals("4") || str.equals("5") || str.equals("6")
                || str.equals("7") || str.equals("8") || str.equals("9") || str.equals("A")
                || str.equals("B") || str.equals("C") || str.equals("D") || str.equals("E") || str
                .equals("F")))) {
            return true;
        }
        return false;
    }

    /**
     * Check whether or not an operator is a function
     * 
     * @param str Key input string to check
     * @return <code>True</code> for a valid function, <code>False</code>
     *         otherwise
     */
    private static boolean isFunction(String str) {
        // Membership test in pipe-delimited lists: wrapping the name in '|' prevents partial
        // matches, so 'in' is not found inside 'min', while the '|' operator itself is found as
        // '|||'. Digits, '.', exp, '(', c, del and nop are absent, so after them digit entry
        // extends the current number.
        if ("|min|tanh|cosh|sinh|ex|ln|log|tenx|x!|sin|cos|tan|asin|acos|atan|xx|sqrt|x^y|x:y|dms|idms|".indexOf(
                "|" + str + "|") > -1 || "|m+|m-|mr|atanh|acosh|asinh|ncr|npr|bin|oct|dec|hex|pi|ran|+|-|*|/|rcp|not|neg|&|||^|eq|)|"
                .indexOf("|" + str + "|") > -1 || "|sdx|sdn|C00|C01|C02|C03|C04|C05|C06|C07|C08|C09|C10|C11|C12|C13|C14|C15|C16|C17|C18|C19|"
                .indexOf("|" + str + "|") > -1 || "|sde|sds|C20|C21|C22|C23|C24|C25|C26|C27|C28|C29|C30|C31|C32|C33|C34|C35|C36|C37|C38|C39|"
                .indexOf("|" + str + "|") > -1) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Compute the precedence for a given operation
     * 
     * @param str Input operation
     * @return Integer precedence value
     */
    private static int precedence(String str) {
        // Higher binds tighter; eq, ')' and every other name get 0, so pushing them folds the
        // whole level.
        if (str.equals("x^y") || str.equals("x:y") || str.equals("^"))
            return 3;
        if (str.equals("ncr") || str.equals("npr"))
            return 3;
        if (str.equals("/") || str.equals("*") || str.equals("&"))
            return 2;
        if (str.equals("-") || str.equals("+") || str.equals("|"))
            return 1;
        else
            return 0;
    }

    /**
     * Obtain the sign from the provided string
     * 
     * @param str Input string
     * @return Sign, either "-" or empty
     */
    private static String signOf(String str) {
        // Looks only at the first character, so str must not be empty; '-5E-3' gives '-'.
        if (str.charAt(0) == '-')
            return "-";
        else
            return "";
    }

    /**
     * Obtain the mantissa from the provided string
     * 
     * @param str Input string
     * @return Unsigned value without the exponent
     */
    private static String mantissaOf(String str) {
        // '-1.25E-7' gives '1.25'; without an E the unsigned text is returned whole.
        if (str.charAt(0) == '-')
            str = str.substring(1);
        if (str.indexOf("E") < 0)
            return str;
        return str.substring(0, str.indexOf("E"));
    }

    /**
     * Obtain the exponent sign from the provided string
     * 
     * @param str Input string
     * @return Exponent sign, either "-" or empty
     */
    private static String exponentSign(String str) {
        // Needs 'E-' after position 0: '2E-4' gives '-', '2E4' gives ''.
        if (str.indexOf("E-") > 0)
            return "-";
        return "";
    }

    /**
     * Obtain the exponent digits from the provided string
     * 
     * @param str Input string
     * @return Exponent value
     */
    private static String exponentDigits(String str) {
        // Exponent digits without their sign: '2E-4' gives '4', '2E14' gives '14', '2' gives '0'.
        if (str.indexOf("E") < 0)
            return "0";
        if (str.indexOf("E-") > 0)
            return str.substring(str.indexOf("E") + 2);
        return str.substring(str.indexOf("E") + 1);
    }

    /**
     * Format the number for a usable display
     * 
     * @param str Input number
     * @return Formatted number string
     */
    private String formatNumber(String str) {
        // Rounds through Decimal, splits the text into sign, mantissa and exponent, and rebuilds
        // it with at most 11 mantissa characters plus an optional exponent. Positive exponents of
        // 1–9 are folded into the mantissa, and those above 99 are brought down toward 99; 10–99
        // stay in E form; negative exponents whose plain form is short enough are written out
        // plainly.
        String mant;
        String exp;
        String fSign;
        String eSign;
        Decimal d;

        // round((byte) 10) is the Decimal rounding step with argument 10; every later step works
        // on the resulting toString text.
        d = Decimal.parse(str).round((byte) 10);
        str = d.toString();
        fSign = signOf(str);
        eSign = exponentSign(str);
        exp = exponentDigits(str);

        mant = mantissaOf(str);
        // Zeros are stripped only after a point, so '1200' keeps its zeros while '1.500' becomes
        // '1.5'.
        if (mant.indexOf('.') > -1) {
            while (mant.endsWith("0"))
                mant = mant.substring(0, mant.length() - 1);
        }
        // A bare trailing point goes too: '3.' becomes '3'.
        if (mant.endsWith("."))
            mant = mant.substring(0, mant.length() - 1);
        // Shift the point right for a positive exponent above 99 or of 1–9. For '1.5E3', mant
        // '1.5' gives exp 3 - 3 + 1 + 1 = 2 and digits '15'; the loop below then appends zeros to
        // give '1500' with exp 0.
        if (eSign.equals("")
                && (Long.parseLong(exp) > 99 || (Long.parseLong(exp) < 10 && Long.parseLong(exp) > 0))) {
            if (mant.indexOf('.') > 0) {
                exp = "" + (Long.parseLong(exp) - mant.length() + mant.indexOf('.') + 1);
                mant = mant.substring(0, mant.indexOf(".")) + mant.substring(mant.indexOf(".") + 1);
                // When the mantissa has more decimals than the exponent, the point is put back:
                // '1.2345E2' gives exp 2 - 6 + 1 + 1 = -2 and digits '12345', so '123.45' with exp
                // 0.
                if (Long.parseLong(exp) < 0)
                    mant = mant.substring(0, mant.length() + Integer.parseInt(exp)) + "."
                            + mant.substring(mant.length() + Integer.parseInt(exp));
                if (Long.parseLong(exp) < 0)
                    exp = "0";
            }
            // Appends one zero per exponent step while the mantissa is under 11 characters; the
            // loop stops once the exponent is in 10–99, so one above 99 only comes down to 99. A
            // mantissa of '0' gains no zeros.
            while (mant.length() < 11 && Long.parseLong(exp) > 0
                    && (Long.parseLong(exp) > 99 || Long.parseLong(exp) < 10)) {
                if (!mant.equals("0"))
                    mant = mant + "0";
                exp = "" + (Long.parseLong(exp) - 1);
            }
        }
        // A negative exponent that fits: '1.5E-3' gives 3 + 3 = 6 < 11, so the mantissa of
        // d.toPlainString() replaces the E form.
        if (eSign.equals("-") && mant.length() + Long.parseLong(exp) < 11) {
            exp = "0";
            mant = mantissaOf(d.toPlainString());
        }
        // Leading zeros go but a lone '0' stays; '.0015' then regains '0.0015' below.
        while (mant.length() > 1 && mant.startsWith("0"))
            mant = mant.substring(1);

        if (mant.startsWith("."))
            mant = "0" + mant;
        // Cuts, without rounding, to 11 characters with the point counted; an exponent of 0 is
        // dropped.
        if (exp.equals("0"))
            return fSign + mant.substring(0, Math.min(11, mant.length()));
        else
            return fSign + mant.substring(0, Math.min(11, mant.length())) + "E" + eSign + exp;
    }

    /**
     * Press a key
     * 
     * @param key Key name to press
     */
    private void pressKey(String key) {
        // Applies one key name to the state, in an order that matters: clearing and eq folding,
        // the error gate, mode selection, modifier flags, editing keys, memory and statistics,
        // base-10 functions, the operator stack, formatting, digit entry, then parenthesis and
        // lastOperators bookkeeping before the redraw.
        historyText = key + "|" + historyText;
        // c clears only the entry; ac also ends statistics mode and drops every pending operator
        // at every depth.
        if (key.equals("c"))
            displayText = "0";
        if (key.equals("ac"))
            displayText = "0";
        if (key.equals("ac"))
            statMode = false;
        // Every open level is emptied on the way down to depth 0, whose count and last key are
        // reset here.
        while (key.equals("ac") && parenDepth > 0) {
            operatorCount[parenDepth] = 0;
            lastOperators[parenDepth--] = "0";
        }
        if (key.equals("ac"))
            operatorCount[parenDepth] = 0;
        if (key.equals("ac"))
            lastOperators[parenDepth] = "0";
        // ac then goes on as a press of 0: with lastOperators reset to "0" the display stays 0. If
        // mode selection is active, this 0 also selects decimal base.
        if (key.equals("ac"))
            key = "0";
        if (key.equals("eq")) {
            // Presses ")" once per open level so that "eq" then folds depth 0. An error value stops
            // the presses, since ")" then returns before lowering the depth.
            while (parenDepth > 0 && displayText.indexOf("NaN") < 0 && displayText.indexOf("Infinity") < 0)
                pressKey(")");
        }
        // Error gate: only c and ac reset displayText before this point, so while NaN or Infinity
        // is shown every other key is logged and ignored.
        if (displayText.indexOf("NaN") > -1)
            return;
        if (displayText.indexOf("Infinity") > -1)
            return;

        // Mode selection keys: 4, 5, 6 pick D, R, G; '.' toggles statistics and resets its sums;
        // 0, 7, 8, 9 pick base 10, 2, 8, 16 and become dec, bin, oct or hex, function names, so
        // the next digit starts a new number.
        if (modeSelection && key.equals("4")) {
            angleMode = "D";
            key = "nop";
        }
        if (modeSelection && key.equals("5")) {
            angleMode = "R";
            key = "nop";
        }
        if (modeSelection && key.equals("6")) {
            angleMode = "G";
            key = "nop";
        }
        if (modeSelection && key.equals(".")) {
            statMode = !statMode;
            key = "nop";
            deviation = "0";
            sumX = "0";
            sampleCount = "0";
            base = 10;
        }
        if (modeSelection && key.equals("0")) {
            base = 10;
            key = "dec";
        }
        if (modeSelection && key.equals("7")) {
            base = 2;
            statMode = false;
            key = "bin";
        }
        if (modeSelection && key.equals("8")) {
            base = 8;
            statMode = false;
            key = "oct";
        }
        if (modeSelection && key.equals("9")) {
            base = 16;
            statMode = false;
            key = "hex";
        }
        // inv cycles four states, none → second → hyperbolic → second and hyperbolic → none,
        // because hyperbolicFlag flips only when secondFunction was already set.
        if (key.equals("inv"))
            hyperbolicFlag ^= secondFunction;
        if (key.equals("inv"))
            secondFunction = !secondFunction;
        else if (key.equals("con")) {
            constantMode = !constantMode;
            hyperbolicFlag = false;
        } else
            constantMode = secondFunction = hyperbolicFlag = false;
        // Tested after the mode-selection branches above, so mode followed by a digit is handled
        // before the flag clears.
        if (key.equals("mode"))
            modeSelection = !modeSelection;
        else
            modeSelection = false;

        // Opens a level whose entry starts at 0. Depth stops at 8; beyond it '(' only records
        // itself as the last key. The early return leaves lastOperators for the new level as it
        // was.
        if (key.equals("(")) {
            if (parenDepth < 8) {
                displayText = "0";
                parenDepth++;
                updateDisplay(true);
                return;
            }
        }
        // Backspace: other bases drop the last digit by integer division (base 16: 255 → 15);
        // decimal removes the last character, and text longer than 11 characters without E is cut
        // to its first 10.
        if (key.equals("del")) {
            if (base != 10)
                displayText = "" + Long.parseLong(displayText) / base;
            else if (displayText.length() == 1)
                displayText = "0";
            else if (displayText.length() > 11 && displayText.indexOf("E") < 0)
                displayText = displayText.substring(0, 10);
            else
                displayText = displayText.substring(0, displayText.length() - 1);
        }
        // A point left at the end is removed too: '12.5' → '12.' → '12'.
        if (key.equals("del") && displayText.charAt(displayText.length() - 1) == '.')
            displayText = displayText.substring(0, displayText.length() - 1);
        // An exponent marker left without digits is removed: '3E-4' → '3E-' → '3'.
        if (key.equals("del") && displayText.length() > 1) {
            if (displayText.endsWith("E"))
                displayText = displayText.substring(0, displayText.length() - 1);
            else if (displayText.endsWith("E-"))
                displayText = displayText.substring(0, displayText.length() - 2);
        }
        // Sign change acts on the exponent when there is one: '2E5' ↔ '2E-5'; otherwise on the
        // number, leaving 0 unsigned.
        if (key.equals("+/-")) {
            if (displayText.indexOf("E-") > 0)
                displayText = displayText.substring(0, displayText.indexOf("E") + 1)
                        + displayText.substring(displayText.indexOf("E") + 2);
            else if (displayText.indexOf("E") > 0)
                displayText = displayText.substring(0, displayText.indexOf("E") + 1) + "-"
                        + displayText.substring(displayText.indexOf("E") + 1);
            else if (displayText.charAt(0) == '-')
                displayText = displayText.substring(1, displayText.length());
            else if (!displayText.equals("0"))
                displayText = '-' + displayText;
        }
        // In other bases the key becomes neg, a function name, so the next digit starts a new
        // number; decimal +/- is not recorded in lastOperators and entry continues.
        if (base != 10 && key.equals("+/-"))
            key = "neg";
        if (key.equals("sdx")) {
            Decimal n = Decimal.parse(sampleCount);
            Decimal sum = Decimal.parse(sumX);
            Decimal s = Decimal.parse(deviation);
            Decimal x = Decimal.parse(displayText);
            Decimal newS;
            // Running population deviation. With n samples, mean m = sumX/n and deviation s,
            // adding x gives sqrt((n*s*s + n/(n+1)*(m-x)^2)/(n+1)). Entering 2 then 4 gives 0,
            // then sqrt((0 + 1/2*4)/2) = 1.
            if (n.isZero())
                newS = Decimal.ZERO;
            else
                newS = Decimal.sqrt(Decimal.ONE.divide(Decimal.ONE.add(n)).multiply(
                        n.multiply(s.multiply(s)).add(
                                n.divide(Decimal.ONE.add(n)).multiply(sum.divide(n).subtract(x)).multiply(
                                        sum.divide(n).subtract(x)))));
            // Count and sum are updated after the deviation, which needs the old n and the old
            // mean.
            sampleCount = "" + (n.add(Decimal.ONE));
            sumX = "" + (sum.add(x));
            deviation = "" + newS;
        }

        // Memory keys work in every base; memory stays decimal text.
        if (key.equals("min"))
            memory = "" + Decimal.parse(displayText);
        if (key.equals("mc"))
            memory = "0";
        if (key.equals("m+"))
            memory = "" + Decimal.add(Decimal.parse(memory), Decimal.parse(displayText));
        if (key.equals("m-"))
            memory = "" + Decimal.subtract(Decimal.parse(memory), Decimal.parse(displayText));
        // Reference kept so that the comparison below can see whether any branch assigned
        // displayText.
        String previousText = displayText;
        if (key.equals("mr"))
            displayText = "" + memory;
        // Arguments above 100 give NaN; others use the integer part through longValue.
        if (key.equals("x!")) {
            if (Decimal.parse(displayText).isGreaterThan(new Decimal(100)))
                displayText = "NaN";
            else
                displayText = "" + Decimal.factorial(Decimal.parse(displayText).longValue());
        }
        // Bitwise complement written arithmetically as -x - 1, e.g. 5 → -6.
        if (key.equals("not"))
            displayText = "" + Decimal.subtract(Decimal.parse(displayText).negate(), Decimal.ONE);
        // Squaring runs in every base.
        if (key.equals("xx"))
            displayText = "" + Decimal.multiply(Decimal.parse(displayText), Decimal.parse(displayText));

        // Constants and scientific functions run only in decimal; in other bases these keys leave
        // the display unchanged.
        if (base == 10) {

            // Each constant code loads a fixed literal as text; valueChanged then becomes true, so
            // formatNumber normalises it.
            if (key.equals("C00"))
                displayText = "1.602176462E-19";
            if (key.equals("C01"))
                displayText = "12.566370614E-7";
            if (key.equals("C02"))
                displayText = "8.854187816E-12";
            if (key.equals("C03"))
                displayText = "299792458";
            if (key.equals("C04"))
                displayText = "6.67242E-11";
            if (key.equals("C05"))
                displayText = "9.80665";
            if (key.equals("C06"))
                displayText = "6.02214199E23";
            if (key.equals("C07"))
                displayText = "1.3806503E-23";
            if (key.equals("C08"))
                displayText = "8.314472";
            if (key.equals("C09"))
                displayText = "5.67051E-8";
            if (key.equals("C10"))
                displayText = "-273.15";
            if (key.equals("C11"))
                displayText = "22.413996";
            if (key.equals("C12"))
                displayText = "101325";
            if (key.equals("C13"))
                displayText = "6.62606876E-34";
            if (key.equals("C14"))
                displayText = "4.13566727E-15";
            if (key.equals("C15"))
                displayText = "1.054571596E-34";
            if (key.equals("C16"))
                displayText = "7.297352533E-3";
            if (key.equals("C17"))
                displayText = "9.10938188E-31";
            if (key.equals("C18"))
                displayText = "2.81792E-15";
            if (key.equals("C19"))
                displayText = "1.67262158E-27";
            if (key.equals("C20"))
                displayText = "1.6749286E-27";
            if (key.equals("C21"))
                displayText = "1.7608592E11";
            if (key.equals("C22"))
                displayText = "1.0973731534E7";
            if (key.equals("C23"))
                displayText = "3.289841960360E15";
            if (key.equals("C24"))
                displayText = "13.6051413843";
            if (key.equals("C25"))
                displayText = "0.5291772083E-10";
            if (key.equals("C26"))
                displayText = "9.2740154E-24";
            if (key.equals("C27"))
                displayText = "-9.2847701E-24";
            if (key.equals("C28"))
                displayText = "2.002319304386";
            if (key.equals("C29"))
                displayText = "5.0507866E-27";
            if (key.equals("C30"))
                displayText = "1.41060761E-26";
            if (key.equals("C31"))
                displayText = "2.67522128E8";
            if (key.equals("C32"))
                displayText = "1.520993129E-3";
            if (key.equals("C33"))
                displayText = "42.576375";
            if (key.equals("C34"))
                displayText = "1.66053873E-27";
            if (key.equals("C35"))
                displayText = "9.6485309E4";
            if (key.equals("C36"))
                displayText = "2.06783364E-15";
            if (key.equals("C37"))
                displayText = "4.3597482E-18";
            if (key.equals("C38"))
                displayText = "3.7417749E-16";
            if (key.equals("C39"))
                displayText = "1.438769E-2";

            // sqrt, pi, rcp (1 / x), ran, ex, ln, tenx (10^x) and log go to the matching Decimal
            // call; dms and idms go through Decimal.decimalToDms and Decimal.dmsToDecimal.
            if (key.equals("sqrt"))
                displayText = "" + Decimal.sqrt(Decimal.parse(displayText));
            if (key.equals("pi"))
                displayText = "" + Decimal.PI;
            if (key.equals("rcp"))
                displayText = "" + (Decimal.ONE.divide(Decimal.parse(displayText)));
            if (key.equals("ran"))
                displayText = "" + (Decimal.random());
            if (key.equals("ex"))
                displayText = "" + Decimal.exp(Decimal.parse(displayText));
            if (key.equals("ln"))
                displayText = "" + Decimal.ln(Decimal.parse(displayText));
            if (key.equals("tenx"))
                displayText = "" + Decimal.pow(new Decimal(10), Decimal.parse(displayText));
            if (key.equals("log"))
                displayText = "" + Decimal.log10(Decimal.parse(displayText));
            if (key.equals("dms"))
                displayText = "" + Decimal.decimalToDms(Decimal.parse(displayText));
            if (key.equals("idms"))
                displayText = "" + Decimal.dmsToDecimal(Decimal.parse(displayText));
            // Statistics readouts: sds shows the deviation, sdn the count, sde the mean sumX / n.
            if (key.equals("sds"))
                displayText = deviation;
            if (key.equals("sdn"))
                displayText = sampleCount;
            if (key.equals("sde"))
                displayText = "" + Decimal.parse(sumX).divide(Decimal.parse(sampleCount));

            // Hyperbolics from exp: sinh = (e^x - e^-x) / 2, cosh = (e^x + e^-x) / 2, tanh = their
            // ratio.
            if (key.equals("sinh"))
                displayText = "" + Decimal.exp(Decimal.parse(displayText)).subtract(
                        Decimal.exp(Decimal.parse(displayText).negate())).divide(new Decimal(2));
            if (key.equals("cosh"))
                displayText = "" + Decimal.exp(Decimal.parse(displayText)).add(
                        Decimal.exp(Decimal.parse(displayText).negate())).divide(new Decimal(2));
            if (key.equals("tanh"))
                displayText = "" + Decimal.exp(Decimal.parse(displayText)).subtract(
                        Decimal.exp(Decimal.parse(displayText).negate())).divide(
                        Decimal.exp(Decimal.parse(displayText)).add(
                                Decimal.exp(Decimal.parse(displayText).negate())));
            // Inverse hyperbolics via ln: asinh = ln(x + √(x² + 1)), acosh = ln(x + √(x² - 1)),
            // atanh = ln((1 + x) / (1 - x)) / 2.
            if (key.equals("asinh"))
                displayText = "" + Decimal.ln(
                        Decimal.parse(displayText).add(
                                Decimal.sqrt(Decimal.parse(displayText).multiply(Decimal.parse(displayText)).add(
                                        Decimal.ONE))));
            if (key.equals("acosh"))
                displayText = "" + Decimal.ln(
                        Decimal.parse(displayText).add(
                                Decimal.sqrt(Decimal.parse(displayText).multiply(Decimal.parse(displayText)).subtract(
                                        Decimal.ONE))));
            if (key.equals("atanh"))
                displayText = "" + Decimal.ln(
                        Decimal.ONE.add(Decimal.parse(displayText)).divide(
                                Decimal.ONE.subtract(Decimal.parse(displayText)))).divide(new Decimal(2));

            // Degrees and grads are turned into radians first: sin 30 in D uses 30 · π / 180 = π /
            // 6.
            if (key.equals("sin")) {
                if (angleMode.equals("D"))
                    displayText = "" + Decimal.sin(
                            Decimal.parse(displayText).multiply(Decimal.PI).divide(new Decimal(180)));
                else if (angleMode.equals("G"))
                    displayText = "" + Decimal.sin(
                            Decimal.parse(displayText).multiply(Decimal.PI).divide(new Decimal(200)));
                else if (angleMode.equals("R"))
                    displayText = "" + Decimal.sin(Decimal.parse(displayText));

            }
            if (key.equals("cos")) {
                if (angleMode.equals("D"))
                    displayText = "" + Decimal.cos(
                            Decimal.parse(displayText).multiply(Decimal.PI).divide(new Decimal(180)));
                else if (angleMode.equals("G"))
                    displayText = "" + Decimal.cos(
                            Decimal.parse(displayText).multiply(Decimal.PI).divide(new Decimal(200)));
                else if (angleMode.equals("R"))
                    displayText = "" + Decimal.cos(Decimal.parse(displayText));

            }
            if (key.equals("tan")) {
                if (angleMode.equals("D"))
                    displayText = "" + Decimal.tan(
                            Decimal.parse(displayText).multiply(Decimal.PI).divide(new Decimal(180)));
                else if (angleMode.equals("G"))
                    displayText = "" + Decimal.tan(
                            Decimal.parse(displayText).multiply(Decimal.PI).divide(new Decimal(200)));
                else if (angleMode.equals("R"))
                    displayText = "" + Decimal.tan(Decimal.parse(displayText));

            }
            // Inverse results are turned back from radians: asin 1 in D gives (π / 2) / π · 180 =
            // 90, in G 100.
            if (key.equals("asin")) {
                if (angleMode.equals("D"))
                    displayText = "" + Decimal.asin(Decimal.parse(displayText)).divide(Decimal.PI).multiply(
                            new Decimal(180));
                else if (angleMode.equals("G"))
                    displayText = "" + Decimal.asin(Decimal.parse(displayText)).divide(Decimal.PI).multiply(
                            new Decimal(200));
                else if (angleMode.equals("R"))
                    displayText = "" + Decimal.asin(Decimal.parse(displayText));

            }
            if (key.equals("acos")) {
                if (angleMode.equals("D"))
                    displayText = "" + Decimal.acos(Decimal.parse(displayText)).divide(Decimal.PI).multiply(
                            new Decimal(180));
                else if (angleMode.equals("G"))
                    displayText = "" + Decimal.acos(Decimal.parse(displayText)).divide(Decimal.PI).multiply(
                            new Decimal(200));
                else if (angleMode.equals("R"))
                    displayText = "" + Decimal.acos(Decimal.parse(displayText));

            }
            if (key.equals("atan")) {
                if (angleMode.equals("D"))
                    displayText = "" + Decimal.atan(Decimal.parse(displayText)).divide(Decimal.PI).multiply(
                            new Decimal(180));
                else if (angleMode.equals("G"))
                    displayText = "" + Decimal.atan(Decimal.parse(displayText)).divide(Decimal.PI).multiply(
                            new Decimal(200));
                else if (angleMode.equals("R"))
                    displayText = "" + Decimal.atan(Decimal.parse(displayText));

            }
        }
        // Reference comparison: true when a branch above stored a different String object in
        // displayText, which makes formatNumber run below.
        valueChanged = (previousText != displayText);

        // Binary operators, ')' and eq push the key with the current display onto this depth's
        // stack. If the last key at this depth was also a binary operator, the count drops first
        // so the new one replaces it: 2 + * 3 eq gives 6.
        if (key.equals("+") || key.equals("-") || key.equals("*") || key.equals("/") || key.equals("|")
                || key.equals("&") || key.equals("x^y") || key.equals("x:y") || key.equals("npr")
                || key.equals("ncr") || key.equals(")") || key.equals("^") || key.equals("eq")) {
            if (lastOperators[parenDepth].equals("+") || lastOperators[parenDepth].equals("-")
                    || lastOperators[parenDepth].equals("*") || lastOperators[parenDepth].equals("/")
                    || lastOperators[parenDepth].equals("|") || lastOperators[parenDepth].equals("&")
                    || lastOperators[parenDepth].equals("^") || lastOperators[parenDepth].equals("x^y")
                    || lastOperators[parenDepth].equals("x:y") || lastOperators[parenDepth].equals("npr")
                    || lastOperators[parenDepth].equals("ncr")) {
                operatorCount[parenDepth]--;
            }
            // After each fold the stored precedences rise strictly and only 1–3 stay stored, since
            // ')' and eq empty the level, so at most three entries persist and a push needs at
            // most the fourth row.
            operatorStack[operatorCount[parenDepth]][parenDepth] = key;
            operandStack[operatorCount[parenDepth]++][parenDepth] = displayText;
        }
        if (key.equals("+") || key.equals("-") || key.equals("*") || key.equals("/") || key.equals("|")
                || key.equals("&") || key.equals("x^y") || key.equals("x:y") || key.equals("npr")
                || key.equals("ncr") || key.equals(")") || key.equals("^") || key.equals("eq")) {
            String oldDisplay;
            oldDisplay = displayText;
            // Folds while the operator below has precedence at least that of the top one, using
            // its stored left operand and the display as right operand. For 2 + 3 * 4 eq, pushing
            // eq folds 3 * 4 = 12, then 2 + 12 = 14. Equal precedence folds too, so 8 - 3 - 2 eq
            // gives (8 - 3) - 2 = 3.
            while (operatorCount[parenDepth] > 1
                    && precedence(operatorStack[operatorCount[parenDepth] - 2][parenDepth]) >= precedence(operatorStack[operatorCount[parenDepth] - 1][parenDepth])) {
                // x^y raises the stored operand to the display; x:y raises it to 1 / display, so 8
                // x:y 3 gives 2.
                if (operatorStack[operatorCount[parenDepth] - 2][parenDepth].equals("x^y"))
                    displayText = "" + Decimal.pow(Decimal.parse(operandStack[operatorCount[parenDepth] - 2][parenDepth]), Decimal.parse(displayText));
                else if (operatorStack[operatorCount[parenDepth] - 2][parenDepth].equals("x:y"))
                    displayText = "" + Decimal.pow(Decimal.parse(operandStack[operatorCount[parenDepth] - 2][parenDepth]),
                            Decimal.ONE.divide(Decimal.parse(displayText)));
                else if (operatorStack[operatorCount[parenDepth] - 2][parenDepth].equals("+"))
                    displayText = "" + Decimal.add(Decimal.parse(operandStack[operatorCount[parenDepth] - 2][parenDepth]), Decimal.parse(displayText));
                else if (operatorStack[operatorCount[parenDepth] - 2][parenDepth].equals("-"))
                    displayText = "" + Decimal.subtract(Decimal.parse(operandStack[operatorCount[parenDepth] - 2][parenDepth]),
                            Decimal.parse(displayText));
                else if (operatorStack[operatorCount[parenDepth] - 2][parenDepth].equals("*"))
                    displayText = "" + Decimal.multiply(Decimal.parse(operandStack[operatorCount[parenDepth] - 2][parenDepth]),
                            Decimal.parse(displayText));
                else if (operatorStack[operatorCount[parenDepth] - 2][parenDepth].equals("/"))
                    displayText = "" + Decimal.divide(Decimal.parse(operandStack[operatorCount[parenDepth] - 2][parenDepth]),
                            Decimal.parse(displayText));
                else if (operatorStack[operatorCount[parenDepth] - 2][parenDepth].equals("&")) {
                    // Bitwise and, or and xor work on integer parts through longValue; an
                    // exception becomes NaN.
                    try {
                        displayText = "" + (Decimal.parse(operandStack[operatorCount[parenDepth] - 2][parenDepth]).longValue() & Decimal
                                .parse(displayText).longValue());
                    } catch (Exception e) {
                        displayText = "NaN";
                    }
                } else if (operatorStack[operatorCount[parenDepth] - 2][parenDepth].equals("|")) {
                    try {
                        displayText = "" + (Decimal.parse(operandStack[operatorCount[parenDepth] - 2][parenDepth]).longValue() | Decimal
                                .parse(displayText).longValue());
                    } catch (Exception e) {
                        displayText = "NaN";
                    }
                } else if (operatorStack[operatorCount[parenDepth] - 2][parenDepth].equals("^")) {
                    try {
                        displayText = "" + (Decimal.parse(operandStack[operatorCount[parenDepth] - 2][parenDepth]).longValue() ^ Decimal
                                .parse(displayText).longValue());
                    } catch (Exception e) {
                        displayText = "NaN";
                    }
                }
                // npr and ncr pass integer parts to Decimal.permutations and Decimal.choose; an
                // exception becomes NaN.
                if (operatorStack[operatorCount[parenDepth] - 2][parenDepth].equals("npr"))
                    try {
                        displayText = "" + Decimal.permutations(Decimal.parse(operandStack[operatorCount[parenDepth] - 2][parenDepth]).longValue(), Decimal.parse(displayText).longValue());
                    } catch (Exception e) {
                        displayText = "NaN";
                    }
                else if (operatorStack[operatorCount[parenDepth] - 2][parenDepth].equals("ncr"))
                    try {
                        displayText = "" + Decimal.choose(Decimal.parse(operandStack[operatorCount[parenDepth] - 2][parenDepth]).longValue(), Decimal
                                .parse(displayText).longValue());
                    } catch (Exception e) {
                        displayText = "NaN";
                    }
                // Pop: the folded operator's slot takes the top operator, so the pending key moves
                // down one level.
                operatorCount[parenDepth]--;
                operatorStack[operatorCount[parenDepth] - 1][parenDepth] = operatorStack[operatorCount[parenDepth]][parenDepth];
            }

            // ')' and eq always count as a change, so their result is reformatted even when
            // nothing folded, as for 5 eq.
            if (key.equals(")"))
                valueChanged = true;
            else if (key.equals("eq"))
                valueChanged = true;
            else
                valueChanged = (oldDisplay != displayText);
            // The fold result becomes the left operand of the remaining top operator, e.g. 14 for
            // 2 + 3 * 4 eq.
            operandStack[operatorCount[parenDepth] - 1][parenDepth] = displayText;

        }

        // Digit entry runs after this step, so text being typed, such as '1.50', is never
        // reformatted mid-entry.
        if (valueChanged) {
            displayText = formatNumber(displayText);
        }

        // After a function result, '.' or exp starts a fresh number: the display becomes 0, so '.'
        // then 5 gives '0.5'.
        if (base == 10 && isFunction(lastOperators[parenDepth]) && (key.equals(".") || key.equals("exp")))
            displayText = "0";
        // Decimal digit entry follows the last key at this depth. Limits: 10 mantissa characters
        // without a point, 11 with one, at most two exponent digits. After '.', 5 on display 12
        // gives '12.5'; after exp, 4 on 3 gives '3E4'.
        if (base == 10 && isDigit(key)) {
            if (isFunction(lastOperators[parenDepth]))
                displayText = key;
            else if (lastOperators[parenDepth].equals(".") && displayText.indexOf(".") < 0
                    && displayText.indexOf("E") < 0) {
                if (mantissaOf(displayText).length() < 10)
                    displayText = displayText + "." + key;
            } else if (lastOperators[parenDepth].equals("exp") && displayText.indexOf("E") < 0)
                displayText = displayText + "E" + key;
            else if (displayText.equals("0")) // Substitute for leading zero
                displayText = key;
            else if ((displayText.indexOf(".") < 0 && displayText.indexOf("E") < 0 && mantissaOf(displayText)
                    .length() < 10)
                    || (displayText.indexOf(".") > 0 && displayText.indexOf("E") < 0
                            && mantissaOf(displayText).length() < 11)
                    || (displayText.indexOf("E") > 0 && exponentDigits(displayText).length() < 2))
                displayText = displayText + key;
        }

        // Other bases build the value as a decimal long, value · base + digit: base 16, display 1,
        // key A → 16 + 10 = 26. Entry stops once the value has 11 digits in that base.
        if (base != 10 && isDigit(key)) {
            if (isFunction(lastOperators[parenDepth]))
                displayText = "" + Integer.parseInt(key, base);
            else if (displayText.equals("0")) // Substitute for leading zero
                displayText = "" + Integer.parseInt(key, base);
            else if (Long.toString(Long.parseLong(displayText), base).length() < 11)
                displayText = "" + (base * Long.parseLong(displayText) + Integer.parseInt(key, base));
        }

        // Keeps values in other bases whole; anything longValue cannot convert becomes NaN.
        if (base != 10 && !displayText.equals("NaN")) {
            try {
                displayText = "" + (Decimal.parse(displayText).longValue());
            } catch (Exception e) {
                displayText = "NaN";
            }
        }

        // ')' closes the level, whose stack was already folded into the display, and the display
        // becomes the entry of the enclosing level. That depth then records ')' as its last key, a
        // function name, so a following digit starts a new number.
        if (key.equals(")"))
            operatorCount[parenDepth] = 0;
        if (key.equals(")") && parenDepth > 0)
            parenDepth--;
        // A lone '-', as left by deleting the 5 of '-5', falls back to 0.
        if (displayText.equals("-"))
            displayText = "0";
        // eq has folded the level, so its stack is emptied; the result stays shown for the next
        // operator.
        if (key.equals("eq"))
            operatorCount[parenDepth] = 0;
        // Sign, modifier and nop keys are not recorded, so they do not break number entry.
        if (!key.equals("+/-") && !key.equals("nop") && !key.equals("inv") && !key.equals("con")
                && !key.equals("mode"))
            lastOperators[parenDepth] = key;
        // Redraws after every key that got past the error gate.
        updateDisplay(false);
    }

    /**
     * Show the error text on the display
     */
    private void showError() {
        // Blanks the exponent cells and cells 0–6 and puts a fixed five-glyph message in cells
        // 7–11; indicator slots 15–17 keep what updateDisplay set just before.
        slotImages[14] = displayImages[92];
        slotImages[13] = displayImages[92];
        slotImages[12] = displayImages[92];

        slotImages[10] = displayImages[77];
        slotImages[11] = displayImages[76];
        slotImages[9] = displayImages[76];
        slotImages[8] = displayImages[76];
        slotImages[7] = displayImages[74];
        slotImages[6] = displayImages[80];
        slotImages[5] = displayImages[80];
        slotImages[4] = displayImages[80];
        slotImages[3] = displayImages[80];
        slotImages[2] = displayImages[80];
        slotImages[1] = displayImages[80];
        slotImages[0] = displayImages[80];

    }

    /**
     * Update the calculator display
     * 
     * @param parens <code>True</code> if a parenthesis was just opened,
     *            <code>False</code> otherwise
     */
    private void updateDisplay(boolean parens) {
        // Rebuilds slotImages from the state: resets every cell, chooses the three indicators,
        // range-checks displayText for the base, then writes exponent and mantissa glyphs from the
        // right. An out-of-range value sets displayText to NaN, which also locks input until c or
        // ac.
        String temp;
        slotImages[0] = displayImages[80];
        slotImages[1] = displayImages[80];
        slotImages[2] = displayImages[80];
        slotImages[3] = displayImages[80];
        slotImages[4] = displayImages[80];
        slotImages[5] = displayImages[80];
        slotImages[6] = displayImages[80];
        slotImages[7] = displayImages[80];
        slotImages[8] = displayImages[80];
        slotImages[9] = displayImages[80];
        slotImages[10] = displayImages[80];
        slotImages[11] = displayImages[80];
        slotImages[12] = displayImages[92];
        slotImages[13] = displayImages[92];
        slotImages[14] = displayImages[92];
        slotImages[15] = displayImages[105];
        slotImages[16] = displayImages[105];
        slotImages[17] = displayImages[105];

        // Slot 15 shows one modifier, with priority mode selection, just-opened parenthesis,
        // constant mode, second function with or without hyperbolic, none; hyperbolic alone uses
        // the image also used for hex.
        if (modeSelection)
            slotImages[15] = displayImages[106];
        else if (parens)
            slotImages[15] = displayImages[117];
        else if (constantMode)
            slotImages[15] = displayImages[108];
        else if (secondFunction) {
            if (!hyperbolicFlag)
                slotImages[15] = displayImages[107];
            else
                slotImages[15] = displayImages[111];
        } else if (!hyperbolicFlag)
            slotImages[15] = displayImages[105];
        else
            slotImages[15] = displayImages[101];

        // Slot 16 shows statistics mode, else a mark while memory is nonzero.
        if (statMode)
            slotImages[16] = displayImages[112];
        else if (!Decimal.parse(memory).isZero())
            slotImages[16] = displayImages[106];
        else
            slotImages[16] = displayImages[105];

        // Slot 17 shows the base in binary, octal or hex and the angle mode in decimal.
        if (base == 2)
            slotImages[17] = displayImages[99];
        else if (base == 8)
            slotImages[17] = displayImages[100];
        else if (base == 16)
            slotImages[17] = displayImages[101];
        else if (angleMode.equals("D"))
            slotImages[17] = displayImages[102];
        else if (angleMode.equals("R"))
            slotImages[17] = displayImages[103];
        else if (angleMode.equals("G"))
            slotImages[17] = displayImages[104];

        temp = displayText;
        if (displayText.indexOf("NaN") > -1 || displayText.indexOf("Infinity") > -1) {
            showError();
            return;
        }

        // Limits per base: 2047 = 2^11 - 1, 8589934591 = 2^33 - 1 = 8^11 - 1 and 17592186044415 =
        // 2^44 - 1 = 16^11 - 1, so each base fits the 11 digit cells.
        if (base == 2 && Decimal.abs(Decimal.parse(displayText)).isGreaterThan(new Decimal(2047)))
            temp = "NaN";
        if (base == 8 && Decimal.abs(Decimal.parse(displayText)).isGreaterThan(new Decimal(8589934591L)))
            temp = "NaN";
        if (base == 16 && Decimal.abs(Decimal.parse(displayText)).isGreaterThan(new Decimal(17592186044415L)))
            temp = "NaN";
        if (base == 10 && Decimal.abs(Decimal.parse(displayText)).isGreaterThan(new Decimal(99999999999L, 99)))
            temp = "NaN";
        if (temp.equals("NaN")) {
            showError();
            displayText = "NaN";
            return;
        }

        // Exponents above 99 fit no cell: a positive one is an error, a negative one underflows to
        // 0.
        if (Long.parseLong(exponentDigits(displayText)) > 99) {
            if (exponentSign(displayText).equals("")) {
                displayText = "NaN";
                showError();
                return;
            } else
                displayText = "0";
        }
        temp = displayText;

        String mant, exp, fSign, eSign;

        // Negative values in other bases are drawn as complements, limit + n + 1: -1 in binary
        // becomes 2047, shown as eleven 1s.
        if (base == 2) {
            if (Decimal.parse(displayText).isLessThan(Decimal.ZERO))
                temp = ("" + Math.abs(2047 + Long.parseLong(displayText) + 1));
            else
                temp = displayText;
        }
        if (base == 8) {
            if (Decimal.parse(displayText).isLessThan(Decimal.ZERO))
                temp = ("" + Math.abs(8589934591L + Long.parseLong(displayText) + 1));
            else
                temp = displayText;
        }
        if (base == 16) {
            if (Decimal.parse(displayText).isLessThan(Decimal.ZERO))
                temp = ("" + Math.abs(17592186044415L + Long.parseLong(displayText) + 1));
            else
                temp = displayText;
        }
        // Long.toString gives lowercase letters, which the glyph loop maps to a–f.
        if (base == 2)
            temp = Long.toString(Long.parseLong(temp), 2);
        if (base == 8)
            temp = Long.toString(Long.parseLong(temp), 8);
        if (base == 16)
            temp = Long.toString(Long.parseLong(temp), 16);
        // fSign ends as sign plus mantissa and exp as the signed exponent: '-1.5E-12' gives '-1.5'
        // and '-12'; an exponent of '0' is not drawn.
        fSign = signOf(temp);
        mant = mantissaOf(temp);
        eSign = exponentSign(temp);
        exp = eSign + exponentDigits(temp);
        fSign = fSign + mant;
        if (exp.equals("0"))
            exp = "";

        // The exponent is written right to left into cells 14, 13, 12; a minus has its own glyph,
        // and cells past the text stay blank.
        for (int i = 0; i < 3; i++) {
            if (i >= exp.length()) {
                slotImages[14 - i] = displayImages[92];
            } else if (exp.charAt(exp.length() - i - 1) == ' ')
                slotImages[14 - i] = displayImages[92];
            else if (exp.charAt(exp.length() - i - 1) == '+')
                slotImages[14 - i] = displayImages[92];
            else if (exp.charAt(exp.length() - i - 1) == '-')
                slotImages[14 - i] = displayImages[91];
            else if (exp.charAt(exp.length() - i - 1) == '0')
                slotImages[14 - i] = displayImages[81];
            else if (exp.charAt(exp.length() - i - 1) == '1')
                slotImages[14 - i] = displayImages[82];
            else if (exp.charAt(exp.length() - i - 1) == '2')
                slotImages[14 - i] = displayImages[83];
            else if (exp.charAt(exp.length() - i - 1) == '3')
                slotImages[14 - i] = displayImages[84];
            else if (exp.charAt(exp.length() - i - 1) == '4')
                slotImages[14 - i] = displayImages[85];
            else if (exp.charAt(exp.length() - i - 1) == '5')
                slotImages[14 - i] = displayImages[86];
            else if (exp.charAt(exp.length() - i - 1) == '6')
                slotImages[14 - i] = displayImages[87];
            else if (exp.charAt(exp.length() - i - 1) == '7')
                slotImages[14 - i] = displayImages[88];
            else if (exp.charAt(exp.length() - i - 1) == '8')
                slotImages[14 - i] = displayImages[89];
            else if (exp.charAt(exp.length() - i - 1) == '9')
                slotImages[14 - i] = displayImages[90];
        }

        // The mantissa is written right to left from cell 11, the point taking its own cell; a
        // sign plus 11 mantissa characters fill all 12 cells, and unmatched characters leave the
        // blank cell set at the start.
        for (int i = 0; i < 12; i++) {
            if (i >= fSign.length()) {
                slotImages[11 - i] = displayImages[80];
            } else if (fSign.charAt(fSign.length() - i - 1) == '.')
                slotImages[11 - i] = displayImages[78];
            else if (fSign.charAt(fSign.length() - i - 1) == 'a')
                slotImages[11 - i] = displayImages[70];
            else if (fSign.charAt(fSign.length() - i - 1) == 'b')
                slotImages[11 - i] = displayImages[71];
            else if (fSign.charAt(fSign.length() - i - 1) == 'c')
                slotImages[11 - i] = displayImages[72];
            else if (fSign.charAt(fSign.length() - i - 1) == 'd')
                slotImages[11 - i] = displayImages[73];
            else if (fSign.charAt(fSign.length() - i - 1) == 'e')
                slotImages[11 - i] = displayImages[74];
            else if (fSign.charAt(fSign.length() - i - 1) == 'f')
                slotImages[11 - i] = displayImages[75];
            else if (fSign.charAt(fSign.length() - i - 1) == '-')
                slotImages[11 - i] = displayImages[79];
            else if (fSign.charAt(fSign.length() - i - 1) == '0')
                slotImages[11 - i] = displayImages[60];
            else if (fSign.charAt(fSign.length() - i - 1) == '1')
                slotImages[11 - i] = displayImages[61];
            else if (fSign.charAt(fSign.length() - i - 1) == '2')
                slotImages[11 - i] = displayImages[62];
            else if (fSign.charAt(fSign.length() - i - 1) == '3')
                slotImages[11 - i] = displayImages[63];
            else if (fSign.charAt(fSign.length() - i - 1) == '4')
                slotImages[11 - i] = displayImages[64];
            else if (fSign.charAt(fSign.length() - i - 1) == '5')
                slotImages[11 - i] = displayImages[65];
            else if (fSign.charAt(fSign.length() - i - 1) == '6')
                slotImages[11 - i] = displayImages[66];
            else if (fSign.charAt(fSign.length() - i - 1) == '7')
                slotImages[11 - i] = displayImages[67];
            else if (fSign.charAt(fSign.length() - i - 1) == '8')
                slotImages[11 - i] = displayImages[68];
            else if (fSign.charAt(fSign.length() - i - 1) == '9')
                slotImages[11 - i] = displayImages[69];
        }
    }

    /**
     * Clears to grey, draws image 109 at the origin, overdraws two rows of thirteen blank cells at
     * 8-pixel steps, then the 12 mantissa cells at a 6-pixel pitch from x = 8, the exponent cells
     * at x = 82 and the indicators below them at y = 7.
     */
    public final void paint(Graphics g) {
        g.setColor(176, 176, 176);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.drawImage(displayImages[109], 0, 0, 0);
        for (int i = 0; i < 13; i++)
            g.drawImage(displayImages[80], -3 + (i << 3), 0, Graphics.LEFT | Graphics.TOP);
        for (int i = 0; i < 13; i++)
            g.drawImage(displayImages[80], -3 + (i << 3), 1, Graphics.LEFT | Graphics.TOP);
        for (int i = 0; i < 12; i++)
            g.drawImage(slotImages[i], 8 + i * 6, 2, Graphics.LEFT | Graphics.TOP);
        for (int i = 0; i < 3; i++)
            g.drawImage(slotImages[i + 12], 82 + i * 6, 1, Graphics.LEFT | Graphics.TOP);
        for (int i = 0; i < 3; i++)
            g.drawImage(slotImages[i + 15], 82 + i * 6, 7, Graphics.LEFT | Graphics.TOP);

        // Draw the cursor
        if (cursorRow < 3) {
            // Rows 0–2 use 8-pixel rows from y = 13 (row 2 at y = 29); rows 3–6 use 10-pixel rows
            // with taller frames from y = 39 (row 3); columns are 17 pixels apart.
            g.setColor(0, 128, 0);
            g.drawRect(0 + cursorCol * 17, 13 + (cursorRow << 3), 15, 8);
            g.drawRect(1 + cursorCol * 17, 14 + (cursorRow << 3), 13, 6);
        } else {
            g.setColor(0, 144, 0);
            g.drawRect(0 + cursorCol * 17, 9 + cursorRow * 10, 15, 10);
            g.drawRect(1 + cursorCol * 17, 10 + cursorRow * 10, 13, 8);
        }

    }

	/**
	 * Package-private access to the screen saved before the key history form.
	 */
	Displayable getPreviousDisplayable() {
		return previousDisplayable;
	}

	/**
	 * Package-private access to the owning MIDlet.
	 */
	MIDlet getMidlet() {
		return midlet;
	}

}
