/*
 * Shows a one-field form for editing the name or phone number held in RankScreen, then returns the
 * display to GameMidlet.controller. show builds a fresh form prefilled with the current text and
 * registers this object as its command listener. commandAction copies the text back only on OK and
 * drops the form and its field in both cases.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class NameInputScreen implements CommandListener
{
    public Form form;
    public TextField field;
    public boolean isName;
    public Command okCommand;
    public Command backCommand;

    public final void show( boolean isName )
    {
        // isName picks the field: the name text accepting any characters, or the phone text under
        // the PHONENUMBER constraint; each starts with its stored value.
        this.isName = isName;
        if ( isName )
        {
            this.form = new Form( "\u8bf7\u8f93\u5165\u59d3\u540d" );
            // The name is limited to 10 characters.
            this.field = new TextField( "\u59d3\u540d", RankScreen.nameText, 10, TextField.ANY );
        }
        else
        {
            this.form = new Form( "\u8bf7\u8f93\u5165\u624b\u673a\u53f7\u7801" );
            // At most 15 characters.
            this.field = new TextField( "\u624b\u673a\u53f7", RankScreen.phoneText, 15, TextField.PHONENUMBER );
        }
        this.form.append( this.field );
        // OK gets priority 0 and Back gets 1, so OK ranks first where the device orders commands
        // by priority.
        this.okCommand = new Command( "\u786e\u5b9a", Command.OK, 0 );
        this.backCommand = new Command( "\u8fd4\u56de", Command.BACK, 1 );
        this.form.addCommand( this.okCommand );
        this.form.addCommand( this.backCommand );
        this.form.setCommandListener( this );
        Display.getDisplay( GameMidlet.instance ).setCurrent( this.form );
    }

    public final void commandAction( final Command command, final Displayable displayable )
    {
        if ( command.equals( this.okCommand ) )
        {
            // isName, remembered from show, decides which RankScreen value receives the entered
            // text.
            if ( this.isName )
            {
                RankScreen.nameText = this.field.getString();
            }
            else
            {
                RankScreen.phoneText = this.field.getString();
            }
            Display.getDisplay( GameMidlet.instance ).setCurrent( GameMidlet.controller );
            this.field = null;
            this.okCommand = null;
            this.backCommand = null;
            this.form = null;
        }
        else if ( command.equals( this.backCommand ) )
        {
            // Back discards the edit, leaving the RankScreen value as it was; any other command
            // does nothing.
            Display.getDisplay( GameMidlet.instance ).setCurrent( GameMidlet.controller );
            this.field = null;
            this.okCommand = null;
            this.backCommand = null;
            this.form = null;
        }
    }
}
