package app.mail.ui;

import main.CYahooMailClient;

/**
 * A folder: its row and counters, the messages loaded so far, and its child folders. The client's
 * folder list is one MailFolder whose children are the account's folders.
 */
public final class MailFolder {
	// 变量
	public FolderEntry info;
	public MailFolder[] folders;
	public Message[] messages;
	/** The loaded messages are out of date; the next page replaces them. */
	public boolean needsRefresh;

	public MailFolder(FolderEntry info, MailFolder[] folders) {
		this.info = info;
		this.folders = folders;
	}

	// 消息
	public final void appendMessages(Message[] more) {
		if (more == null || more.length == 0) {
			return;
		}
		if (messages == null) {
			messages = more;
			return;
		}
		Message[] all = new Message[messages.length + more.length];
		System.arraycopy(messages, 0, all, 0, messages.length);
		System.arraycopy(more, 0, all, messages.length, more.length);
		messages = all;
	}

	/** Drops the message at index; the last one gone leaves messages null. */
	public final void removeMessage(int index) {
		if (messages == null || index < 0 || index >= messages.length) {
			return;
		}
		if (messages.length == 1) {
			messages = null;
			return;
		}
		Message[] rest = new Message[messages.length - 1];
		System.arraycopy(messages, 0, rest, 0, index);
		System.arraycopy(messages, index + 1, rest, index, rest.length - index);
		messages = rest;
	}

	/** Takes a message that has left the folder off its counters. */
	public final void uncount(Message message) {
		info.total--;
		if (!message.flags.read) {
			info.unread--;
		}
	}

	public final void removeMessage(Message message) {
		for (int i = 0; messages != null && i < messages.length; i++) {
			if (messages[i] == message) {
				removeMessage(i);
				return;
			}
		}
	}

	// 子文件夹
	public final void addFolder(MailFolder folder) {
		MailFolder[] all = new MailFolder[folders.length + 1];
		System.arraycopy(folders, 0, all, 0, folders.length);
		all[folders.length] = folder;
		folders = all;
	}

	public final void removeFolder(int index) {
		MailFolder[] rest = new MailFolder[folders.length - 1];
		System.arraycopy(folders, 0, rest, 0, index);
		System.arraycopy(folders, index + 1, rest, index, rest.length - index);
		folders = rest;
		CYahooMailClient.rebuildFolders();
	}

	public final void replaceFolder(int index, MailFolder folder) {
		folders[index] = folder;
	}

	/** Forgets the loaded messages of this folder and its children; the device's own folder keeps them. */
	public final void reset() {
		if (info == null || !info.local) {
			messages = null;
		}
		for (int i = 0; folders != null && i < folders.length; i++) {
			folders[i].reset();
		}
	}

	/** Counts the loaded messages when they are all of the folder's. */
	public final void updateCounts() {
		if (info != null && messages != null && messages.length >= info.total) {
			info.total = messages.length;
			info.unread = 0;
			for (int i = 0; i < messages.length; i++) {
				info.unread += messages[i].flags.read ? 0 : 1;
			}
		}
		for (int i = 0; folders != null && i < folders.length; i++) {
			folders[i].updateCounts();
		}
	}

	/** Stores the folder list's device folder when this is it or the list itself. */
	public final void save() {
		if (info == null || info.local) {
			CYahooMailClient.saveLocalFolders();
		}
	}

	/** Shows changed counters and stores the device's own folder. */
	public final void refresh() {
		save();
		if (CYahooMailClient.instance.folderScreen != null) {
			CYahooMailClient.instance.folderScreen.repaint();
		}
	}

	// 工具
	public static String replace(String s, String from, String to) {
		StringBuffer sb = new StringBuffer();
		int start = 0;
		int at;
		while ((at = s.indexOf(from, start)) >= 0) {
			sb.append(s.substring(start, at)).append(to);
			start = at + from.length();
		}
		return sb.append(s.substring(start)).toString();
	}

	/** The name, or the address when there is no name. */
	public static String displayName(String email, String name) {
		return name != null && name.length() > 0 ? name : email;
	}
}
