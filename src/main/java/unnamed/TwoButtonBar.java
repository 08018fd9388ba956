/*
 * A one-row bar that splits its width into two halves and centers one label in each; the first
 * label is always drawn and the second only when present. A press highlights the label under the
 * pointer, and a release or long press clears the highlight. A click records the chosen index and
 * notifies the listener, which can then read getSelectedIndex.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Represents a horizontal bar containing up to two buttons.
 */
public class TwoButtonBar extends Component
{
	/** The index of the selected option. */
	private int selectedIndex;
	/** The index of the highlighted option. */
	private int pressedIndex = -1;
	/** The command options available in the button bar. */
	private String[] labels;
	
	public TwoButtonBar(String[] labels)
	{
		this.labels = labels;
		this.paddingTop = 10;//设置按钮union的上下边距
		this.paddingBottom = 10;
		this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_UNDERLINED, Font.SIZE_SMALL);
	}
	
	protected void layout(int maxWidth)
	{
		width = maxWidth;
		// Height is one text line plus the vertical padding, so with padding of 10 on each side
		// and a 16-pixel font the bar is 36 pixels tall.
		height = font.getHeight() + paddingTop + paddingBottom;
		laidOut = true;
	}

	protected boolean paintContent(int x, int y, int maxWidth, Graphics g)
	{
		if (!laidOut) //防止重复的标明
			layout(maxWidth);
		
		posX = x;
		posY = y;
		int py = paddingTop;
		Font f = g.getFont();
		g.setFont(font);
		//绘制第一个按钮的背景
		if (0 == pressedIndex)
		{
			g.setColor(focusBgColor);
			// Each label is centered in its half: with width 240 and a 60-pixel label, it starts
			// at x + (120 - 60)/2 = x + 30.
			g.fillRect(x + (width/2 - font.stringWidth(labels[0]))/2, y + py, font.stringWidth(labels[0]), font.getHeight());
		}
		g.setColor(color);
		g.drawString(labels[0], x + (width/2 - font.stringWidth(labels[0]))/2, y  + py, Graphics.LEFT | Graphics.TOP);
		//绘制另一个按钮的背景（若有）
		if(labels.length > 1)
		{
			if (1 == pressedIndex)//绘制背景和白条
			{
				g.setColor(focusBgColor);
				g.fillRect(x + width/2 + (width/2 - font.stringWidth(labels[1]))/2, y + py, font.stringWidth(labels[1]), font.getHeight());
			}
			g.setColor(color);
			g.drawString(labels[1], x + width/2 + (width/2 - font.stringWidth(labels[1]))/2, y + py, Graphics.LEFT | Graphics.TOP);
		}
		g.setFont(f);
		return false;
	}
	
	protected boolean onRelease()
	{
		pressedIndex = -1;
		return false;
	}
	
	protected boolean onLongPress(int x, int y)
	{
		pressedIndex = -1;
		return false;
	}
	
	protected boolean onPress(int x, int y)
	{
		// Hit tests compare x against bands centered on width/4 and width*3/4, the same centers
		// used when painting, and y is never checked. With width 240 and a 60-pixel first label,
		// the first band runs from 30 to 90, both ends excluded.
		if(x > width/4 - font.stringWidth(labels[0]) / 2 && x < width/4 + font.stringWidth(labels[0]) / 2){
			pressedIndex = 0;//点第一个按钮时，在按钮位置上绘制模拟点击效果
			return true;
		}
		if(labels.length > 1)
			if(x > width*3/4 - font.stringWidth(labels[1]) / 2 && x < width*3/4 + font.stringWidth(labels[1]) / 2){
				pressedIndex = 1;//点第二个按钮时，在按钮位置上绘制模拟点击效果
				return true;
			}
		return false;
	}
	
	protected boolean onClick(int x, int y)
	{
		pressedIndex = -1;//设置第一个按钮点击有效的区域范围
		if(x > width/2/2 - font.stringWidth(labels[0]) / 2 && x < width/4 + font.stringWidth(labels[0]) / 2){
			selectedIndex = 0;
			if (listener != null)
			{
				listener.onItemCommand(defaultCommand, this);
			}
			return true;
		}
		if(labels.length > 1)//设置第二个按钮点击有效的区域范围
			if(x > width*3/4 - font.stringWidth(labels[1]) / 2 && x < width*3/4 + font.stringWidth(labels[1]) / 2){
				selectedIndex = 1;
				if (listener != null)
				{
					listener.onItemCommand(defaultCommand, this);
				}
				return true;
			}
		return false;
	}

	/**
	 * @return the selectedIndex
	 */
	public int getSelectedIndex()
	{
		return selectedIndex;
	}

	/**
	 * @return the labels
	 */
	public String[] getLabels()
	{
		return labels;
	}


}
