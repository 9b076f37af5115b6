/*
 * Calls repaint on one canvas from a separate thread.
 */
package app.mail.ui;

final class RepaintThread extends Thread {
	
	private final MenuCanvas canvas;

	RepaintThread(MenuCanvas canvas) {
		this.canvas = canvas;
	}

	public final void run() {
		canvas.repaint();
	}
}
