/*
 * Full-screen canvas that lays out a header above a vertical list of content items, draws a
 * soft-key bar at the bottom, and routes keys to focus movement, to commands or to the focused
 * item. A focusIndex of -1 addresses the header, and 0 and up index items. One back-type command
 * is drawn at the right; the other commands are drawn at the left, either as a single label or as
 * an options entry that opens a menu filled by buildMenu. handleCommand passes commands to the
 * listener on a CommandThread, and appendItem repaints through a RepaintThread only while the
 * canvas is shown. paint keeps the focused item visible by adjusting scrollOffset and repainting.
 */
package app.mail.ui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;

import main.CYahooMailClient;

public abstract class MenuCanvas extends Canvas {

	static {
		new Command("", Command.OK, 1);
	}

	/**
	 * Row drawn above the list; focusIndex -1 addresses it.
	 */
	public ContentItem header;

	public CommandMenu items;

	public int focusIndex = -1;

	private boolean scrollable = true;

	/**
	 * Index of the first item drawn; paint lowers it to the focus index and caps it at the item
	 * count.
	 */
	protected int scrollOffset = 0;

	/**
	 * Commands other than the back command: exactly one is drawn as the left label, and more than
	 * one shows an options entry instead.
	 */
	public CommandMenu softCommands;

	/**
	 * The first BACK, CANCEL or EXIT command added; later ones of those types go into
	 * softCommands.
	 */
	public Command backCommand;

	protected CommandListener commandListener;

	private static Image scrollUpIcon;

	private static Image scrollDownIcon;

	public abstract void onSelect();

	public final int getFocusIndex() {
		return focusIndex;
	}

	public final void resetFocus() {
		focusIndex = 0;
	}

	/**
	 * Replaces the list and puts focus back on the header.
	 */
	public final void clearItems() {
		items = new CommandMenu();
		focusIndex = -1;
	}

	/**
	 * Builds the titled header and, on first use, loads the scroll-up icon and derives the down
	 * icon from it; a failure leaves the down icon unset.
	 */
	public MenuCanvas(String title) {

		// this() switches on full-screen mode and creates the empty item and command lists before
		// the header is set.
		this();

		ListHeader myHeader = new ListHeader(title);
		myHeader.setOwner(this);
		setHeader(myHeader);

		if (scrollUpIcon == null) {

			try {
				scrollUpIcon = Image.createImage("/scroll-up.png");

				Image imageUp = scrollUpIcon;
				int width = scrollUpIcon.getWidth();
				int height = imageUp.getHeight();
				int pixels[] = new int[width];
				int mirroredPixels[] = new int[width * height];

				// the down arrow is the up arrow rotated by 180 degrees
				for (int y = 0; y < height; y++) {

					imageUp.getRGB(pixels, 0, width, 0, y, width, 1);

					for (int x = 0; x < width; x++) {
						// The pixel at (x, y) moves to w*h - (y*w + x) - 1. In a 3x2 image,
						// (0,0) lands at index 5, the last pixel.
						mirroredPixels[(width * height)
								- ((y * width) + x) - 1] = pixels[x];
					}
				}

				// Alpha is kept so that transparent pixels of the arrow stay transparent.
				scrollDownIcon = Image.createRGBImage(mirroredPixels, width,
						height, true);
			} catch (Exception e) {
			}
		}
	}

	public MenuCanvas() {

		setFullScreenMode(true);
		items = new CommandMenu();
		softCommands = new CommandMenu();
	}

	/**
	 * Shows the message in a box over this canvas and makes the box current; the box is returned
	 * so callers can add to it.
	 */
	public final MessageBox showMessage(String message) {

		MessageBox msg = new MessageBox(this, 1);

		msg.appendItem(new TextBlock(message, 1));

		CYahooMailClient.display.setCurrent(msg);
		return msg;
	}

	public final MessageBox showMessage(String message, Command left,
			Command right) {

		MessageBox msg = new MessageBox(this, 1);

		msg.appendItem(new TextBlock(message, 1));
		msg.addCommand(left);

		if (right != null) {
			msg.addCommand(right);
		}

		CYahooMailClient.display.setCurrent(msg);
		return msg;
	}

	public final MessageBox showMessage(String message,
			CommandListener listener, Command left, Command right) {

		MessageBox msg = showMessage(message, left, right);
		msg.setCommandListener(listener);

		return msg;
	}

