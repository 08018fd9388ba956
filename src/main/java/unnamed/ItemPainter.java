/*
 * Holds one component, used as a PopupMenu, and paints it at its own position. It shifts the menu
 * upward when it would run past the bottom of the area given by top and height. Pointer events go
 * to the menu, and a click after painting clears it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class ItemPainter
{
	Component item;
	
	int width;
	
	int top;
	int originX;
	int height;
	
	private boolean painted;
	
	public void paint(Graphics g)
	{
		if(item!=null)
		{
			int x = ((PopupMenu)this.item).getX();
			int y = ((PopupMenu)this.item).getY();
			// Example: with top 0 and height 320, a 60-tall menu at y 300 would overflow, so it is
			// drawn with its bottom edge at getLastY.
			if(y + ((PopupMenu)this.item).getHeight() > top + height)
				y = ((PopupMenu)this.item).getLastY() - ((PopupMenu)this.item).getHeight();
			
			((PopupMenu)this.item).paintMenu(x, y, g);
			this.painted = true;
		}
	}
	
	public void setItem(Component item)
	{
		this.item = item;
	}
	
	public void clear()
	{
		this.item = null;
		this.painted = false;
	}

	/**
	 * @return the painted
	 */
	public boolean isPainted()
	{
		return painted;
	}
	
	/**
	 * Dispatches a pointer event to the painted item.
	 */
	public boolean handlePointer(PointerEvent event)
	{
		if (this.painted && event.getType() == PointerEvent.CLICK)
		{
			((PopupMenu)this.item).onPointerClicked(event);
			this.clear();
			this.painted = false;
			return true;
		}
		else if (event.getType() == PointerEvent.PRESS)
		{
			((PopupMenu)this.item).onPointerMoved(event);
			return true;
		}
		else if (event.getType() == PointerEvent.LONG_PRESS)
		{
			((PopupMenu)this.item).onPointerReleased(event);
			return true;
		}
		else if (event.getType() == PointerEvent.RELEASE)
		{
			((PopupMenu)this.item).onPointerPressed(event);
			return true;
		}
		else
		{
			return true;
		}
	}
}
