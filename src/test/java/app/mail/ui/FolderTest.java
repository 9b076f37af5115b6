/*
 * Drives the mail client through the emulator to create, rename and delete user folders and to
 * empty Spam or Trash. JUnit runs the tests in name order, and each one starts from the server
 * state the one before left: "Zoo" and "bills" made in a_ are renamed in b_ and deleted in c_. The
 * helpers split the common steps: openDialog focuses a row and waits for the name dialog, name
 * types and submits a name, confirm and dismiss wait for a notice by its exact text and close it,
 * and ids and names read the client's folder list again after every change.
 */
package app.mail.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Command;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 12: create, rename and delete a folder; empty Spam or Trash. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FolderTest {

    /**
     * Runs once for the whole class, so every test shares one running client and server and signs
     * in again on its own.
     */
    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
    }

    @Test
    public void a_createRefusesAnEmptyNameThenPlacesTheFolderByNameAfterTheFixedOnes() throws Exception {
        Emulator.signIn();
        // -1 leaves the focus where it is, since creating a folder does not depend on which row is
        // focused.
        FolderNameDialog dialog = openDialog(-1, "KCmdCreateFolder");
        assertEquals("", ((MailTextField) dialog.getItem(0)).getText());
        // Submitting the empty field must bring up the empty-name notice and then return to this
        // same dialog, checked by identity below.
        Emulator.command(Strings.get("KCmdOK"));
        dismiss(Strings.get("KTextFolderNameEmpty"));
        assertTrue(Emulator.current() == dialog);

        name(dialog, "Zoo", "KTextFolderCreated");
        // Lower case "bills" goes before "Work": names are compared ignoring case.
        name(openDialog(-1, "KCmdCreateFolder"), "bills", "KTextFolderCreated");
        // The first five rows are the fixed folders in a set order by id, so user folders begin at
        // index 5.
        assertEquals(Arrays.asList("Inbox", "Sent", "Draft", "Spam", "Trash"), ids().subList(0, 5));
        // "Work" was on the server before this test; with "bills" and "Zoo" added, a case-blind
        // sort gives bills, Work, Zoo.
        assertEquals(Arrays.asList("bills", "Work", "Zoo"), names().subList(5, 8));
    }

    @Test
    public void b_renameIsOfferedOnUserFoldersOnlyAndTheRenamedFolderIsSortedAgain() throws Exception {
        FolderScreen folders = Emulator.signIn();
        // Rows 0 to 4 are the fixed folders, and neither rename nor delete may be offered on them.
        for (int i = 0; i < 5; i++) {
            List<String> menu = menu(folders, i);
            assertFalse(menu.contains(Strings.get("KCmdRenameFolder")));
            assertFalse(menu.contains(Strings.get("KCmdDeleteFolder")));
        }
        List<String> menu = menu(folders, 5);
        assertTrue(menu.contains(Strings.get("KCmdRenameFolder")));
        assertTrue(menu.contains(Strings.get("KCmdDeleteFolder")));

        // Cancelling the rename must return to the folder list with no folder open, so
        // currentIndex stays -1.
        openDialog(5, "KCmdRenameFolder");
        Emulator.command(Strings.get("KCmdCancel"));
        Emulator.waitFor(FolderScreen.class);
        assertEquals(-1, Emulator.client().currentIndex);

        // Row 7 is "Zoo" after a_; renamed to "apples", it sorts to index 5, ahead of bills and
        // Work.
        FolderNameDialog dialog = openDialog(7, "KCmdRenameFolder");
        assertEquals("Zoo", ((MailTextField) dialog.getItem(0)).getText());
        name(dialog, "apples", "KTextFolderRenamed");
        assertEquals(Arrays.asList("apples", "bills", "Work"), names().subList(5, 8));

        // The server refuses a name another folder has, and the refusal shows.
        dialog = openDialog(5, "KCmdRenameFolder");
        dialog.setFocus(0);
        Emulator.type("work");
        Emulator.command(Strings.get("KCmdOK"));
        // The refusal is the server's own text, not a localized string, so it is matched
        // literally.
        dismiss("A folder of that name exists");
        assertEquals(Arrays.asList("apples", "bills", "Work"), names().subList(5, 8));
    }

    @Test
    public void c_deleteAsksThenDeletesOnlyAnEmptyFolder() throws Exception {
        FolderScreen folders = Emulator.signIn();
        folders.setFocus(ids().indexOf("Work"));
        Emulator.command(Strings.get("KCmdDeleteFolder"));
        confirm(Strings.get("KTextDeleteFolderConfirmation"));
        // Work still holds mail, so the server keeps it and all 8 folders remain.
        dismiss(Strings.get("KTextErrorNotEmptyFolder"));
        assertEquals(8, ids().size());

        folders.setFocus(names().indexOf("bills"));
        Emulator.command(Strings.get("KCmdDeleteFolder"));
        confirm(Strings.get("KTextDeleteFolderConfirmation"));
        dismiss(Strings.get("KTextFolderDeleted"));
        // The folder renamed to "apples" keeps the id "Zoo", which is why "Zoo" still shows in the
        // id list.
        assertEquals(Arrays.asList("Inbox", "Sent", "Draft", "Spam", "Trash", "Zoo", "Work"), ids());
    }

    @Test
    public void d_emptyIsOfferedForSpamOrTrashHoldingMailAndEmptiesIt() throws Exception {
        FolderScreen folders = Emulator.signIn();
        String empty = Strings.get("KCmdEmpty");
        // At this point Trash holds no mail and Inbox is neither Spam nor Trash, so neither row
        // may offer Empty.
        assertFalse(menu(folders, ids().indexOf("Trash")).contains(empty));
        assertFalse(menu(folders, ids().indexOf("Inbox")).contains(empty));
        // menu leaves the focus on the Spam row, so the Empty command issued next acts on Spam.
        assertTrue(menu(folders, ids().indexOf("Spam")).contains(empty));

        Emulator.command(empty);
        confirm(Strings.get("KTextEmptyConfirmation"));
        dismiss(Strings.get("KTextFolderEmptied"));
        assertEquals(0, Emulator.folder("Spam").info.total);
        // Once Spam's total is 0, Empty must no longer be offered.
        assertFalse(menu(folders, ids().indexOf("Spam")).contains(empty));
    }

    @Test
    public void e_emptyFromTheMessageListOfTrash() throws Exception {
        Emulator.signIn();
        String session = Emulator.session();
        // The server API is called directly, and the first "id" value is cut out of the JSON text
        // by searching for its opening quote.
        String page = Emulator.post(session, "messages", "{\"folder\":\"Inbox\",\"offset\":0}");
        // The offset 6 is the length of "id": followed by the opening quote, so the substring
        // starts at the id's first character.
        String id = page.substring(page.indexOf("\"id\":\"") + 6, page.indexOf("\"", page.indexOf("\"id\":\"") + 6));
        Emulator.post(session, "move", "{\"folder\":\"Inbox\",\"ids\":[\"" + id + "\"],\"to\":\"Trash\"}");
        Emulator.openFolder("Trash");
        assertEquals(1, Emulator.folder("Trash").info.total);
        Emulator.command(Strings.get("KCmdEmpty"));
        confirm(Strings.get("KTextEmptyConfirmation"));
        dismiss(Strings.get("KTextFolderEmptied"));
        assertEquals(0, Emulator.folder("Trash").info.total);
    }

    /** Gives the dialog the name and waits for the notice of the changed list that holds it. */
    private static void name(FolderNameDialog dialog, String name, String notice) throws Exception {
        // Field 0 is focused first so the typed text goes into the name field.
        dialog.setFocus(0);
        Emulator.type(name);
        Emulator.command(Strings.get("KCmdOK"));
        dismiss(Strings.get(notice));
        assertTrue(names().contains(name));
    }

    /** Chooses the command on folder row i (or the focused one for -1) and waits for the name dialog. */
    private static FolderNameDialog openDialog(int i, String command) throws Exception {
        // A negative index keeps whatever row is focused now.
        if (i >= 0) {
            Emulator.client().folderScreen.setFocus(i);
        }
        Emulator.command(Strings.get(command));
        return (FolderNameDialog) Emulator.waitFor(FolderNameDialog.class);
    }

    /** The labels the options menu offers on folder row i; the menu is closed again. */
    private static List<String> menu(MenuCanvas screen, int i) throws Exception {
        screen.setFocus(i);
        Emulator.key(-6);
        CommandMenuCanvas menu = (CommandMenuCanvas) Emulator.waitFor(CommandMenuCanvas.class);
        List<String> labels = new ArrayList<>();
        // Walks the linked list of command slots exactly commandCount times instead of looking for
        // an end marker.
        CommandSlot s = menu.commands.head;
        for (int n = 0; n < menu.commandCount; n++, s = s.next) {
            labels.add(((Command) s.value).getLabel());
        }
        // The menu is closed and the wait lasts until this screen is current again, so the next
        // step starts from the list and not from the menu.
        Emulator.key(-7);
        Emulator.waitUntil("the menu to close", () -> Emulator.current() == screen);
        return labels;
    }

    /** Waits for the question, then answers yes. */
    private static void confirm(String question) throws Exception {
        waitForNotice(question);
        Emulator.key(-6);
    }

    /**
     * Waits for the notice, then goes back to the screen under it. On the folder list no folder is
     * open, so that a check of mail does not open one.
     */
    private static void dismiss(String text) throws Exception {
        waitForNotice(text);
        Emulator.key(-6);
        Emulator.waitUntil("the notice to close", () -> !(Emulator.current() instanceof MessageBox));
        if (Emulator.current() instanceof FolderScreen) {
            assertEquals(-1, Emulator.client().currentIndex);
        }
    }

    private static void waitForNotice(String text) throws Exception {
        // Both the screen type and the exact text of the first item must match, so a notice with
        // other text does not end the wait.
        Emulator.waitUntil("the notice " + text, () -> Emulator.current() instanceof MessageBox
                && text.equals(((TextBlock) ((MessageBox) Emulator.current()).getItem(0)).text));
    }

    /**
     * Ids stay the same through a rename, so lists built here keep a renamed folder under its old
     * id.
     */
    private static List<String> ids() {
        List<String> ids = new ArrayList<>();
        for (MailFolder f : Emulator.client().folderList.folders) {
            ids.add(f.info.folder.id);
        }
        return ids;
    }

    /**
     * Names change on a rename and set the sort order of the user folders.
     */
    private static List<String> names() {
        List<String> names = new ArrayList<>();
        for (MailFolder f : Emulator.client().folderList.folders) {
            names.add(f.info.folder.name);
        }
        return names;
    }
}