	public final MessageBox showMessage(String message, Command left) {

		MessageBox msg = new MessageBox(this, 2);

		msg.appendItem(new TextBlock(message, 1));

		msg.addCommand(left);

		CYahooMailClient.display.setCurrent(msg);
		return msg;
	}

	/**
	 * Hands the command to the listener on a new thread, so the key handler returns at once; with
	 * no listener the command is dropped.
	 */
	public void handleCommand(Command command) {

		if (commandListener != null) {
			new CommandThread(this, command, this).start();
		}
	}

	protected void buildMenu(CommandMenuCanvas menu) {
	}

	protected void showNotify() {

		super.showNotify();

		setFullScreenMode(true);
	}

	public void setCommandListener(CommandListener listener) {
		this.commandListener = listener;
	}

	/**
	 * Only the first back-type command becomes backCommand; for example, adding BACK and then EXIT
	 * puts EXIT among the soft commands.
	 */
	public void addCommand(Command command) {

		int type = command.getCommandType();

		if (backCommand == null && (type == Command.BACK || type == Command.CANCEL
				|| type == Command.EXIT)) {
			backCommand = command;
		} else
			softCommands.add(command);
	}

	/**
	 * Moves focus to an item, calling traverseOut on the old one and traverse on the new one. An
	 * out-of-range index or the current index changes nothing, and because negative indexes are
	 * rejected the header cannot be focused this way.
	 */
	public final void setFocus(int index) {

		if (index < 0 || index >= items.size || focusIndex == index) {
			return;
		}

		ContentItem last = (focusIndex == -1) ? header
				: (ContentItem) items.get(focusIndex);

		if (last != null) {
			last.traverseOut();
		}

		focusIndex = index;

		(focusIndex == -1 ? header : (ContentItem) items.get(focusIndex))
				.traverse(Canvas.DOWN, 0, 0, null);

		onFocusChanged();
		repaint();
	}

	/**
	 * Key codes -1 to -4 repeat as fresh presses, so holding -1 or -2 keeps moving focus; other
	 * keys go to the focused row or to the header.
	 */
	protected void keyRepeated(int keyCode) {

		if (keyCode == -1 || keyCode == -2 || keyCode == -3
				|| keyCode == -4) {
			keyPressed(keyCode);
			return;
		}

		try {

			if (focusIndex == -1)
				header.keyRepeated(keyCode);
			else {
				((ContentItem) items.get(focusIndex)).keyRepeated(keyCode);
			}

			repaint();

		} catch (Exception e) {
		}
	}

	protected void keyReleased(int keyCode) {

		try {

			if (focusIndex == -1)
				header.keyReleased(keyCode);
			else {
				((ContentItem) items.get(focusIndex)).keyReleased(keyCode);
			}

			repaint();

		} catch (Exception e) {
		}
	}

