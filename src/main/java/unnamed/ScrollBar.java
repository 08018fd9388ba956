/*
 * A vertical scroll bar whose thumb size and position updateThumb recomputes from the view and
 * content heights. paintContent then draws the thumb as a translucent rectangle.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// 滚动条设置
public class ScrollBar extends Component {

	public ScrollBar(Component content) {

		super();
		this.parent = content;
		if (content != null) {
			this.container = content.container;
		}
		this.barMinSize = 4;
		this.barColor = 0x003D95FF;
		this.stepSize = 1;
		this.thumbSize = 0x64;
		this.minimumHeight = 0x1e;
	}

	protected boolean paintContent(int x, int y, int width,
			Graphics graphics) {
		if (!this.laidOut) {
			layout(width);
		}
		if (this.visible) {
			int color = graphics.getColor();
			graphics.setColor(this.barColor);
			// Drawn with alpha argument 0x64, and the caller's color is restored afterwards.
			GraphicsUtil.fillAlphaRect(graphics, x, y
					+ this.thumbOffset, this.innerWidth, this.thumbSize, 0x64);
			graphics.setColor(color);
		}
		return false;
	}

	protected void layout(int maxWidth) {
		this.innerWidth = this.barMinSize;
		this.innerHeight = this.trackSize - (this.paddingTop + this.paddingBottom);
		this.width = this.barMinSize;
		this.laidOut = true;
	}

	// 监听处理
	public int updateThumb(int scrollBarOffset, int viewHeight,
			int contentHeight, int scrollOffset) {

		// When the content fits, the bar is hidden and reports zero width.
		if (viewHeight >= contentHeight) { // 如果显示的大于内容高度
			this.visible = false;
			return 0;
		}

		this.visible = true;

		this.trackSize = viewHeight;

		this.innerHeight = this.trackSize;

		// Example: view 200, content 800 and scroll offset -300 give a thumb of 200*200/800 = 50,
		// above the minimum of 30, and an offset of 300*(200-50)/(800-200) = 75.
		this.thumbSize = viewHeight * viewHeight / contentHeight;
		if (this.thumbSize < this.minimumHeight) {
			this.thumbSize = this.minimumHeight;
		}

		// abs lets a negative scroll offset map to a downward thumb position.
		this.thumbOffset = Math.abs(scrollOffset) * (viewHeight - this.thumbSize)
				/ (contentHeight - viewHeight);

		return this.width;

	}

	protected int barColor;
	public int barMinSize;
	protected int stepSize;
	protected int thumbSize;
	protected int thumbOffset;
	protected int trackSize;
	protected int minimumHeight;
	public boolean visible;

}
