package app.mail.ui;

/**
 * One link of a CommandMenu. Screens keep slots to swap the value in place or to relink the list.
 */
public final class CommandSlot {
	// 变量
	public Object value;
	public CommandSlot next;
	public CommandSlot prev;

	// 构造
	public CommandSlot(Object value) {
		this.value = value;
	}
}
