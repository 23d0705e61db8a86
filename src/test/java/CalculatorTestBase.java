import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts the calculator MIDlet in MicroEmulator's headless host and presses keys on its canvas with
 * the codes of the handset's keypad.
 */
public abstract class CalculatorTestBase {
    protected Calculator midlet;
    protected CalculatorCanvas canvas;

    @Before
    public void start() throws Exception {
        Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "Calculator" });
        attach();
    }

    /** Starts the calculator again in the same host, which keeps its record stores. */
    protected void restart() throws Exception {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        attach();
    }

    private void attach() throws Exception {
        midlet = (Calculator) MIDletBridge.getCurrentMIDlet();
        canvas = (CalculatorCanvas) current(CalculatorCanvas.class);
    }

    /** Waits for the host to show a screen of the given type. */
    protected Displayable current(Class<?> type) throws Exception {
        for (int i = 0; i < 500; i++) {
            Displayable d = Display.getDisplay(midlet).getCurrent();
            if (type.isInstance(d))
                return d;
            Thread.sleep(10);
        }
        throw new AssertionError("no " + type.getSimpleName() + " shown");
    }

    protected Object field(String name) throws Exception {
        Field f = CalculatorCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(canvas);
    }

    protected String display() throws Exception {
        return (String) field("displayText");
    }

    /**
     * Presses keys by their labels: a digit with its number key, anything else by moving the cursor
     * onto it with the joystick and pressing the call key.
     */
    protected void press(String... keys) throws Exception {
        for (String key : keys) {
            if (key.length() == 1 && Character.isDigit(key.charAt(0))) {
                canvas.keyPressed(Canvas.KEY_NUM0 + key.charAt(0) - '0');
                continue;
            }
            int index = Arrays.asList((String[]) field("keyLabels")).indexOf(key);
            if (index < 0)
                throw new IllegalArgumentException(key);
            while ((Integer) field("cursorCol") < index % 6)
                canvas.keyPressed(-62);
            while ((Integer) field("cursorCol") > index % 6)
                canvas.keyPressed(-61);
            while ((Integer) field("cursorRow") < index / 6)
                canvas.keyPressed(-60);
            while ((Integer) field("cursorRow") > index / 6)
                canvas.keyPressed(-59);
            canvas.keyPressed(-11);
        }
    }

    /** Presses the keys and returns the display's text. */
    protected String calc(String... keys) throws Exception {
        press(keys);
        return display();
    }
}
