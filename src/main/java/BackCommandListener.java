/*
 * Shows the calculator canvas's previous screen when a command labelled "Back" fires; any other
 * command does nothing.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

final class BackCommandListener implements CommandListener {
    private final CalculatorCanvas screen;

    BackCommandListener( CalculatorCanvas screen) {
        this.screen = screen;
    }

    /**
     * handles the Back command
     */
    public final void commandAction( Command command, Displayable displayable) {
        // Matches on the label text, so the command must be labelled exactly "Back".
        if(command.getLabel().equals("Back"))
            Display.getDisplay(screen.getMidlet()).setCurrent(screen.getPreviousDisplayable());
    }
}
