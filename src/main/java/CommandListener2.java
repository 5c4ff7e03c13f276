import javax.microedition.lcdui.Command;

/**
 * Receives the canvas commands that GameMIDlet.commandAction hands to the current screen.
 */
public interface CommandListener2 {

    void onCommand(Command cmd);
}
