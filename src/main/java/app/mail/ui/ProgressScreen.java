package app.mail.ui;

import javax.microedition.lcdui.Image;

/**
 * Shown while a request runs: a text and the progress row. busy is set while a request is on its
 * way, and the client refuses commands then.
 */
public final class ProgressScreen extends MenuCanvas {
	// 变量
	public boolean busy;
	private final TextBlock text = new TextBlock("", 1);

	public ProgressScreen() {
		super(main.CYahooMailClient.appName);
		appendItem(text);
		try {
			appendItem(new AnimatedImage(new Image[] { Image.createImage("/progress.png") }));
		} catch (Exception e) {
		}
	}

	public final void setText(String message) {
		text.text = message;
	}

	public final void onSelect() {
	}
}
