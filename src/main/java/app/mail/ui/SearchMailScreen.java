/*
 * Searches mail from a one-field form. A non-blank query is escaped the same way as in the contact
 * search and sent with this screen as the listener. A reply with code 21 is parsed into a
 * throwaway folder and shown on a newly created result screen that the client keeps. Back goes to
 * `returnScreen`, which nothing here assigns.
 */
package app.mail.ui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import main.CYahooMailClient;

public final class SearchMailScreen
    extends MenuCanvas
    implements CommandListener, ResponseListener
{
    private CYahooMailClient client;

    /**
     * Package-visible and never assigned here; it must be set before Back is used.
     */
    Displayable returnScreen;
    private Command searchCommand;
    private Command backCommand;
    /**
     * Public, so other code can read or prefill the query.
     */
    public MailTextField queryField;
    private CommandItem searchButton;


    public SearchMailScreen(CYahooMailClient aOwner)
    {
        super(Strings.get("KTextSearchMail"));
        client = aOwner;
        queryField = new MailTextField("", "", 50, (byte) 1);
        queryField.suggestions = false;
        searchCommand = new Command(Strings.get("KCmdSearch"), Command.OK, 1);
        backCommand = new Command(Strings.get("KCmdBack"), Command.EXIT, 1);
        searchButton = new CommandItem(searchCommand, this);

        addCommand(searchCommand);
        addCommand(backCommand);
        appendItem(queryField);
        appendItem(searchButton);
        setCommandListener(this);
    }


    public final void commandAction(Command aCommand, Displayable aDisplayable)
    {
        if (aCommand == searchCommand)
        {
            // A blank query does nothing: no request and no message.
            if (queryField.getText().trim().length() > 0)
            {
                queryField.setText(MailFolder.replace(queryField.getText(), "\n", " "));
                // escape query
                String query = MailFolder.replace(queryField.getText(), "\\", "\\\\");
                query = MailFolder.replace(query, "\"", "\\\"");
                query = MailFolder.replace(query, "/", "\\/");
                // do some search
                client.showProgress(Strings.get("KTextSearching"), this);
                client.searchMessages(query, 0, this);
            }
        }

        else if (aCommand == backCommand)
        {
            client.show(returnScreen, true);
        }
    }


    public final void onSelect()
    {
        EventLog e = new EventLog();
        e.put("screen", "Search Mail");
        e.put("_li", CYahooMailClient.instance.loggedIn? "1": "0");
        CYahooMailClient.eventLog.log(954010463, e);
    }


    public final void onResponse(Exception aException, byte[] aData, int aCode)
    {
        // check for error
        if (aException != null)
        {
            // Concatenating with "" turns a null exception message into "null".
            showMessage("" + aException.getMessage());
            return;
        }

        switch (aCode)
        {
        case 1:
            client.resume(this, this);
            break;

        //  search
        case 21:
            try
            {
                // A reply with no data is ignored, leaving the current screen up.
                if (aData != null)
                {
                    // A throwaway folder with empty localized names and zero counts, filled in by
                    // `parseMessages`.
                    MailFolder folder = new MailFolder(new FolderEntry(new LocalizedText("", "", ""), 0, 0, 0, false), null);
                    Message[] messages = client.parseMessages(aData, folder);
                    // A result screen of its own for each search: an empty one takes its commands off.
                    client.resultScreen = new SearchResultScreen(client);
                    client.resultScreen.setResults(folder, messages, this);
                    client.show(client.resultScreen, true);
                }
            }
            catch (Exception e)
            {
                // Parsing or screen set-up failures show the generic error with the exception's
                // message.
                showMessage(Strings.format("KTextGenericError", new Object[] { e.getMessage() }));
            }
            break;
        }
    }
}
