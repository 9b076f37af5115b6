package app.mail.ui;

/**
 * Doubly linked list of commands or items. size is kept by the list but screens that relink
 * slots by hand set it themselves.
 */
public final class CommandMenu {
	// 变量
	public CommandSlot head;
	public CommandSlot last;
	public int size;
	/** 1 while a default value is set; select on an item then runs it. */
	public int mode;
	public Object defaultValue;

	// 增加
	public final void add(Object value) {
		CommandSlot s = new CommandSlot(value);
		if (last == null) {
			head = s;
		} else {
			last.next = s;
			s.prev = last;
		}
		last = s;
		size++;
	}

	/** An index at or past the end appends. */
	public final void insert(int index, Object value) {
		CommandSlot at = slotAt(index);
		if (at == null) {
			add(value);
			return;
		}
		CommandSlot s = new CommandSlot(value);
		s.next = at;
		s.prev = at.prev;
		if (at.prev == null) {
			head = s;
		} else {
			at.prev.next = s;
		}
		at.prev = s;
		size++;
	}

	// 删除
	public final boolean remove(Object value) {
		for (CommandSlot s = head; s != null; s = s.next) {
			if (s.value == value) {
				unlink(s);
				return true;
			}
		}
		return false;
	}

	public final void remove(int index) {
		CommandSlot s = slotAt(index);
		if (s != null) {
			unlink(s);
		}
	}

	private void unlink(CommandSlot s) {
		if (s.prev == null) {
			head = s.next;
		} else {
			s.prev.next = s.next;
		}
		if (s.next == null) {
			last = s.prev;
		} else {
			s.next.prev = s.prev;
		}
		size--;
	}

	// 查找
	public final Object get(int index) {
		CommandSlot s = slotAt(index);
		return s == null ? null : s.value;
	}

	private CommandSlot slotAt(int index) {
		if (index < 0) {
			return null;
		}
		CommandSlot s = head;
		for (int i = 0; i < index && s != null; i++) {
			s = s.next;
		}
		return s;
	}

	/** A new list with new slots holding the same values. */
	public final CommandMenu copy() {
		CommandMenu m = new CommandMenu();
		for (CommandSlot s = head; s != null; s = s.next) {
			m.add(s.value);
		}
		m.mode = mode;
		m.defaultValue = defaultValue;
		return m;
	}

	// 默认
	public final void setDefault(Object value) {
		defaultValue = value;
		mode = 1;
	}

	public final void clearDefault(int mode) {
		defaultValue = null;
		this.mode = mode;
	}
}
