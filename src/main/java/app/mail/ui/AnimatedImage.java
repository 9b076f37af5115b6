/*
 * Draws an animation inside a menu item. With several frames, one frame at a time is drawn
 * centred. With a single image, a row of copies is drawn that gains one copy per paint, from none
 * to eleven, and then starts again. Each paint moves to the next frame. While the menu is shown,
 * each paint also schedules a single RepaintTask 100 ms later, so the animation runs as a chain of
 * paints. Once the menu is hidden, the timer is dropped and the frame index is reset.
 */
package app.mail.ui;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimatedImage extends ContentItem {
	// 变量
	private Image[] frames;
	private int frameWidth;
	private int frameHeight;
	private int frameIndex = 0;
	private int frameStep = 1;
	private int frameCount;
	private Timer timer;
	private TimerTask repaintTask;

	// 构造
	public AnimatedImage(Image[] frames) {
		this.frames = frames;
		Image img = frames[0];
		frameWidth = img.getWidth();
		frameHeight = img.getHeight();
		frameCount = frames.length;
		// A single image gets 12 steps, so the row grows from 0 to 11 copies before it wraps.
		if (frameCount == 1) {
			frameCount = 12;
		}
	}

	// 选择
	public final void onSelect() {
	}

	// 绘制
	public final void paint(Graphics g, int w, int h) {
		if (frames.length == 1) {
			for (int i = 0; i < frameIndex; i++) {
				// The start x centres the full 11-copy row, so copies fill it from the left; with
				// w=240 and frameWidth=20 the start is (240-220)/2=10, and copies land at 10, 30,
				// 50, and so on.
				g.drawImage(frames[0], (w - (frameCount - 1) * frameWidth) / 2
						+ i * frameWidth, (h - frameHeight) / 2, Graphics.TOP
						| Graphics.LEFT);
			}
		} else {
			g.drawImage(frames[frameIndex], w >> 1, h >> 1, Graphics.VCENTER
					| Graphics.HCENTER);
		}
		this.frameIndex += frameStep;
		if (frameIndex >= frameCount) {
			frameIndex = 0;
		}
		// 重绘
		if (menu.isShown()) {
			// The pending task is cancelled before a new one is made, so at most one repaint is
			// ever queued.
			stopTimer();
			timer = new Timer();
			this.repaintTask = new RepaintTask(this);
			timer.schedule(repaintTask, 100L);
		} else {
			stopTimer();
			frameIndex = 0;
		}
	}

	/**
	 * Cancels the task and the timer, ignoring any exception, then nulls both so a second call
	 * does nothing.
	 */
	private void stopTimer() {
		if (repaintTask != null) {
			try {
				repaintTask.cancel();
			} catch (Exception e) {
			}
		}
		if (timer != null) {
			try {
				timer.cancel();
			} catch (Exception e) {
			}
		}
		timer = null;
		repaintTask = null;
	}

	// 其他
	public final int getPrefContentHeight(int w) {
		// Frame height plus 2 px above and below.
		return frameHeight + 2 + 2;
	}

	public final int getPrefContentWidth(int h) {
		return menu.getWidth();
	}

	protected final int getMinContentWidth() {
		return menu.getWidth();
	}

	protected final int getMinContentHeight() {
		return frameHeight + 2 + 2;
	}
}