	protected void keyPressed(int keyCode) {

		try {

			// When there is more than one soft command, a key code of 33 or more is matched
			// against the KeyCommand hotkeys that buildMenu adds, and a match goes straight to the
			// listener on this thread.
			if (keyCode >= 33 && softCommands != null && softCommands.size > 1) {

				CommandMenuCanvas menu = new CommandMenuCanvas(this);
				buildMenu(menu);

				KeyCommand command = null;

				for (CommandSlot e = menu.commands.head; e != null && command == null; e = e.next) {
					if (e.value instanceof KeyCommand) {

						KeyCommand hotkey = (KeyCommand) e.value;

						if (keyCode == hotkey.key) {
							command = hotkey;
						}
					}
				}

				if (command != null) {

					commandListener.commandAction(command, this);
					return;
				}
			}

			// -1 moves up and -2 down; -6 runs the commands drawn at the left and -7 the back
			// command drawn at the right; any other key goes to the focused row.
			switch (keyCode) {

			case -1:

				int focus = focusIndex;
				ContentItem header = (this.header);

				// Up stops when focus is on the first item and that item cannot be traversed, or
				// when the focused item's traverse(UP) returns true and so keeps the key.
				if ((focus <= 0 && focusIndex <= 0 && !((ContentItem) items
						.get(this.focusIndex)).isTraversable())
						|| ((ContentItem) items.get(this.focusIndex)).traverse(
								Canvas.UP, 0, 0, null)) {
					break;
				}

				((ContentItem) items.get(focusIndex)).traverseOut();

				// Steps back while traverse(UP) returns true and stops at the first item that
				// returns false; running past the top puts focus back on item 0.
				if (focusIndex > 0) {

					int index;
					for (index = focusIndex - 1; index >= 0
							&& ((ContentItem) items.get(index)).traverse(
									Canvas.UP, 0, 0, null); --index)
						;
					focusIndex = index;
					if (index == -1) {
						header = (this.header);

						if (items.size > 0) {
							((ContentItem) items.get(0)).traverse(Canvas.UP, 0,
									0, null);
							focusIndex = 0;

							focus = focusIndex;
							onFocusChanged();
						}
					}

				} else {

					// From item 0 the decrement to -1 is undone, so up keeps focus on the first
					// item and traverses it again.
					--focusIndex;

					if (this.focusIndex == -1) {
						header = (this.header);
						focusIndex = 0;
					}

					if (focusIndex == -1) {
						header = (this.header);
						header.traverse(Canvas.UP, 0, 0, null);

						focus = focusIndex;
						onFocusChanged();

					} else {
						((ContentItem) items.get(focusIndex)).traverse(
								Canvas.UP, 0, 0, null);
					}
				}
				break;

			case -2:

				int last = items.size - 1;

				// Down moves only when there is a later item or the focused item can be traversed,
				// and only when the focused row's traverse(DOWN) returns false.
				if ((focusIndex < last || ((ContentItem) items.get(focusIndex))
						.isTraversable())
						&& !(focusIndex == -1 ? this.header
								: (ContentItem) items.get(focusIndex))
								.traverse(Canvas.DOWN, 0, 0, null)) {

					if (focusIndex == -1)
						this.header.traverseOut();
					else {
						((ContentItem) items.get(focusIndex)).traverseOut();
					}

					int i;
					for (i = this.focusIndex + 1; i <= last
							&& ((ContentItem) items.get(i)).traverse(Canvas.DOWN, 0, 0,
									null); ++i)
						;
					// With 3 items, if every later item returns true, i reaches 3 and is clamped
					// to 2.
					if (i > last)
						i = last;
					this.focusIndex = i;

					focus = focusIndex;
					onFocusChanged();
				}
				break;

			case -6:
				// More than one soft command opens the options menu; exactly one is run directly.
				if (softCommands != null && softCommands.size > 1) {

					CommandMenuCanvas menu = new CommandMenuCanvas(this);
					buildMenu(menu);
					CYahooMailClient.display.setCurrent(menu);

				} else {
					handleCommand((Command) softCommands.get(0));
				}
				break;

			case -7:
				handleCommand(backCommand);
				break;

			default:
				if (focusIndex == -1)
					this.header.keyPressed(keyCode);
				else {
					((ContentItem) items.get(focusIndex)).keyPressed(keyCode);
				}
				break;
			}

		} catch (Exception e) {
		}

		// Repaints after every key, even when the handler threw.
		repaint();
	}

	public void onFocusChanged() {
	}

	/**
	 * Adds a row at the end and returns its index. Without a header, focus moves from -1 to 0, and
	 * the first item added while focus is 0 is traversed so that it starts focused.
	 */
	public final int appendItem(Item item) {

		if (header == null && focusIndex == -1) {
			focusIndex = 0;
		}

		if (item instanceof ContentItem) {

			((ContentItem) item).setOwner(this);

			if (focusIndex == 0 && items != null && items.size == 0) {
				((ContentItem) item).traverse(Canvas.UP, 0, 0, null);
			}
		}

		items.add(item);

		scheduleRepaint();

		return items.size - 1;
	}

	/**
	 * Unlike appendItem, this changes neither focus nor traversal and does not repaint.
	 */
	public final void insertItem(int index, Item item) {
		if (item instanceof ContentItem) {
			((ContentItem) item).setOwner(this);
		}
		items.insert(index, item);
	}

	/**
	 * When the removed row held the last position, focus moves to the new last row; for example,
	 * removing index 4 of 5 while focused at 4 moves focus to 3.
	 */
	public final void removeItem(int index) {

		items.remove(index);

		if (focusIndex == items.size) {
			setFocus(focusIndex - 1);
		}
	}

	public final int itemCount() {
		return items.size;
	}

