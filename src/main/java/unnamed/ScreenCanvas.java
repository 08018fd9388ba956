/*
 * The single full-screen canvas, owning a stack of pages. show pushes a page or unwinds back to
 * one, and back and dismiss pop pages; each change calls the page's onShow or onHide. paint draws
 * the top non-dialog page and every dialog above it, or, during a slide, the old and new pages
 * side by side. Raw keys become action codes and raw touches become press, drag, click, long-press
 * and release events, all sent to the top page and dropped while sliding.
 */
package unnamed;

import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * 唯一的画布：保存界面栈（对话框画在下层界面之上），把按键转成动作码、把触屏转成 PointerEvent
 */
public class ScreenCanvas extends Canvas {

	/**
	 * Created lazily by getInstance; the constructor is private.
	 */
	private static ScreenCanvas instance;

	private final Vector screens = new Vector();
	/**
	 * The page below the new top during a slide; endSlide clears it.
	 */
	private BaseScreen previous;
	private boolean sliding;
	/**
	 * Pixel offset of the incoming page, going from the full width down to 0.
	 */
	private int slide;

	private final Timer timer = new Timer();
	/**
	 * The pending long-press timer task; it is non-null only while a press is being timed.
	 */
	private PointerPressTask pressTask;
	/**
	 * The press position and the last reported drag y, used for the drag threshold and for dy.
	 */
	private int pressX, pressY, lastY;
	private boolean dragged, longPressed;

	private ScreenCanvas() {
		setFullScreenMode(true);
	}

	public static ScreenCanvas getInstance() {
		if (instance == null)
			instance = new ScreenCanvas();
		return instance;
	}

	/** 压栈显示；已在栈中的界面则弹出其上各层后重新显示 */
	public void show(BaseScreen s) {
		if (s == null)
			return;
		// canvas is set even when s is already on top.
		s.canvas = this;
		BaseScreen top = getCurrent();
		if (top == s)
			return;
		// Dismissing everything above s calls onShow on each page that becomes the top, the
		// intermediate ones included, and finally on s.
		if (screens.contains(s)) {
			while (getCurrent() != s)
				dismiss(getCurrent());
			repaint();
			showMessages(s);
			return;
		}
		screens.addElement(s);
		s.onShow();
		// The slide is set up only when there is a page below, s is animated and not a dialog, no
		// slide is running, and the canvas is visible.
		if (top != null && s.animated && !isDialog(s) && !sliding && isShown()) {
			previous = top;
			slide = getWidth();
			new RepaintThread(this).start();
		} else {
			repaint();
		}
		showMessages(s);
	}

	/** 书讯：书架(mainview)、书城(novel)出现时弹出等它的消息 */
	private void showMessages(BaseScreen s) {
		Vector alerts = MessageCenter.getInstance().collectPendingViews(s);
		for (int i = 0; alerts != null && i < alerts.size(); i++)
			show((BaseScreen) alerts.elementAt(i));
	}

	/** 返回上一界面：对话框浮在界面之上，由它自己关闭（命令处理后），back() 关的是它下面的界面 */
	public void back() {
		int i = screens.size() - 1;
		// Skips AlertScreens from the top; with [home, list, alert] it dismisses list. Index 0 is
		// never removed.
		while (i > 0 && screens.elementAt(i) instanceof AlertScreen)
			i--;
		if (i > 0)
			dismiss((BaseScreen) screens.elementAt(i));
	}

	/** 从栈中移除指定界面或对话框 */
	public void dismiss(BaseScreen s) {
		if (s == null || !screens.contains(s))
			return;
		// Captured before removal, because only removing the top page exposes a new page that
		// needs onShow.
		boolean wasTop = getCurrent() == s;
		screens.removeElement(s);
		s.onHide();
		if (wasTop && getCurrent() != null)
			getCurrent().onShow();
		repaint();
	}

	public BaseScreen getCurrent() {
		return screens.isEmpty() ? null : (BaseScreen) screens.lastElement();
	}

	/** 栈中紧挨在 s 下面的界面（没有则 null） */
	public BaseScreen getScreenBelow(BaseScreen s) {
		int i = screens.indexOf(s);
		return i > 0 ? (BaseScreen) screens.elementAt(i - 1) : null;
	}

	public AlertScreen getCurrentDialog() {
		BaseScreen s = getCurrent();
		return s instanceof AlertScreen ? (AlertScreen) s : null;
	}

	public BaseScreen getPreviousScreen() {
		return previous;
	}

	private static boolean isDialog(BaseScreen s) {
		return s instanceof AlertScreen || s instanceof ExitDialog;
	}

