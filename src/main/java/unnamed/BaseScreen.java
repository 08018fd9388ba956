/*
 * Base page drawn on the shared ScreenCanvas. measure derives the title, content and soft-key
 * areas from the canvas size, and resetLayout copies them into contentView and overlay whenever
 * layoutValid is false. paint draws while holding lock. Key action codes go to softKeys first,
 * then to contentView and onKey. Pointer events go to the overlay, the soft-key bar, the open menu
 * or the content list, in that order of priority.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 界面基类：由 ScreenCanvas 承载的一页
 * 顶部标题栏(标题/页码/状态行)、中间内容列表 contentView、底部软键栏 softKeys、长按弹出层 overlay
 */
public abstract class BaseScreen {

	/** 标题栏和软键栏背景图（可为空） */
	protected static Image background, bottomImage;

	public ScreenCanvas canvas;
	public int screenWidth, screenHeight;
	public int titleHeight, softKeyHeight;
	/**
	 * Filled in by measure; contentView and overlay only get copies of these values in
	 * resetLayout, so a change takes effect after a re-layout.
	 */
	public int contentLeft, contentTop, contentWidth, contentHeight;
	/**
	 * These default to 0 and are read only by measure, so a subclass that changes them needs
	 * layoutValid cleared.
	 */
	public int topPadding, bottomPadding, leftMargin, rightMargin;
	/** 软键触摸区：x<=leftZone 左软键，x>=rightZone 右软键 */
	public int leftZone, rightZone;

	public String title;
	protected int titleX = 4;
	protected String rightText;
	protected String status;
	protected int padding = 4;
	protected Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	public TabPage contentView;
	public SoftKeyMenu softKeys;
	protected ItemPainter overlay = new ItemPainter();
	/**
	 * paint holds this lock for the whole of drawing.
	 */
	protected final Object lock = new Object();
	/**
	 * When false, paintContent calls resetLayout before drawing; setStatus and
	 * ScreenCanvas.sizeChanged clear it.
	 */
	protected boolean layoutValid;
	protected Object tag;
	protected boolean animated = true;
	protected boolean borderVisible;
	protected boolean fullScreen;
	/** 阅读页全屏（'#' 键、切换全屏）：不留标题栏和软键栏，软键菜单打开时才画软键栏 */
	protected boolean barsHidden;

	public BaseScreen() {
		canvas = ScreenCanvas.getInstance();
		contentView = new TabPage(null, this);
		// softKeys must exist before measure, which reads its bar height.
		softKeys = new SoftKeyMenu(this);
		measure();
	}

	/** 按画布尺寸计算标题栏、内容区和软键栏 */
	private void measure() {
		if (canvas == null)
			canvas = ScreenCanvas.getInstance();
		screenWidth = canvas.getWidth();
		screenHeight = canvas.getHeight();
		// The title bar is one text line plus 6 pixels, and a status line adds a second line plus
		// 4; a 14-pixel font gives 20, or 38 with status.
		titleHeight = barsHidden ? 0 : font.getHeight() + 6 + (status != null ? font.getHeight() + 4 : 0);
		softKeyHeight = barsHidden ? 0 : softKeys.getBarHeight();
		contentLeft = leftMargin;
		contentTop = titleHeight + topPadding;
		contentWidth = screenWidth - leftMargin - rightMargin;
		contentHeight = screenHeight - contentTop - softKeyHeight - bottomPadding;
		// Touch zones split the width into thirds: on a 240-pixel screen, x <= 80 is the left key
		// and x >= 160 the right key.
		leftZone = screenWidth / 3;
		rightZone = screenWidth - screenWidth / 3;
		titleX = padding;
	}

	protected void resetLayout() {
		measure();
		contentView.absX = contentView.posX = contentLeft;
		contentView.absY = contentView.posY = contentTop;
		contentView.width = contentWidth;
		contentView.height = contentHeight;
		// Marks the list for re-layout at its new size.
		contentView.laidOut = false;
		overlay.originX = contentLeft;
		overlay.top = contentTop;
		overlay.width = contentWidth;
		overlay.height = contentHeight;
		layoutValid = true;
	}

	protected void paint(Graphics g) {
		synchronized (lock) {
			paintContent(g);
		}
	}

