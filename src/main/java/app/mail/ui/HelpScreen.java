package app.mail.ui;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import main.CYahooMailClient;

/**
 * This class is responsible for loading and presenting all of the help information
 */
public final class HelpScreen extends MenuCanvas implements CommandListener {
    /** The screen to return to when leaving the help */
    private Displayable returnScreen;

    /** Commands for moving around the help heirarchy */
    public Command openCommand;
    private Command backCommand;

    /** The list of topics at the root of the hiercharchy */
    private Vector topics;

    /** The current topic we're viewing (null means home topics) */
    private HelpTopic currentTopic;

    /** The application client */
    private CYahooMailClient client;

    /** Yes and no command types for bringing up URL */
    private Command yesCommand;
    private Command noCommand;

    /** the help address opened after confirmation */
    private String helpUrl = Strings.get("KHelp");

    /** Load the help topics in a special format */
    public HelpScreen(CYahooMailClient client) {
        super(Strings.get("KCmdHelp"));
        this.client = client;

        openCommand = new Command(Strings.get("KCmdOpen"), 
            Command.OK, 1);
        backCommand =
            new Command(Strings.get("KCmdBack"), Command.EXIT, 2);
        noCommand =  new Command(
            Strings.get("KCmdNo"), Command.EXIT, 1);
    	yesCommand =  new Command(
            Strings.get("KCmdYes"), Command.OK, 1);
        addCommand(openCommand);
        addCommand(backCommand);

        setCommandListener(this);

        currentTopic = null;

        // The topics are built once here. With currentTopic null the root level is shown, and
        // there is no return screen until show sets one.
        buildTopics();
        showCurrentTopic();
    }

    /**
     * This method fires any loggings we desire for the class event
     * when it comes to the foreground.
     */
    public final void onSelect() {
        EventLog log = new EventLog();
        log.put("screen", "Help Home");
        log.put("_li", CYahooMailClient.instance.loggedIn ? "1" : "0");
        CYahooMailClient.eventLog.log(954009867, log);
    }

