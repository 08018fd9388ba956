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
			int x = ((PageView)this.item).getX();
			int y = ((PageView)this.item).getY();
			if(y + ((PageView)this.item).getHeight() > top + height)
				y = ((PageView)this.item).getLastY() - ((PageView)this.item).getHeight();
			
			((PageView)this.item).paintMenu(x, y, g);
			this.painted = true;
		}
	}
	
	public void setItem(Component item)
	{
		this.item = null;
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
			((PageView)this.item).onPointerClicked(event);
			this.clear();
			this.painted = false;
			return true;
		}
		else if (event.getType() == PointerEvent.PRESS)
		{
			((PageView)this.item).onPointerMoved(event);
			return true;
		}
		else if (event.getType() == PointerEvent.LONG_PRESS)
		{
			((PageView)this.item).onPointerReleased(event);
			return true;
		}
		else if (event.getType() == PointerEvent.RELEASE)
		{
			((PageView)this.item).onPointerPressed(event);
			return true;
		}
		else
		{
			return true;
		}
	}
}
