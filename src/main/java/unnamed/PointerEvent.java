/*
 * Immutable pointer event; dy is the vertical move since the last reported drag, and is 0 for
 * other types.
 */
package unnamed;

/**
 * 触屏事件（由 ScreenCanvas 产生）
 * 类型：0=点击 1=长按 3=拖动(dy为纵向位移) 4=抬起 6=按下/移动
 */
public class PointerEvent {
	public static final int CLICK = 0, LONG_PRESS = 1, DRAG = 3, RELEASE = 4, PRESS = 6;

	private final int type, x, y, dy;

	public PointerEvent(int type, int x, int y, int dy) {
		this.type = type;
		this.x = x;
		this.y = y;
		this.dy = dy;
	}

	public int getType() {
		return type;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int getDy() {
		return dy;
	}
}