    private void buildTopics() {
        String content = Strings.format("AllHelp", new Object [] { CYahooMailClient.appName });
        HelpTopic topic = null, curChild = null;

        //now load the topics from the newline delimited list.
        //the first two characters of each line mark its level: lines
        //beginning with an asterisk (*) are root topics, lines beginning
        //with a plus (+) are children of the last root topic, and any
        //other line goes on the last child topic.

        //special case: if the string doesn't start with *, then we ignore
        //	any stuff before the first asterisk.
        if (!content.startsWith("*")) {
            // Text before the first asterisk is dropped. The text must contain an asterisk, since
            // indexOf then gives -1 and substring(-1) throws.
            content = content.substring(content.indexOf("*"));
        }
        topics = new Vector();

        //now, split the text up by newline
        String lines[] = StringUtil.split(content, "\n");
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            // A trailing \r is trimmed so CRLF text parses like LF. An empty line throws here, and
            // substring(2) drops the marker plus the character after it.
            if (lines[i].charAt(lines[i].length()-1) == '\r') {
                line = lines[i].substring(0, lines[i].length()-1);
            }
            //see if this is a layer 0 topic
            if (line.charAt(0) == '*') {
                //this is a root topic
                topic = new HelpTopic();
                topic.setText(line.substring(2));
                topics.addElement(topic);
            }				else if (line.charAt(0) == '+') {
                //this is a new child of the root
                curChild = new HelpTopic();
                curChild.setText(line.substring(2));
                curChild.setParent(topic);
                topic.addChild(curChild);
            }				else {
                //it was just a basic topic at level 1 and this goes on the current child
                HelpTopic leaf = new HelpTopic();
                // A text line attaches to the last + topic, even one under an earlier root; a text
                // line before any + line has no child to attach to and throws.
                leaf.setText(line.substring(2));
                leaf.setParent(curChild);
                curChild.addChild(leaf);
            }
        }
    }

    /**
     * Display the root level of the help topics, returning to the
     * given screen when backing out.
     */
    public final void show(Displayable d) {
        returnScreen = d;

        softCommands.clearDefault(0);
        // Open becomes the default only when the first root topic has children; that topic decides
        // for the whole level.
        if (((HelpTopic)topics.elementAt(0)).getChildren().size() > 0) {
            softCommands.setDefault(openCommand);
        }
        clearItems();
        ((ListHeader) header).setTitle(Strings.get("KCmdHelp"));
        for (int i = 0; i < topics.size(); i++) {
            appendItem((HelpTopic)topics.elementAt(i));
        }
        setFocus(0);
    }

    /**
     * Shows the children of the current topic. When the children have no
     * sub topics, only the first is shown as an item and the rest are
     * joined into one text item. Without a current topic the root level
     * is shown.
     */
    private void showCurrentTopic() {
        if (currentTopic != null) {
            clearItems();
            EventLog log = new EventLog();
            log.put("screen", "Help " + currentTopic.getText());
            log.put("_li", CYahooMailClient.instance.loggedIn ? "1" : "0");
            CYahooMailClient.eventLog.log(954009867, log);

            ((ListHeader) header).setTitle(currentTopic.getText());
            Vector currentTopics = currentTopic.getChildren();

            softCommands.clearDefault(0);
            // The first child decides for the whole level, so the current topic must have at least
            // one child.
            boolean itemize =
                ((HelpTopic)currentTopics.elementAt(0)).getChildren().size() > 0;
            if (itemize) {
                softCommands.setDefault(openCommand);
            }

            HelpTopic topic = null;
            StringBuffer buffer = null;
            for (int i = 0; i < currentTopics.size(); i++) {
                if (itemize) {
                    appendItem((HelpTopic)currentTopics.elementAt(i));
                } else {
                    //if this is the first topic, display it
                    if (i == 0) {
                        // At a leaf level the first child is its own item and the rest are joined
                        // into one text item. For example, children A, B, C give the items A and
                        // "B\nC", with deleteCharAt removing the leading newline.
                        appendItem((HelpTopic)currentTopics.elementAt(i));
                    } 										//append this topic onto the buffer, if itemize is not specified
                    else {
                        if (buffer == null) {
                            buffer = new StringBuffer();
                        }
                        topic = (HelpTopic)currentTopics.elementAt(i);
                        buffer.append('\n').append(topic.getText());
                    }
                }
            }

            //if none of the items were itemizable, then fill in the help text
            if (!itemize && buffer != null && buffer.length() > 0) {
                topic = new HelpTopic();
                buffer.deleteCharAt(0);
                topic.setText(buffer.toString());
                appendItem(topic);
            }
            setFocus(0);
        } else {
            //just show this again - there has been no current topic,
            //which leads us to believe that this is the top level topics
            show(returnScreen);
        }
    }

    /**
     * Open the topic at the index
     */
    public final void commandAction(Command c, Displayable d) {
        if (c == openCommand) {
            // Open on the last item of any level asks to open the help address instead of
            // descending; a topic with no sub topics (a text row) does not open.
            if (focusIndex == items.size - 1) {
                showMessage(Strings.get("KTextURLConfirmation"),
                    yesCommand, noCommand).setCommandListener(this);
                ClickEvent e = new ClickEvent();
                e.put("click", "Help More Info");
                CYahooMailClient.eventLog.log(954009867, e);
            } else if (((HelpTopic)getFocusedItem()).getChildren().size() > 0) {
                currentTopic = (HelpTopic)getFocusedItem();
                // The topic records the position it was opened from so Back can restore the focus
                // in its parent's list.
                currentTopic.setSelectedIndex(focusIndex);
                showCurrentTopic();
            }
        } else if (c == backCommand) {
            if (currentTopic == null) {
                //this occurs when we're already at home topics, so just back it up
                client.show(returnScreen, true);
            } else {
                int focusAt = currentTopic.getSelectedIndex();
                currentTopic = currentTopic.getParent();
                showCurrentTopic();
                // showCurrentTopic focuses the first item, so the saved position is applied after
                // it.
                setFocus(focusAt);
                scheduleRepaint();
                if (currentTopic == null) {
                    EventLog log = new EventLog();
                    log.put("screen", "Help Home");
                    log.put("_li", CYahooMailClient.instance.loggedIn ? "1" : "0");
                    CYahooMailClient.eventLog.log(954009867, log);
                }
            }
        }	else if (c == yesCommand) {
            client.openUrl(helpUrl);
        }	else if (c == noCommand) {
            // No goes straight back to the help screen.
            CYahooMailClient.setCurrent(this);
        }
    }
}
