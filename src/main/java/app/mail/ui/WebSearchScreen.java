/*
 * Lets the user type a web search query and opens it in the browser after a confirmation. Search
 * builds the address from the encoded query into pendingUrl and shows a Yes/No prompt that reports
 * back to this screen; only Yes opens the stored address. resetQuery clears the field, focuses it
 * and makes Back return to the main screen, so it prepares the screen for reuse.
 */
package app.mail.ui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import main.CYahooMailClient;

public final class WebSearchScreen extends MenuCanvas implements CommandListener
{
  private CYahooMailClient mailClient;
  private Command backCommand;
  private Command searchCommand;
  private Displayable returnScreen;
  private MailTextField queryField;
  private CommandItem searchButton;
  private Command yesCommand;
  private Command noCommand;
  /**
   * Built on Search and opened only when Yes arrives.
   */
  private String pendingUrl;

  public WebSearchScreen(CYahooMailClient mailClient)
  {
    super(Strings.get("KCmdSearchWeb"));
    this.mailClient = mailClient;
    queryField = new MailTextField("", "", 50, (byte) 1);
    searchCommand = new Command(Strings.get("KCmdSearch"), Command.OK, 1);
    backCommand = new Command(Strings.get("KCmdBack"), Command.EXIT, 1);
    searchButton = new CommandItem(searchCommand, this);
    noCommand = new Command(Strings.get("KCmdNo"), Command.EXIT, 1);
    yesCommand = new Command(Strings.get("KCmdYes"), Command.OK, 1);
    addCommand(searchCommand);
    addCommand(backCommand);

    appendItem(queryField);
    appendItem(searchButton);

    setCommandListener(this);
  }

  public final void resetQuery()
  {
    setFocus(0);
    queryField.setText("");
    returnScreen = mailClient.mainScreen;
  }

  public final void onSelect()
  {
    EventLog ev = new EventLog();

    ev.put("screen", "Search Web");
    ev.put("_li", CYahooMailClient.instance.loggedIn ? "1" : "0");
    CYahooMailClient.eventLog.log(954009867, ev);
  }

  public final void commandAction(Command c, Displayable d)
  {
    if (c == searchCommand)
    {
      // An empty query does nothing.
      if (queryField.getText().length() > 0)
      {
        pendingUrl = "http://m.yahoo.com/w/search?p=" + StringUtil.urlEncode(queryField.getText()) + "&.tsrc=yahoo&.sep=mail_J2ME";

        ClickEvent ev = new ClickEvent();
        ev.put("click", "Search Web");
        CYahooMailClient.eventLog.log(954009867, ev);

        MenuCanvas confirmation = showMessage(Strings.get("KTextURLConfirmation"), yesCommand, noCommand);
        confirmation.setCommandListener(this);
      } // end if
    }
    else if (c == backCommand)
    {
      mailClient.show(returnScreen, true);
    }
    else if (c == yesCommand)
    {
      mailClient.openUrl(pendingUrl);
    }
    else if (c == noCommand)
    {
      // No hands this screen to the client's dismiss routine instead of opening anything.
      CYahooMailClient.dismissWebSearch(this);
    }
  }
} // end class WebSearchScreen
