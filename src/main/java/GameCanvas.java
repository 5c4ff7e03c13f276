/*
 * Canvas that hands painting and key events to the GameMIDlet passed to setMidlet, which also
 * becomes its command listener, so events only reach the game once setMidlet has run. Each
 * forwarded call swallows any Throwable, so a failure inside the midlet, or a midlet still null,
 * silently drops that event. Commands are kept in two slots: one for confirming types and one for
 * going-back types.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas
{
    public final void setMidlet(GameMIDlet midlet)
    {
        this.midlet = midlet;
        this.setCommandListener(midlet);
    }

    public final void paint(Graphics g)
    {
        try { this.midlet.paint(g); }
        catch(Throwable t) { }
    }

    protected final void keyPressed(int keyCode)
    {
        try { this.midlet.keyPressed(keyCode); }
        catch(Throwable t) { }
    }

    protected final void keyRepeated(int keyCode)
    {
        try { this.midlet.keyRepeated(keyCode); }
        catch(Throwable t) { }
    }

    protected final void keyReleased(int keyCode)
    {
        try { this.midlet.keyReleased(keyCode); }
        catch(Throwable t) { }
    }

    // keeps at most one command of each group on the canvas
    public final void setCommand(Command command, Image image)
    {
        // Adding an OK command while a HELP command is primary removes the HELP one first, because
        // both share the primary slot; the new command is added in every case, even for a type
        // outside both groups.
        switch(command.getCommandType())
        {
            case Command.HELP:
            case Command.OK:
            case Command.SCREEN:
            case Command.ITEM:
                if(this.primaryCommand != null)
                {
                    this.removeCommand(this.primaryCommand);
                }
                this.primaryCommand = command;
                break;
            case Command.BACK:
            case Command.STOP:
            case Command.CANCEL:
            case Command.EXIT:
                if(this.secondaryCommand != null)
                {
                    this.removeCommand(this.secondaryCommand);
                }
                this.secondaryCommand = command;
                break;
        }
        this.addCommand(command);
    }

    public final void clearCommand(Command command)
    {
        // Matching is by reference, and removeCommand still runs when the command sits in neither
        // slot.
        if(command == this.secondaryCommand)
        {
            this.secondaryCommand = null;
        }
        else if(command == this.primaryCommand)
        {
            this.primaryCommand = null;
        }
        this.removeCommand(command);
    }

    protected final void hideNotify()
    {
    }

    protected final void showNotify()
    {
        // Each return of the canvas to the screen triggers a renderer refresh.
        Renderer.refresh(0);
    }

    public final void activate(boolean show)
    {
        // A false argument does nothing, so the canvas is never hidden here.
        if(show)
        {
            Display.getDisplay(this.midlet).setCurrent(this);
        }
    }

    protected GameMIDlet midlet = null;
    private Command primaryCommand = null;
    private Command secondaryCommand = null;
}
