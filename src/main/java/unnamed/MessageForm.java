package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * A form to display an information message.
 *
 */
public final class MessageForm extends Form implements CommandListener
{
    private Display display;
    private Displayable previous;
    
    /**
     * Creates a new form.
     * 
     * @param display the application's Display object
     * @param previous the screen that was open before creating this object
     * @param title the title to use
     * @param message the message to display
     * @param doneString the caption of the single command button
     */
    public MessageForm(Display display, Displayable previous, String title,
        String message, String doneString) {
        super(title);
        this.display = display;
        this.previous = previous;
        append(message);
        // This is the only command. commandAction ignores which command fired.
        addCommand(new Command(doneString, Command.ITEM, 0));
        setCommandListener(this);
        // The form shows itself at once, so callers need not call setCurrent.
        display.setCurrent(this);
    }
    
    public final void commandAction(Command c, Displayable d) {
        // Any command returns to the screen that was showing before this form.
        display.setCurrent(previous);
    }
}
