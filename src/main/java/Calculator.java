/*
 * Creates one calculator canvas when constructed, shows it each time the app starts, and has it
 * save its state on destroy.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Calculator extends MIDlet {
    private CalculatorCanvas screen;

    /**
     * Constructor for Calculator
     */
    public Calculator() {
        screen = new CalculatorCanvas(this);
    }

    /**
     * Startup
     */
    protected void startApp() {
        Display.getDisplay(this).setCurrent(screen);
    }

    /**
     * Pause
     */
    protected void pauseApp() { }

    protected void destroyApp( boolean unconditional) {
        screen.saveState();
    }

    public void exitApplication() {
        // Saving state must come first, because the platform does not call destroyApp after
        // notifyDestroyed.
        destroyApp(true);
        notifyDestroyed();
    }
}
