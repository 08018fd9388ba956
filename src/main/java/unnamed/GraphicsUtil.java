package unnamed;

import javax.microedition.lcdui.Graphics;

public final class GraphicsUtil
{
	private static int[] rowBuffer;
	
	public static void fillAlphaRect(Graphics g, int x, int y, int w, int h,
			int alpha)
	{
		// Alpha (0–255) goes in the top byte. For example, color 0x336699 with alpha 128 becomes
		// 0x80336699.
		int color = g.getColor() & 0xFFFFFF | (alpha << 24);
		//把透明值和颜色值（RGB）set到color里
		if (rowBuffer == null || rowBuffer.length < w)
			rowBuffer = new int[w];
		for (int i = 0; i < w; i++)
			rowBuffer[i] = color;//把颜色值（RGBA）存放到每行每个像素点数组
		int x2 = x;
		int y2 = y;
		// Clips the left edge: x = -10, w = 30 draws 20 pixels starting at x = 0. A rectangle
		// lying entirely left of 0 keeps a negative x2 and draws nothing.
		if (x2 < 0 && x2 + w > 0)
		{
				w = x2 + w;
			x2 = 0;
		}
		if (w < 0)
			return;
		for (int i = 0; i < h; i++)
		{
			// Rows above the top edge (negative y) are skipped one by one.
			if (x2 >= 0 && y2 + i >= 0)
				g.drawRGB(rowBuffer, 0, w, x2, y2 + i, w, 1, true);
		}
	}
	
	/**
	 * Draws a gradient shaded rectangle.
	 * 
	 * @param g
	 *            The graphics to paint on.
	 * @param startColor
	 *            The start color.
	 * @param endColor
	 *            The end color.
	 * @param x
	 *            The X coordinate of the start point.
	 * @param y
	 *            The Y coordinate of the start point.
	 * @param w
	 *            The width of the rectangle.
	 * @param h
	 *            The height of the rectangle.
	 * @param horizontal
	 *            true: horizontal gradient false: vertical gradient
	 */
	public static void drawGradientRect(Graphics g, int startColor, int endColor, int x, int y, int w, int h, boolean horizontal)
	{
		int red1 = (startColor >> 16)&0xff;
		int green1 = (startColor >> 8)&0xff;
		int blue1 = startColor&0xff;
		int red2 = (endColor >> 16)&0xff;
		int green2 = (endColor >> 8)&0xff;
		int blue2 = endColor&0xff;
		// The caller's color is restored after the gradient is drawn.
		int color = g.getColor();
		if (horizontal)
		{
			for (int i = 0; i < w; i++)
			{
				setBlendColor(g, red1, green1, blue1, red2, green2, blue2, w, i);
				g.drawLine(x + i, y, x + i, y + h - 1);
			}
		}
		else
		{
			for (int i = 0; i < h; i++)
			{
				setBlendColor(g, red1, green1, blue1, red2, green2, blue2, h, i);
				g.drawLine(x, y + i, x + w - 1, y + i);
			}
		}
		g.setColor(color);
	}
	
	/**
	 * Sets a blend color depending on the specified position.
	 */
	private static void setBlendColor(Graphics g, int red1, int green1, int blue1, int red2, int green2, int blue2, int size, int i)
	{
		g.setColor((blendChannel(red1, red2, size, i) << 16) & 0xFF0000 | (blendChannel(green1, green2, size, i) << 8) & 0xFF00 | blendChannel(blue1, blue2, size, i) & 0xFF);
	}
	
	/**
	 * Computes the color value at specific position within a value range.
	 */
	private static int blendChannel(int c1, int c2, int size, int i)
	{
		if (c1 == c2)
			return c1;
		// Example: c1 = 0, c2 = 200, size = 400, i = 200 gives 100. The last step, i = size - 1,
		// stops just short of c2.
		int blend = (int)((float)Math.abs(c1 - c2) * ((float)i / size)); //取到特定位置i/size长的区域，如：400,300中的200这个位置的话就是200/400。
		if (c1 > c2)
			return c1 - blend;
		else
			return c1 + blend;
	}
}
