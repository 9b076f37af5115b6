/*
 * A one-shot timer task that repaints the owning AnimatedImage's menu, which draws the next frame.
 */
package app.mail.ui;

import java.util.TimerTask;

final class RepaintTask extends TimerTask {
	// 变量
	private final AnimatedImage owner;

	// 构造
	RepaintTask(AnimatedImage owner) {
		this.owner = owner;
	}

	// 运行
	public final void run() {
		owner.menu.repaint();
	}
}