	protected void paint(Graphics g) {
		BaseScreen top = getCurrent();
		if (top == null)
			return;
		try {
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, getWidth(), getHeight());
			if (sliding && previous != null) {
				// Each frame moves by a sixth of the width plus one; on a 240-pixel screen the
				// offset goes 199, 158, 117, 76, 35 and then clamps to 0.
				slide -= getWidth() / 6 + 1;
				if (slide <= 0) {
					slide = 0;
					sliding = false;
				}
				// The previous page is shifted left by width minus slide and the top page sits at
				// slide, so the new page enters from the right.
				g.translate(slide - getWidth(), 0);
				previous.paint(g);
				g.translate(getWidth(), 0);
				top.paint(g);
				// translate accumulates, so the total translation is undone here.
				g.translate(-g.getTranslateX(), -g.getTranslateY());
				return;
			}
			int i = screens.size() - 1;
			while (i > 0 && isDialog((BaseScreen) screens.elementAt(i)))
				i--;
			for (; i < screens.size(); i++)
				((BaseScreen) screens.elementAt(i)).paint(g);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void sizeChanged(int w, int h) {
		// Every page in the stack, not only the top one, re-measures on its next paint.
		for (int i = 0; i < screens.size(); i++)
			((BaseScreen) screens.elementAt(i)).layoutValid = false;
		repaint();
	}

	/** 按键 → 动作码（见 BaseScreen.handleKey） */
	protected void keyPressed(int keyCode) {
		int action = -1;
		// The code takes -6 and -7 as the left and right soft keys.
		if (keyCode == -6)
			action = 0;
		else if (keyCode == -7)
			action = 1;
		else if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)
			action = 10 + keyCode - KEY_NUM0;
		else if (keyCode == KEY_POUND)
			action = 20;
		else if (keyCode == KEY_STAR)
			action = 21;
		else {
			int game = 0;
			try {
				// getGameAction may throw for an unknown code; game then stays 0, which matches no
				// direction, so the key is ignored.
				game = getGameAction(keyCode);
			} catch (Exception e) {
			}
			if (game == UP)
				action = 2;
			else if (game == DOWN)
				action = 3;
			else if (game == LEFT)
				action = 4;
			else if (game == RIGHT)
				action = 5;
			else if (game == FIRE)
				action = 6;
		}
		BaseScreen s = getCurrent();
		// Keys are ignored during a slide and when no page is shown.
		if (action < 0 || s == null || sliding)
			return;
		try {
			s.handleKey(action);
		} catch (Exception e) {
			e.printStackTrace();
		}
		repaint();
	}

	protected void keyRepeated(int keyCode) {
		int game = 0;
		try {
			game = getGameAction(keyCode);
		} catch (Exception e) {
		}
		// Only keys with a directional game action repeat, and they replay the full keyPressed
		// mapping.
		if (game == UP || game == DOWN || game == LEFT || game == RIGHT)
			keyPressed(keyCode);
	}

	/** 触屏按下；长按计时器到时也调用此方法，产生长按事件 */
	protected void pointerPressed(int x, int y) {
		// The long-press timer calls this with the saved position; a live pressTask at the same
		// spot with no drag marks it as the timer firing rather than a new touch.
		if (pressTask != null && x == pressX && y == pressY && !dragged) {
			pressTask = null;
			longPressed = true;
			firePointer(PointerEvent.LONG_PRESS, x, y, 0);
			return;
		}
		cancelPress();
		pressX = x;
		pressY = y;
		lastY = y;
		dragged = false;
		longPressed = false;
		firePointer(PointerEvent.PRESS, x, y, 0);
		pressTask = new PointerPressTask(this);
		// A long press fires 800 ms after the press unless a release or drag cancels it first.
		timer.schedule(pressTask, 800);
	}

	protected void pointerDragged(int x, int y) {
		// Moves under 6 pixels on both axes are ignored until the first real drag; after that,
		// every move is reported.
		if (!dragged && Math.abs(x - pressX) < 6 && Math.abs(y - pressY) < 6)
			return;
		cancelPress();
		dragged = true;
		// dy is relative to the last reported position: a press at y 100 followed by drags to 110
		// and then 125 gives dy 10, then 15.
		firePointer(PointerEvent.DRAG, x, y, y - lastY);
		lastY = y;
	}

	protected void pointerReleased(int x, int y) {
		cancelPress();
		// A click is sent only when there was neither a drag nor a long press; a release is always
		// sent.
		if (!dragged && !longPressed)
			firePointer(PointerEvent.CLICK, x, y, 0);
		firePointer(PointerEvent.RELEASE, x, y, 0);
	}

	private void cancelPress() {
		if (pressTask != null)
			pressTask.cancel();
		pressTask = null;
	}

	private void firePointer(int type, int x, int y, int dy) {
		BaseScreen s = getCurrent();
		if (s == null || sliding)
			return;
		try {
			s.handlePointer(new PointerEvent(type, x, y, dy));
		} catch (Exception e) {
			e.printStackTrace();
		}
		repaint();
	}

	static boolean isSliding(ScreenCanvas c) {
		// Also clears the flag whenever the canvas is not shown.
		if (!c.isShown())
			c.sliding = false;
		return c.sliding;
	}

	static void setSliding(ScreenCanvas c, boolean b) {
		c.sliding = b;
	}

	/** 切换动画结束 */
	static void endSlide(ScreenCanvas c, BaseScreen prev, BaseScreen cur) {
		c.previous = null;
		c.slide = 0;
		c.repaint();
	}

	static int getPressX(ScreenCanvas c) {
		return c.pressX;
	}

	static int getPressY(ScreenCanvas c) {
		return c.pressY;
	}
}
