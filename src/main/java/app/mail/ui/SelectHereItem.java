/*
 * A text row that, when selected, makes its file browser report the current folder as the chosen
 * one.
 */
package app.mail.ui;

final class SelectHereItem extends TextBlock {
	
	private final FileBrowser browser;

	SelectHereItem(FileBrowser browser, String text) {
		super(text);
		this.browser = browser;
	}

	public final void onSelect() {
		browser.chooseDirectory();
	}
}
