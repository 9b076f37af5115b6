/*
 * Searches contacts from a short form and hands the results to the client's contact picker. A
 * query of at least three non-blank characters is escaped and sent. The first reply (code 23) is
 * parsed into a table of result lists, and if it is not empty the same query is sent again with
 * flag 1. The reply to that (code 28) fills those lists, which are flattened into one array and
 * passed to the picker along with this screen and the caller's return index. `query` and `results`
 * carry the state between the two replies.
 */
package app.mail.ui;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import main.CYahooMailClient;

public final class SearchContactScreen
    extends MenuCanvas
    implements CommandListener, ResponseListener
{
    private CYahooMailClient client;

    private Displayable returnScreen;
    private Command searchCommand;
    private Command backCommand;
    private MailTextField queryField;
    /**
     * Kept in escaped form so the second request repeats the first exactly.
     */
    private String query;
    private CommandItem searchButton;
    /**
     * Values are `CommandMenu` lists of contact entries. The table is set from reply 23, filled by
     * reply 28 and dropped once the picker has its array.
     */
    private Hashtable results;
    /**
     * Not used here; passed on to the contact picker.
     */
    private int returnIndex;


    public SearchContactScreen(CYahooMailClient aOwner)
    {
        super(Strings.get("KTextSearchContact"));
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


    public final void open(Displayable aReturnScreen, int aReturnIndex)
    {
        // Each open starts with focus on an empty query field.
        setFocus(0);
        queryField.setText("");
        returnScreen = aReturnScreen;
        returnIndex = aReturnIndex;
    }


    public final void commandAction(Command aCommand, Displayable aDisplayable)
    {
        if (aCommand == searchCommand)
        {
            // The check trims, but the sent text does not: "ab " fails, " abc" passes.
            if (queryField.getText().trim().length() > 2)
            {
                // Newlines become spaces, and the field is updated so it shows the text that was
                // searched.
                queryField.setText(MailFolder.replace(queryField.getText(), "\n", " "));
                // escape query
                query = queryField.getText();
                // Backslashes are escaped first; done later, the backslashes added for quotes and
                // slashes would be doubled. Example: a"b becomes a\"b.
                query = MailFolder.replace(query, "\\", "\\\\");
                query = MailFolder.replace(query, "\"", "\\\"");
                query = MailFolder.replace(query, "/", "\\/");
                // do some search
                client.showProgress(Strings.get("KTextSearching"), this);
                client.searchContacts(query, this, (byte) 0);
            }
            else
            {
                showMessage(Strings.get("KTextSearchMinimalCharacter"));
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
        e.put("screen", "Search Contact");
        e.put("_li", CYahooMailClient.instance.loggedIn? "1": "0");
        CYahooMailClient.eventLog.log(954009867, e);
    }


    public final void onResponse(Exception aException, byte[] aData, int aCode)
    {
        // check for error
        if (aException != null)
        {
            // Any failed request shows the generic error text without the exception's detail.
            showMessage(Strings.get("KTextGenericError"));
            return;
        }

        switch (aCode)
        {
        //  search
        case 23:
            try
            {
                results = CYahooMailClient.parseContacts(aData);
                System.gc();
                // An empty first result ends the search here with a notice, and no second request
                // is sent.
                if (results.isEmpty() == true)
                {
                    showMessage(Strings.get("KTextNoSearchResult"));
                }
                else
                {
                    client.searchContacts(query, this, (byte) 1);
                }
            }
            catch (Exception e)
            {
                showMessage(Strings.format("KTextGenericError", new Object[] { e.getMessage() }));
            }
            break;

        case 28:
            try
            {
                // A failure while filling is ignored; flattening goes ahead with whatever
                // `results` holds.
                CYahooMailClient.fillContacts(aData, results);
                System.gc();
            }
            catch (Exception e)
            {
            }

            // flatten all result lists into one array
            CommandMenu list = new CommandMenu();
            // Entries come out in the `Hashtable`'s enumeration order, which this code does not
            // fix.
            Enumeration values = results.elements();
            while (values.hasMoreElements() == true)
            {
                CommandSlot current = ((CommandMenu)values.nextElement()).head;
                while (current != null)
                {
                    list.add(current.value);
                    current = current.next;
                }
            }
            // The linked list's size, counted during the first pass, sets the array length for the
            // second.
            ContactEntry[] entries = new ContactEntry[list.size];
            CommandSlot current = list.head;
            int i = 0;
            while (current != null)
            {
                entries[i++] = (ContactEntry)current.value;
                current = current.next;
            }

            client.contactResults = new ContactEntry(entries);
            results = null;
            System.gc();

            // The picker returns to this screen, carrying the index given to `open`.
            client.contactPicker.returnScreen = this;
            client.contactPicker.returnIndex = returnIndex;
            client.contactPicker.setContacts(client.contactResults);
            client.show(client.contactPicker, true);
            break;
        }
    }
}