	public final ContentItem getItem(int index) {
		return (ContentItem) items.get(index);
	}

	/**
	 * A header set while focus is -1 moves focus to item 0, so the header does not start focused.
	 */
	public final void setHeader(ContentItem header) {

		if (focusIndex == -1) {
			focusIndex = 0;
		}

		this.header = header;
		repaint();
	}

	/**
	 * Draws the background, the header and the soft-key bar, then as many items as fit between the
	 * header and the bar, starting at scrollOffset.
	 */
	public void paint(Graphics g) {

		try {
			final int width = getWidth();

			final int height = getHeight();

			g.setColor(0xF0F0F0);
			g.fillRect(0, 0, width, height);

			g.setColor(0x000000);

			int headerHeight = 0;

			if (header != null) {

				headerHeight = header.getPrefContentHeight(width);
				int headerWidth = header.getPrefContentWidth(height);

				g.setClip(0, 0, headerWidth, headerHeight);

				header.focused = focusIndex == -1;

				header.paint(g, headerWidth, headerHeight);
			}

			int barY = headerHeight;

			FontHolder fontPainter = ButtonPainter.softKeyStyle;
			// The bar is the soft-key font height plus 2 pixels tall.
			int buttonHeight = fontPainter.font.getHeight() + 2;

			g.setClip(0, getHeight() - buttonHeight, width, buttonHeight);

			int[] colors = { 0x3A3A3A, 0x131313 };

			short[] offsets = { 0, (short) buttonHeight };

			GradientPainter.fill(g, getHeight() - buttonHeight, width,
					buttonHeight, colors, offsets);

			g.setColor(0xFFFFFF);
			if (softCommands != null && softCommands.size > 1) {

				// Each label gets four tenths of the width; on a 240-pixel screen that is
				// (240<<2)/10 = 96 pixels.
				fontPainter.draw(
						g,
						Strings.get("KTextOptions"),
						0 + 2,
						getHeight() - 2,
						(getWidth() << 2) / 10,
						Graphics.BOTTOM | Graphics.LEFT);

			} else if (softCommands != null && softCommands.size == 1) {

				Command command = (Command) softCommands.get(0);
				fontPainter.draw(g, command.getLabel(), 0 + 2, getHeight()
						- 2, (getWidth() << 2) / 10, Graphics.BOTTOM
						| Graphics.LEFT);
			}

			if (backCommand != null) {

				fontPainter.draw(g, backCommand.getLabel(), width - 2,
						getHeight() - 2, (getWidth() << 2) / 10, Graphics.BOTTOM
								| Graphics.RIGHT);
			}

			int y = headerHeight;

			int remaining = height - (headerHeight + buttonHeight);

			boolean linesEnded = false;

			CommandSlot line = (items != null ? items.head : null);

			// Keeps the focus in view from above: focus 2 with scrollOffset 5 sets scrollOffset to
			// 2.
			if (focusIndex != -1 && focusIndex < scrollOffset) {
				scrollOffset = focusIndex;
			}

			if (items != null && scrollOffset >= items.size) {
				scrollOffset = items.size;
			}

			int skip = scrollOffset;

			while (true) {
				if (skip > 0 && line != null) {
					line = line.next;
					skip--;
				} else
					break;
			}

			int index = scrollOffset;

			while (line != null && remaining > 0) {

				ContentItem item = (ContentItem) line.value;

				// An item whose minimum height does not fit in the space left ends the page.
				if (item.getMinContentHeight() > remaining) {

					break;
				}

				int itemHeight = item.getPrefContentHeight(width);

				// A focused row too tall for the space left scrolls the list by one and repaints
				// from the start, unless it is already the top row; any other row is clipped to
				// the space left.
				if (itemHeight > remaining) {

					if (focusIndex == index && scrollOffset != index) {
						scrollOffset++;

						g.setClip(0, 0, getWidth(), getHeight());

						paint(g);
						return;
					}

					// A clipped last row still counts as more below, so the down arrow is drawn.
					if (line.next == null) {
						linesEnded = true;
					}

					itemHeight = remaining;
				}

				int itemWidth = item.getPrefContentWidth(remaining);

				g.setClip(0, y, itemWidth, itemHeight);
				g.translate(0, y);

				item.focused = focusIndex == index;

				item.paint(g, itemWidth, itemHeight);

				g.translate(0, -y);

				y = y + itemHeight;
				remaining = remaining - itemHeight;

				line = line.next;

				index++;
			}

			// If the focused item fell below the visible rows, scroll one more and repaint; this
			// repeats until it shows. A focus past the last row (an empty list) has none to show.
			if (index - 1 < focusIndex && items != null && focusIndex < items.size) {

				scrollOffset++;
				scheduleRepaint();
			}

			// Arrows appear only when something other than the header has focus: up when rows are
			// skipped above, down when rows remain below or the last row was clipped.
			if (scrollable && focusIndex != -1) {

				final int x = width - 4;

				if (scrollOffset > 0) {
					g.setClip(x - 12 - 1, barY + 4, 14, 12);
					g.drawImage(scrollUpIcon, x, barY + 4,
							Graphics.TOP | Graphics.RIGHT);
				}

				int bottomY = getHeight() - buttonHeight - 2;

				if (line != null || linesEnded) {
					g.setClip(x - 12 - 1, bottomY - 12, 14, 12);
					g.drawImage(scrollDownIcon, x, bottomY, Graphics.BOTTOM
							| Graphics.RIGHT);
				}

			}
		} catch (Exception e) {
		}
	}

