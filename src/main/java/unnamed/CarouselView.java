/*
 * Builds a tabbed screen: a TabBar strip sits under the title bar and each title gets its own
 * TabPage, stored in a Hashtable under its index as a decimal string ("0", "1", …). resetLayout
 * splits the screen into title, tab strip, content area and soft-key bar, and paint lays out
 * lazily whenever layoutValid is false. Key and pointer input is routed in a fixed priority to the
 * soft keys, the overlay, the tab strip or the currently selected page. select and setTitles keep
 * pages in step with the selector's index.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class CarouselView extends BaseScreen implements TabChangeListener {

	/**
	 * Pages keyed by the decimal string of their tab index, so every lookup rebuilds that string
	 * from an int.
	 */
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
		softKeys = new SoftKeyMenu(this);
		if (background != null)
			titleHeight = background.getHeight();
		if (bottomImage != null)
			softKeyHeight = bottomImage.getHeight();
		
		softKeys.setBarHeight(softKeyHeight);
		// Touch zones for the soft keys are five widths of one glyph from each screen edge.
		leftZone = font.stringWidth("\u5b57")*5;
		rightZone = screenWidth-font.stringWidth("\u5b57")*5;
		selector = new TabBar(titles, icons);
		selector.setListener(this);
		
		// With null titles no pages exist, so page lookups later return null.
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
	
	public boolean beforeTabChange(int currentIndex, int newIndex) {
		return true;
	}
	
	public void afterTabChanged(int oldIndex, int newIndex) {
	}

	protected void resetLayout() {
		contentWidth = screenWidth-leftMargin-rightMargin;
		contentLeft = leftMargin;
		selector.layout(contentWidth);
		// Example: screenHeight 320, titleHeight 30, tab height 24, softKeyHeight 30, zero padding
		// gives contentTop 54 and contentHeight 236.
		int tabHeight = selector.getLayoutHeight(contentWidth);
		tabY = topPadding + titleHeight;
		contentTop = topPadding + titleHeight + tabHeight;
		contentHeight = screenHeight-titleHeight-tabHeight-softKeyHeight-topPadding-bottomPadding;

		TabPage t;
		for (int i=0;i<items.size(); i++) {
			t = (TabPage)items.get(""+i);
			// Pages already laid out keep their own geometry and are not resized here.
			if (!t.laidOut) {
				t.absX = contentLeft;
				t.absY = contentTop;
				
				t.drawX = contentLeft;
				t.drawY = contentTop;
				
				t.innerWidth = contentWidth;
				t.width = contentWidth;
				t.height = contentHeight;
			}
		}

		overlay.originX = contentLeft;
		overlay.top = contentTop;
		overlay.width = contentWidth;
		overlay.height = contentHeight;
		
		layoutValid = true;
	}
	
	protected boolean handleKey(int keyCode) {
		if (keyCode == 0) {
			softKeys.handleLeftKey();
			return true;
		} else if (keyCode == 1) {
			softKeys.handleRightKey();
			return true;
		}
		
		// Any exception from soft keys or pages is printed and swallowed, and the key still counts
		// as handled.
		try {
			if (softKeys.handleMenuKey(keyCode))
				return true;
	
			if (keyCode == 4 || keyCode == 5) {
				// For keys 4 and 5 the tab bar gets the key only when the current page does not
				// consume it.
				TabPage t = (TabPage)items.get(""+selector.getSelectedIndex());
				// 处理扩展项键
				
				if (!t.fireAction(keyCode)) 
					selector.fireAction(keyCode);
			} else if (keyCode == 6) {
				TabPage t = (TabPage)items.get(""+selector.getSelectedIndex());
				// A negative focusIndex means no focused child, so there is nothing to dispatch
				// to.
				if (t.focusIndex < 0) return true;
				
				Component c = t.getChild(t.focusIndex);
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
	
	public void handlePointer(PointerEvent e) {
		int px = e.getX();
		int py = e.getY();

		// A painted overlay takes every pointer event before the soft keys or content see it.
		if (overlay.isPainted()) {
			overlay.handlePointer(e);
			canvas.repaint();
			return;
		}

		// touches on the soft key bar at the bottom
		if (py > screenHeight - softKeys.getBarHeight()) {
			if (e.getType() != PointerEvent.CLICK 
					&& e.getType() != PointerEvent.PRESS
					&& e.getType() != PointerEvent.LONG_PRESS) {
				return;
			}
			
			// A press only marks a soft key as held for feedback; a click performs the action and
			// a long press clears both flags.
			if (e.getType() == PointerEvent.PRESS) {
				// A rightZone of 0 disables the right zone, since any px would otherwise match.
				if (px >= rightZone && rightZone != 0)
					softKeys.keyHeld = true;
				else if (px <= leftZone)
					softKeys.touchActive = true;
				canvas.repaint();
				return;
			}
			
			if (e.getType() == PointerEvent.LONG_PRESS) {
				softKeys.keyHeld = false;
				softKeys.touchActive = false;
				canvas.repaint();
				return;
			}

			if (px >= rightZone && rightZone != 0) {
				try {
					softKeys.handleRightKey();
				} catch (Exception e1) {
					e1.printStackTrace();
					return;
				}
			} else if (px <= leftZone) {
				try {
					softKeys.handleLeftKey();
				} catch (Exception e1) {
					e1.printStackTrace();
					return;
				}
			}
			
			return;
		}

		if (softKeys.expanded) {
			softKeys.handlePointer(e);
			
			canvas.repaint();
			return;
		}
		
		// Only clicks in the band between the title bar and contentTop reach the tab strip.
		if (py > titleHeight && py < contentTop && e.getType() == PointerEvent.CLICK) {
			if (selector.onClick(e.getX(), e.getY()))
				canvas.repaint();
			return;
		}
		
		if (items != null && ((TabPage)items.get(""+selector.getSelectedIndex())).handleEvent(e)) {
			canvas.repaint();
		}
	}
	
	protected void paint(Graphics g) {
		if (!layoutValid)
			resetLayout();
		
		if (background != null) 
			g.drawImage(background, 0, 0, Graphics.TOP|Graphics.LEFT);
		else {
			g.setColor(0xdfdcd3);
			g.fillRect(0, 0,screenWidth, titleHeight);
		}
		
		if (title != null) {
			g.setColor(0xe7e7e7);
			g.drawString(title, titleX, (titleHeight-font.getHeight())/2, Graphics.TOP|Graphics.LEFT);
		}
		if (rightText != null) {
			g.drawString(rightText, contentWidth-(font.stringWidth(rightText)+padding), ((titleHeight-font.getHeight())/2), Graphics.TOP|Graphics.LEFT);
		}

		selector.paint(contentLeft, tabY, contentWidth, g);
		
		/**
		 * 限制 在固定区域内 绘制标签页
		 * 
		 */
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		
		g.setClip(contentLeft, contentTop, contentWidth, contentHeight);

		TabPage t = (TabPage)items.get(""+selector.getSelectedIndex());
		if (t != null)
			t.paint(t.drawX, t.drawY, screenWidth, g);
		
		g.setClip(clipX, clipY, clipWidth, clipHeight);
		
		getOverlay().paint(g);
		softKeys.paint(contentLeft, contentTop, contentWidth, g);
	}

	public void setTitles(String[] titles) {
		this.titles = titles;
		selector.setTitles(titles);

		if (titles != null) {
			// Old pages and their children are dropped; with null titles the existing pages stay.
			items.clear();
			for (int i=0; i < titles.length; i++) {
				// 加载内容页签
				TabPage p;
				
				p = new TabPage(null, this);
				
				p.setSelectable(true);
				
				items.put(""+i, p);
			}
		}
		
		// Forces resetLayout on the next paint so the new pages get geometry.
		layoutValid = false;
	}
	
	public void setItemContent(Component item, int index) {
		// Index must already have a page, from 0 to the number of titles minus one.
		TabPage p =  (TabPage)items.get(""+index);
		p.insertChild(item);
		
		if (canvas!=null)
			canvas.repaint();
	}
	
	public void updateItem(int index) {
		TabPage p =  (TabPage)items.get(""+index);
		if (p != null)
			p.clearChildren();
	}
	
	public void showCurrent() {
		TabPage p =  (TabPage)items.get(""+selector.getSelectedIndex());
		if (p != null)
			p.onActivate();
	}
	
	public void select(int index) {
		// The old index is read before the change so the previous page can be deactivated before
		// the new one is activated.
		int i = selector.getSelectedIndex();
		selector.setSelectedIndex(index);
		TabPage p =  (TabPage)items.get(""+i);
		if (p != null)
			p.onDeactivate();
		p =  (TabPage)items.get(""+index);
		if (p != null)
			p.onActivate();
	}

}
