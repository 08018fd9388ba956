package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class CarouselView extends BaseScreen implements CellGrid {

	private Hashtable items;
	private TabBar selector;
	private int tabY;
	protected final Object lock = new Object();

	private String[] titles;

	public CarouselView() {
		this(null, null);
	}
	
	public CarouselView(String[] titles, Image[] icons) {
		items = new Hashtable();
		tabs.locked = true;
		menu = new SoftKeyMenu(this);
		if (background != null)
			topHeight = background.getHeight();
		if (bottomImage != null)
			bottomHeight = bottomImage.getHeight();
		
		menu.setItemHeight(bottomHeight);
		leftZone = font.stringWidth("\u5b57")*5;
		rightZone = screenWidth-font.stringWidth("\u5b57")*5;
		selector = new TabBar(titles, icons);
		selector.setListener(this);
		
		if (titles != null) {
			for (int i=0; i < titles.length; i++) {
				// 加载内容页签

				TabPage panel;
				panel = new TabPage(null, this);
				
				panel.setSelectable(true);
				
				items.put(""+i, panel);
			}
		}
	}
	
	public void setContent(Component content) {
		
	}
	
	public boolean isAvailable(int column, int row) {
		return true;
	}
	
	public void markAvailable(int column, int row) {
	}

	protected void layout() {
		areaWidth = screenWidth-leftInset-rightInset;
		areaX = leftInset;
		selector.layout(areaWidth);
		int tabHeight = selector.getLayoutHeight(areaWidth);
		tabY = topGap + topHeight;
		areaY = topGap + topHeight + tabHeight;
		areaHeight = screenHeight-topHeight-tabHeight-bottomHeight-topGap-bottomGap;

		TabPage t;
		for (int i=0;i<items.size(); i++) {
			t = (TabPage)items.get(""+i);
			if (!t.positioned) {
				t.x = areaX;
				t.y = areaY;
				
				t.drawX = areaX;
				t.drawY = areaY;
				
				t.contentWidth = areaWidth;
				t.width = areaWidth;
				t.height = areaHeight;
			}
		}

		viewport.x = areaX;
		viewport.y = areaY;
		viewport.width = areaWidth;
		viewport.height = areaHeight;
		
		layoutValid = true;
	}
	
	protected boolean handleKey(int keyCode) {
		if (keyCode == 0) {
			menu.handleLeftKey();
			return true;
		} else if (keyCode == 1) {
			menu.handleRightKey();
			return true;
		}
		
		try {
			if (menu.handleMenuKey(keyCode))
				return true;
	
			if (keyCode == 4 || keyCode == 5) {
				TabPage t = (TabPage)items.get(""+selector.getSelectedIndex());
				// 处理扩展项键
				
				if (!t.fireAction(keyCode)) 
					selector.fireAction(keyCode);
			} else if (keyCode == 6) {
				TabPage t = (TabPage)items.get(""+selector.getSelectedIndex());
				if (t.selectedItem < 0) return true;
				
				Component c = t.getItem(t.selectedItem);
				c.fireAction(keyCode);
			} else {
				((TabPage)items.get(""+selector.getSelectedIndex())).fireAction(keyCode);
				onKey(keyCode);
				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}
	
	public void onPointerEvent(PointerEvent e) {
		int px = e.getX();
		int py = e.getY();

		if (viewport.isOpen()) {
			viewport.onPointerEvent(e);
			canvas.repaint();
			return;
		}

		// touches on the soft key bar at the bottom
		if (py > screenHeight - menu.getItemHeight()) {
			if (e.getAction() != 0 
					&& e.getAction() != 6
					&& e.getAction() != 1) {
				return;
			}
			
			if (e.getAction() == 6) {
				if (px >= rightZone && rightZone != 0)
					menu.keyHeld = true;
				else if (px <= leftZone)
					menu.touchActive = true;
				canvas.repaint();
				return;
			}
			
			if (e.getAction() == 1) {
				menu.keyHeld = false;
				menu.touchActive = false;
				canvas.repaint();
				return;
			}

			if (px >= rightZone && rightZone != 0) {
				try {
					menu.handleRightKey();
				} catch (Exception e1) {
					e1.printStackTrace();
					return;
				}
			} else if (px <= leftZone) {
				try {
					menu.handleLeftKey();
				} catch (Exception e1) {
					e1.printStackTrace();
					return;
				}
			}
			
			return;
		}

		if (menu.expanded) {
			if (menu.handleKey(e)) {	
			}
			
			canvas.repaint();
			return;
		}
		
		if (py > topHeight && py < areaY && e.getAction() == 0) {
			if (selector.onClick(e.getX(), e.getY()))
				canvas.repaint();
			return;
		}
		
		if (items != null && ((TabPage)items.get(""+selector.getSelectedIndex())).onPointerEvent(e)) {
			canvas.repaint();
		}
	}
	
	protected void paint(Graphics g) {
		if (!layoutValid)
			layout();
		
		if (background != null) 
			g.drawImage(background, 0, 0, Graphics.TOP|Graphics.LEFT);
		else {
			g.setColor(0xdfdcd3);
			g.fillRect(0, 0,screenWidth, topHeight);
		}
		
		if (titleText != null) {
			g.setColor(0xe7e7e7);
			g.drawString(titleText, titleX, (topHeight-font.getHeight())/2, Graphics.TOP|Graphics.LEFT);
		}
		if (rightText != null) {
			g.drawString(rightText, areaWidth-(font.stringWidth(rightText)+padding), ((topHeight-font.getHeight())/2), Graphics.TOP|Graphics.LEFT);
		}

		selector.paint(areaX, tabY, areaWidth, g);
		
		/**
		 * 限制 在固定区域内 绘制标签页
		 * 
		 */
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		
		g.setClip(areaX, areaY, areaWidth, areaHeight);

		TabPage t = (TabPage)items.get(""+selector.getSelectedIndex());
		if (t != null)
			t.paint(t.drawX, t.drawY, screenWidth, g);
		
		g.setClip(clipX, clipY, clipWidth, clipHeight);
		
		getOverlay().paint(g);
		menu.paint(areaX, areaY, areaWidth, g);
	}

	public void setTitles(String[] titles) {
		this.titles = titles;
		selector.setTitles(titles);

		if (titles != null) {
			items.clear();
			for (int i=0; i < titles.length; i++) {
				// 加载内容页签
				TabPage p;
				
				p = new TabPage(null, this);
				
				p.setSelectable(true);
				
				items.put(""+i, p);
			}
		}
		
		layoutValid = false;
	}
	
	public void setItemContent(Component item, int index) {
		TabPage p =  (TabPage)items.get(""+index);
		p.onContentChanged(item);
		
		if (canvas!=null)
			canvas.repaint();
	}
	
	public void updateItem(int index) {
		TabPage p =  (TabPage)items.get(""+index);
		if (p != null)
			p.clearCommands();
	}
	
	public void showCurrent() {
		TabPage p =  (TabPage)items.get(""+selector.getSelectedIndex());
		if (p != null)
			p.onAttach();
	}
	
	public void select(int index) {
		int i = selector.getSelectedIndex();
		selector.setSelectedIndex(index);
		TabPage p =  (TabPage)items.get(""+i);
		if (p != null)
			p.onDetach();
		p =  (TabPage)items.get(""+index);
		if (p != null)
			p.onAttach();
	}

}
