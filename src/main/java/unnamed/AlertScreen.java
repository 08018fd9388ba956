/*
 * Shows a modal panel anchored to the bottom of the screen, just above the soft-key bar, over a
 * dimmed copy of the screen. The panel holds an optional title band, centred wrapped text and a
 * content view of child components. resetLayout sizes the panel from the bottom up and
 * paintContent draws it, rerunning the layout whenever layoutValid is false. Keys and pointer
 * events go first to the soft keys and command menu, then to the content view. The dialog can
 * close itself through a timer that starts in onShow when a positive timeout was set.
 */
package unnamed;

import java.util.Timer;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public class AlertScreen extends BaseScreen {

	private Timer timer;
	private String text;
	private String[] wrappedLines;
	private boolean timerEnabled = false;
	private int timeoutSeconds;
	private int commandCount = 0;
	private int panelHeight;
	private int backgroundColor = 0xECF4F7;
	private int childTop;
	private int panelTop;
	private boolean dismissable = true;

	/**
	 * Works upward from the soft-key bar: panelTop = screenHeight - softKeyHeight - text -
	 * children - title - paddings, clamped at 0. For example, with screen 320, soft keys 30, two
	 * 20-pixel text lines (40), children 60, title 26 and paddings 2+2, panelTop is 160 and
	 * panelHeight is 130. With no children both paddings become 10, so the same case gives
	 * panelTop 176 and panelHeight 126. These paddings are set after contentHeight is computed, so
	 * contentHeight still uses 2.
	 */
	protected void resetLayout() {
		topPadding = 2;
		bottomPadding = 2;
		leftMargin = 5;
		super.resetLayout();

		contentWidth = screenWidth - leftMargin - rightMargin;

		if (title != null && title.trim().length() > 0) {
			titleHeight = font.getHeight() + 6;
		} else {
			titleHeight = 0;
		}
		
		contentHeight = screenHeight - titleHeight - softKeyHeight - topPadding
				- bottomPadding;

		int heightOfText = 0;
		if (text != null) {
			// Text is rewrapped on every layout, so a change of width or font is picked up. When
			// text is null, any lines wrapped earlier are kept.
			wrappedLines = TextUtils.wrapText(text, font, contentWidth);
		}
		if (wrappedLines != null)
			heightOfText = wrappedLines.length * font.getHeight();

		if (!contentView.laidOut) {
			contentView.layout(contentWidth);
		}
		int heightOfChildren = contentView.totalHeight;

		contentLeft = leftMargin;

		if (contentView.children.size() == 0) {
			topPadding = 10;
			bottomPadding = 10;
		}

		if (contentView.children.size() == 1) {
			contentView.setPaintEachChild(false);
		}

		panelTop = screenHeight - softKeyHeight - heightOfText
				- heightOfChildren - titleHeight - topPadding - bottomPadding;

		panelTop = Math.max(0, panelTop);
		contentTop = panelTop + titleHeight;

		panelHeight = heightOfText + heightOfChildren + titleHeight
				+ topPadding + bottomPadding;

		contentView.absX = leftMargin;
		contentView.absY = contentTop + topPadding;

		contentView.innerWidth = screenWidth
				- leftMargin - rightMargin;
		contentView.width = screenWidth;

		// Keeps the content view from extending below the top of the soft-key bar, minus the
		// bottom padding.
		contentView.height = Math.min(screenHeight - contentTop
				- softKeyHeight - bottomPadding, contentHeight);
		childTop = contentTop + topPadding;
		
		contentView.absY = childTop;
		contentView.absX = contentLeft;
		layoutValid = true;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void paint(Graphics g) {
		synchronized (lock) {
			paintContent(g);
		}
	}

	protected void paintContent(Graphics g) {
		try {

			// Lays out lazily, so setText or a title change only takes effect on screen once
			// something clears layoutValid.
			if (!layoutValid) {
				resetLayout();
			}

			g.setColor(0x0);
			
			// fade out background
			GraphicsUtil.fillAlphaRect(g, 0, 0, screenWidth, screenHeight - softKeyHeight, 80);

			int c = g.getColor();
			g.setColor(backgroundColor);
			g.fillRect(0, panelTop, screenWidth, panelHeight);
			g.setColor(c);

			int cur_y = panelTop;

			if (title != null && title.trim().length() > 0) {
				g.setColor(0xA1A2A3);
				g.drawLine(0, cur_y, screenWidth, cur_y);

				g.setColor(0xEDEDED);
				g.drawLine(0, cur_y + 1, screenWidth, cur_y + 1);

				g.setColor(0xDBDBDB);
				// The two lines above, this fill and the two lines below cover exactly titleHeight
				// rows. Because titleHeight is font height + 6, the title text sits 3 pixels from
				// the top of the band.
				g.fillRect(0, cur_y + 2, screenWidth, titleHeight - 4);
				g.setColor(0xEDEDED);
				g.drawLine(0, (cur_y + titleHeight) - 2, screenWidth,
						(cur_y + titleHeight) - 2);
				g.setColor(0xA1A2A3);
				g.drawLine(0, (cur_y + titleHeight) - 1, screenWidth,
						(cur_y + titleHeight) - 1);

				g.setColor(0x8C8E8E);
				g.drawString(title, (screenWidth - font.stringWidth(title)) / 2,
						cur_y + (titleHeight - font.getHeight()) / 2,
						Graphics.TOP | Graphics.LEFT);
			} else {
				g.setColor(0x568C9D);
				g.drawLine(0, cur_y, screenWidth, cur_y);
			}			
						
			cur_y += titleHeight;

			// Each line is centred on its own width: a 100-pixel line on a 240-pixel screen starts
			// at x = 70.
			if (wrappedLines != null) {
				g.setColor(0x000000);
				cur_y += topPadding;
				for (int i = 0; i < wrappedLines.length; i++) {
					g.drawString(wrappedLines[i],
							(screenWidth - font.stringWidth(wrappedLines[i])) / 2,
							cur_y, Graphics.TOP | Graphics.LEFT);
					cur_y += font.getHeight();
				}
			}

			if (contentView != null) {				
				contentView.highlighted = false;
				// The clip is saved and restored so the overlay and soft keys drawn afterwards are
				// not cut to the content rectangle.
				int clipX = g.getClipX(), clipY = g.getClipY(), clipW = g
						.getClipWidth(), clipH = g.getClipHeight();
				
				g.setClip(contentLeft, contentTop, contentWidth, contentHeight);				
				contentView.paint(contentLeft, cur_y, contentWidth, g);
				g.setClip(clipX, clipY, clipW, clipH);
				getOverlay().paint(g);
			}
			
			softKeys.paint(contentLeft, contentTop, contentWidth, g);
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public boolean handleKey(int keyCode) {	
		
		// a soft key that only opened or closed the command menu ("选项"/"取消") leaves the dialog up
		boolean menuOpen = softKeys.expanded;
		// Key 0 is handed to handleLeftKey and key 1 to handleRightKey. The left key closes the
		// dialog only if the menu is still closed after handling it.
		if (keyCode == 0) {
			if(softKeys.handleLeftKey() && !softKeys.expanded) {
				dismiss();
				return true;
			}
		} else if (keyCode == 1) {
			if (softKeys.handleRightKey() && !menuOpen) {
				dismiss();
				return true;
			}
		}
		
		try {
			// commands get fired first
			if (softKeys.handleMenuKey(keyCode)) {
				return true;
			}

			// Key 6 is passed only to the focused child, and not at all when nothing has focus.
			// Every other key goes to the content view and then to onKey. Every path returns true,
			// so no key reaches anything behind the dialog.
			if (keyCode == 6) {

				if (contentView.focusIndex < 0) {
					return true;
				}

				Component c = contentView.getChild(contentView.focusIndex);
				c.fireAction(keyCode);

			} else {
				contentView.fireAction(keyCode);
				onKey(keyCode);
				return true;
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return true;
	}

	public void handlePointer(PointerEvent event) {

		int x = event.getX(), y = event.getY();

		// An overlay that is showing takes every pointer event before the soft keys or the
		// content.
		if (overlay.isPainted()) {
			overlay.handlePointer(event);
			canvas.repaint();
			return;
		}

		// Events below this line fall in the soft-key bar. PRESS and LONG_PRESS only set or clear
		// the pressed look; only CLICK runs the soft key. A rightZone of 0 means there is no right
		// zone.
		if (y > screenHeight - softKeys.getBarHeight()) {
			if (event.getType() != PointerEvent.CLICK
					&& event.getType() != PointerEvent.PRESS
					&& event.getType() != PointerEvent.LONG_PRESS) {
				return;
			}

			if (event.getType() == PointerEvent.PRESS) {
				if (x >= rightZone && rightZone != 0) {
					softKeys.keyHeld = true;
				} else if (x <= leftZone) {
					softKeys.touchActive = true;
				}

				canvas.repaint();
				return;
			} else if (event.getType() == PointerEvent.LONG_PRESS) {
				softKeys.keyHeld = false;
				softKeys.touchActive = false;
				canvas.repaint();
				return;
			}

			if (x >= rightZone && rightZone != 0) {
				try {
					if (softKeys.handleRightKey()) {
						// Unlike the key path, a tap closes the dialog only when dismissable is
						// set.
						if (dismissable) {
							dismiss();
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			} else if (x <= leftZone) {
				try {
					if (softKeys.handleLeftKey()) {
						if (dismissable) {
							dismiss();
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			return;
		}

		// While the command menu is expanded it takes all pointer events above the bar, so the
		// content cannot be touched.
		if (softKeys.expanded) {
			if (softKeys.handlePointer(event)) {
				canvas.repaint();
			}
			return;
		}

		if (contentView != null) {
			contentView.handleEvent(event);
			canvas.repaint();
		}
		return;
	}

	public void addCommand(Command c) {

		softKeys.addCommand(c);
		commandCount++;			
	}
	
	public void removeCommand(Command c) {
		softKeys.removeCommand(c);
	}
	
	public void replaceCommands(Command c, Command c2) {		
	}
	
	public void setTimeout(int timeoutSeconds) {
		// Zero or negative values are ignored and leave any earlier timeout in effect. The timer
		// itself is started only in onShow.
		if (timeoutSeconds > 0) {
			timerEnabled = true;
			this.timeoutSeconds = timeoutSeconds;
		}
	}

	/**
	 * The timer is cancelled first so it cannot fire into a dialog that has already closed. The
	 * menu is then hidden before the canvas removes the screen.
	 */
	public void dismiss() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		softKeys.hideMenu();
		canvas.dismiss(this);
		onHide();
	}

	private void startTimer() {
		if (timer == null)
			timer = new Timer();
		// Both the first delay and the period are timeoutSeconds * 1000 ms, so 5 gives a tick
		// every 5000 ms. The repeats stop once dismiss cancels the timer.
		timer.schedule(new DialogTimerTask(this), timeoutSeconds * 1000,
				timeoutSeconds * 1000);
	}

	private void onTimeout() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		dismiss();
	}

	public void onShow() {
		super.onShow();
		if (timerEnabled) {
			startTimer();
		}
	}
	
	public void setDismissable(boolean dismissable) {
		this.dismissable = dismissable;
	}

	/**
	 * A static entry point that lets code outside the instance trigger the private timeout
	 * handling.
	 */
	static void handleTimeout(AlertScreen a) {
		a.onTimeout();
	}
}
