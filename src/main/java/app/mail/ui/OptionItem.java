package app.mail.ui;

/**
 * Cycles through a fixed list of choices each time it is selected, wrapping from the last back to
 * the first. value always holds the text of the current index.
 */
public final class OptionItem extends LabeledItem {
	// 变量
	private String[] options;
	private int index = 0;

	public final int getIndex() {
		return index;
	}

	// 构造
	public OptionItem(String title, String[] options, int defaultIndex) {
		super(title);
		value = options[defaultIndex];
		this.options = options;
		this.index = defaultIndex;
	}

	// 选择
	public final void setIndex(int i) {
		this.index = i;
		this.value = options[index];
	}

	public final void onSelect() {
		// With 3 options, index 2 wraps to 0.
		index++;
		if (index >= options.length) {
			index = 0;
		}
		value = options[index];
		repaint();
	}
}