	/**
	 * Works like paint but with no soft-key bar or scroll arrows, drawing over the screen height
	 * plus 70 pixels, so the list can be taller than the screen.
	 */
	public final void paintTall(Graphics g) {

		try {
			final int width = getWidth();

			int remaining = 0;

			int y = 0;

			remaining = getHeight() + 70;

			g.setColor(0xF0F0F0);
			g.fillRect(0, 0, width, remaining);

			g.setColor(0x000000);

			int rowHeight = 0;
			int w = 0;

			if (header != null) {

				int headerHeight = rowHeight = header
						.getPrefContentHeight(width);
				int headerWidth = w = header.getPrefContentWidth(remaining);

				g.setClip(0, 0, headerWidth, headerHeight);

				header.focused = focusIndex == -1;

				header.paint(g, headerWidth, headerHeight);
			}

			y = y + rowHeight;

			CommandSlot e, line = (items != null ? items.head : null);

			if (focusIndex != -1 && focusIndex < scrollOffset) {
				scrollOffset = focusIndex;
			}

			if (items != null && scrollOffset >= items.size) {
				scrollOffset = items.size;
			}

			int skip = scrollOffset;

			while (true) {
				if (skip > 0 && line != null) {
					line = line.next;
					skip--;
				} else
					break;
			}

			int index = scrollOffset;

			while (line != null && remaining > 0) {

				ContentItem item = (ContentItem) line.value;

				if (item.getMinContentHeight() > remaining) {

					break;
				}

				rowHeight = item.getPrefContentHeight(width);

				if (rowHeight > remaining) {

					if (focusIndex == index && scrollOffset != index) {
						scrollOffset++;

						g.setClip(0, 0, getWidth(), getHeight());

						paintTall(g);
						return;
					}

					e = line.next;

					rowHeight = remaining;
				}

				w = item.getPrefContentWidth(remaining);

				g.setClip(0, y, w, rowHeight);
				g.translate(0, y);

				item.focused = focusIndex == index;

				item.paint(g, w, rowHeight);

				g.translate(0, -y);

				y = y + rowHeight;
				remaining = remaining - rowHeight;

				line = line.next;

				index++;
			}

			if (index - 1 < focusIndex) {

				scrollOffset++;
				scheduleRepaint();
			}

		} catch (Exception e) {
		}
	}

	/**
	 * Repaints from a new thread and only while the canvas is shown, so items that a background
	 * worker adds before the canvas is shown cause no repaint.
	 */
	public final void scheduleRepaint() {

		if (isShown()) {
			new RepaintThread(this).start();
		}
	}

	public final ContentItem getFocusedItem() {

		return (focusIndex == -1) ? header : (ContentItem) items
				.get(focusIndex);
	}

	/**
	 * While another displayable such as a menu or a message box is current, its width is used, so
	 * items laid out then fit that screen.
	 */
	public int getWidth() {

		if (CYahooMailClient.display != null
				&& CYahooMailClient.display.getCurrent() != null
				&& CYahooMailClient.display.getCurrent() != this) {
			return CYahooMailClient.display.getCurrent().getWidth();

		} else {
			return super.getWidth();
		}
	}

}