	protected void paintContent(Graphics g) {
		if (!layoutValid)
			resetLayout();
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, screenWidth, screenHeight);
		// Only the first bar line gets the gradient; the status line below it is filled
		// separately.
		int barHeight = font.getHeight() + 6;
		GraphicsUtil.drawGradientRect(g, 0x60A1B6, 0x2E7B92, 0, 0, screenWidth, barHeight, false);
		g.setFont(font);
		g.setColor(0xFFFFFF);
		if (title != null)
			g.drawString(title, titleX, 3, Graphics.TOP | Graphics.LEFT);
		if (rightText != null)
			g.drawString(rightText, screenWidth - padding, 3, Graphics.TOP | Graphics.RIGHT);
		if (status != null) {
			g.setColor(0xECF4F7);
			g.fillRect(0, barHeight, screenWidth, titleHeight - barHeight);
			g.setColor(0x2E7B92);
			g.drawString(status, titleX, barHeight + 2, Graphics.TOP | Graphics.LEFT);
		}
		// The clip is saved and restored so the list cannot draw over the bars, while the overlay
		// and soft keys still draw on the full screen.
		int clipX = g.getClipX(), clipY = g.getClipY(), clipW = g.getClipWidth(), clipH = g.getClipHeight();
		g.setClip(contentLeft, contentTop, contentWidth, contentHeight);
		contentView.paint(contentLeft, contentTop, contentWidth, g);
		g.setClip(clipX, clipY, clipW, clipH);
		overlay.paint(g);
		// With the bars hidden, the soft-key bar is drawn only while its menu is open.
		if (!barsHidden || softKeys.expanded)
			softKeys.paint(contentLeft, contentTop, contentWidth, g);
	}

	/** 动作码：0左软键 1右软键 2上 3下 4左 5右 6确定 10+n数字键 20'#' 21'*' */
	protected boolean handleKey(int action) {
		// The soft keys always go to the menu; other actions reach the list only when the menu
		// does not take them, and onKey runs whether or not the list handled them.
		if (action == 0)
			return softKeys.handleLeftKey();
		if (action == 1)
			return softKeys.handleRightKey();
		if (softKeys.handleMenuKey(action))
			return true;
		boolean handled = contentView.fireAction(action);
		onKey(action);
		return handled;
	}

	public void handlePointer(PointerEvent e) {
		// While the overlay is shown, it receives every pointer event.
		if (overlay.isPainted()) {
			overlay.handlePointer(e);
		} else if (e.getY() > screenHeight - softKeyHeight) {
			// Only clicks in the outer thirds of the bar count; other events in the bar, and
			// clicks in its middle third, are dropped.
			if (e.getType() == PointerEvent.CLICK && e.getX() <= leftZone)
				softKeys.handleLeftKey();
			else if (e.getType() == PointerEvent.CLICK && e.getX() >= rightZone)
				softKeys.handleRightKey();
		} else if (softKeys.expanded) {
			softKeys.handlePointer(e);
		} else {
			contentView.handleEvent(e);
		}
		canvas.repaint();
	}

	protected void onKey(int action) {
	}

	/** 成为栈顶时由 ScreenCanvas 调用 */
	public void onShow() {
		contentView.onActivate(); // 内容页激活：TextBlock 依次加载封面图，等待条开始走动
	}

	/** 从栈中移除时由 ScreenCanvas 调用 */
	public void onHide() {
		contentView.onDeactivate(); // 停下等待条的定时器
	}

	public void addCommand(Command c) {
		softKeys.addCommand(c);
	}

	public void removeCommand(Command c) {
		softKeys.removeCommand(c);
	}

	public void replaceCommands(Command parent, Command child) {
		softKeys.replaceCommand(parent, child);
	}

	/** 焦点项自己的命令交给该项的监听器，其余命令交给界面的处理器 */
	public void setCommandHandler(final CommandHandler handler) {
		softKeys.setListener(new CommandHandler() {
			public void handleCommand(Command c, BaseScreen screen) {
				Component item = getSelectedItem();
				// Chooses the target for each command when it is dispatched, based on the current
				// focus, so a focused item's own commands reach its listener.
				if (item != null && item.listener != null && item.commands != null && item.commands.contains(c))
					item.listener.onItemCommand(c, item);
				else if (handler != null)
					handler.handleCommand(c, screen);
			}
		});
	}

	public void addComponent(Component c) {
		contentView.insertChild(c);
	}

	public void clearItems(boolean alsoCommands) {
		contentView.clearChildren();
		if (alsoCommands)
			softKeys.clearCommands();
	}

	public Component getSelectedItem() {
		return contentView.focusedChild;
	}

	public CommandList getItemList() {
		return contentView.children;
	}

	public void refreshItem(Component c) {
		c.refresh();
	}

	/** 焦点项的命令并入软键菜单 */
	public void updateCommands(Component c) {
		// The loop condition rechecks commands for null, so a component without commands adds
		// nothing.
		for (int i = 0; c.commands != null && i < c.commands.size(); i++)
			softKeys.addCommand((Command) c.commands.get(i));
	}

	public void removeItemCommands(Component c) {
		for (int i = 0; c.commands != null && i < c.commands.size(); i++)
			softKeys.removeCommand((Command) c.commands.get(i));
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setStatus(String status) {
		// An empty string counts as no status.
		if (status != null && status.length() == 0)
			status = null;
		// Only a status line appearing or disappearing changes titleHeight, so changing the text
		// alone keeps the layout.
		if ((this.status == null) != (status == null))
			layoutValid = false;
		this.status = status;
	}

	public void setPageLabel(String label) {
		rightText = label;
	}

	public void setDisplay(ScreenCanvas canvas) {
		this.canvas = canvas;
	}

	public void setAnimated(boolean animated) {
		this.animated = animated;
	}

	public void setBorderVisible(boolean visible) {
		borderVisible = visible;
	}

	public void setFullScreen(boolean fullScreen) {
		this.fullScreen = fullScreen;
	}

	public void setTag(Object tag) {
		this.tag = tag;
	}

	public Object getTag() {
		return tag;
	}

	public ItemPainter getOverlay() {
		return overlay;
	}
}
