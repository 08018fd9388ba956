/*
 * Holds a vertical, scrollable list of child components, with one focused child and pointer
 * dispatch. Children live in a CommandList. layout takes an array snapshot of them, which
 * moveFocus and the press, click and long-press handlers use; before the first layout those
 * handlers report nothing handled. paintContent draws from firstVisible onward, offset by
 * scrollOffset, and records lastVisible. moveFocus shifts that window when focus leaves it, and
 * onScroll changes scrollOffset on drags. onActivate and onDeactivate toggle the active flag,
 * which governs pending image loading and the direction that setFocus works out.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class TabPage  extends Component {

	protected CommandList children;
	protected Component [] snapshot;
	protected boolean initialized = false;
	protected int savedFocus;
	protected Component focusedChild;
	public int focusIndex = -1;
	public int order = -999;
	public boolean wrapAround = true;
	private int firstVisible = 0;
	protected int lastVisible = 0;
	protected ScrollBar scrollBar;
	protected int layoutMode = 1;
	protected int scrollOffset = 0;
	public int anchorX,anchorY;
	protected int savedWidth;
	protected int savedHeight;
	protected boolean holdForward = false;
	public boolean highlighted = false;
	/**
	 * When set, a separator is painted under each child.
	 */
	private boolean paintEachChild = false;
	private boolean active = false;
	protected int totalHeight;
	
	public TabPage(Component parent,BaseScreen container) {
		this.parent=parent;
		this.container=container;
		this.children = new CommandList();
		this.scrollBar=new ScrollBar(this);
		paddingLeft=2;
	}
	
	public void addChild(Component c) {
		this.children.add(c);
		laidOut=false;
	}
	
	// keeps children ordered by descending sortOrder; a negative sortOrder appends
	public void insertChild(Component c) {
		c.container=container;	
		
		if(initialized) {
			if(children.size()==0) {
				c.onFocus();
				focusedChild=c;
				focusIndex=0;
			}
		}	
		
		c.parent=this;
		
		if(c.sortOrder>=0) {
			int i=0;
			for(i=0;i<children.size();i++) {
				MenuItem m=(MenuItem)children.get(i);
				if(c.sortOrder>m.sortOrder) {
					break;
				}
			}
			if(i==children.size()) {
				children.append(c);
			} else {
				children.insert(i,c);
			}
		} else {							
			this.children.append(c);
		}
		
		laidOut=false;
	}

	public void removeChild(Component c) {
		children.remove(c);
		laidOut=false;
	}

	public void clearChildren() {	
		// Removal runs from the end, so the remaining indices stay valid while removing.
		for (int i = children.size(); i > 0; i--) {
			children.remove(i - 1);			
		}	
		
		focusIndex=-1;
		focusedChild=null;
		firstVisible=0;
		
		laidOut=false;
		initialized=false;
		// A savedFocus of -1 stops layout from restoring an old focus index into the emptied list.
		savedFocus=-1;
		scrollOffset=0;
		System.gc();
	}
	
	public boolean paintContent(int x, int y, int availableWidth, Graphics g) {

		int startY=y;
		if(highlighted) {
			int c=g.getColor();
			g.setColor(0xA6A39E);
			g.drawRect(x,y,width,height);
			g.setColor(0xDADBDD);
			g.fillRect(x+1,y+1,width-1,height-1);
			g.setColor(c);
		}
		
		y+=paddingTop;
		// The first paint after a change runs layout and records where the page was anchored.
		if(!laidOut)  {
			anchorX=x;
			anchorY=y;
			layout(availableWidth);
		}
		
		y+=scrollOffset;
		int tempY=y; 
		
		lastVisible=this.children.size()-1;
		
		// skip children that lie above the visible area
		for (int i = firstVisible; i < children.size(); i++) {
			Component n = (Component) children.get(i);
			tempY += n.height;
			if (tempY >= 0) {
				firstVisible = i;
				break;
			} else {
				y += n.height;
			}			
		}	
		
		int tempHeight=tempY-y;						
		
		for (int i = firstVisible; i < children.size(); i++) {
			Component n = (Component) children.get(i);
			// These positions are written on each paint and are what the pointer hit tests later
			// compare against.
			n.absX=n.posX=x;
			n.absY=n.posY=y;
			
			n.paintContent(x, y, innerWidth,g);
			
			int prevY=y;
			y += n.height;
			if(paintEachChild) {
				n.paintSeparator(x, prevY, innerWidth, g);
			}
			
			// The child that crosses the bottom edge is painted but counted as not visible, so
			// lastVisible = i - 1. If no child crosses, lastVisible stays at the last index.
			if (y > (absY + (height))) {										
				lastVisible = i - 1;
				break;
			}			
		}
		
		scrollBar.updateThumb(container.screenWidth, height, totalHeight, scrollOffset);
		scrollBar.paintContent(container.screenWidth-4,startY, 4, g);
		return false;
	}
	
	//compute height, layout any children if needed
	protected void layout (int availableWidth) {
		
		// Focus defaults to the first enabled child. If none is enabled, focusIndex keeps its
		// previous value.
		layoutMode= 1;
		
		int numEnabled=0;
		
		for(int i=0;i<children.size();i++) {
			Component n=(Component)children.get(i);
			if(n.enabled) {
				focusIndex=i;
				break;
			}
		}		
		
		Component [] snapshot=(Component[])children.toArray(new Component[children.size()]);
		this.snapshot=snapshot;
		
		innerWidth=availableWidth-paddingLeft-paddingRight;
		
		int totalRows=0;
		
		for(int i=0;i<snapshot.length;i++) {
			Component n=snapshot[i];
			
			if(!n.laidOut) {
				n.layout(availableWidth);
			}
		
			// totalHeight is the plain sum of the children's layout heights, without this page's
			// padding. onScroll and the scroll bar compare it against height.
			int height=n.getLayoutHeight(availableWidth);
			totalRows+=height;
		}							
		this.totalHeight=totalRows;
		
		if(layoutMode==1 && snapshot.length>0) {
			// A focus stored by changeFocus while the page was not laid out is applied here.
			// Otherwise an out-of-range focusIndex falls back to child 0.
			if(this.savedFocus>=0  &&  this.initialized) {
				this.focusIndex=this.savedFocus;
				this.focusedChild=(Component)children.get(focusIndex);
				
				if(focusedChild!=null) {
					focusedChild.onFocus();
				}
			} else {
				focusedChild=(Component)children.get(focusIndex>=0 && focusIndex<snapshot.length ? focusIndex : 0);
				
				if(focusedChild!=null) {
					focusedChild.onFocus();
				}
			}
		}
 
		this.savedHeight=height;
		this.savedWidth=width;
		laidOut=true;		
	}	
	
	public boolean setFocus(int index) {
		if(index==-1) {
			focusIndex=-1;
			focusedChild=null;
			return false;
		}
		
		if(children!=null && children.size()!=0) {
			Component n=(Component)children.get(index);
			if(n.enabled) {
				// When the new child has no commands of its own, the container is asked to show
				// this page's commands.
				if(n.commands==null && commands!=null && container!=null) {
					container.updateCommands(this);
				}
				
				// direction of the move: 6 down, 1 up, 0 none
				int direction=0;
				if(active && focusIndex!=-1) {
					if(focusIndex<index) {
						direction=6;
					} else if(focusIndex>index) {
						direction=1;
					}
				}
				changeFocus(index,n,direction);
				return true;
			}
			return false;
		}
		return false;
	}
	
	public void changeFocus(int old,Component n,int direction) {
		
		// While the page is initialized but not laid out, the request is only stored in
		// savedFocus, and layout applies it later. The first parameter is the index that gets
		// focus.
		if(initialized && !laidOut) {
			this.savedFocus=old;
			return;
		}
		
		if(old==this.focusIndex && n.active) {
			return;
		}
		
		if(focusedChild!=null) {
			focusedChild.resetState();
		}
		
		n.onFocus();
		focusIndex=old;
		focusedChild=n;
		
		if(container==null) {
			System.out.println("screen is null");
		}
		
		// The whole screen is repainted, not only this page.
		repaintRegion(0,0,container.screenWidth, container.screenHeight);
	}
	
	public Component getChild(int index) {
		return (Component)children.get(index);
	}
	
	protected boolean fireAction(int keyCode) {		
		if(children.size()==0) {
			return false;
		}	
		
		// The focused child sees the key first. Key 3 then moves focus forward and key 2 moves it
		// back.
		if(focusedChild!=null){
			if(focusedChild.fireAction(keyCode)) {
				return true;
			}
		}
		
		boolean scrollHandled=false;
		
		if(keyCode==3) {
			scrollHandled=this.moveFocus(true);
		}
		if(keyCode==2) {
			scrollHandled=this.moveFocus(false);
		}
		
		return scrollHandled;
	}	
	
	public boolean onPress(int x, int y) {
		if(snapshot==null) {
			return false;
		}
		
		// Only the first child in the snapshot that contains the point is asked. If that child
		// declines, the search stops and reports false.
		for(int i=0;i<snapshot.length;i++) {
			Component n=snapshot[i];
			boolean hit=n.contains(x, y);
			if(hit) {
				if(n.onPress(x, y)) {
					this.refresh();
					return true;
				}
				return false;								
			}
		}
		
		return false;
	}
	
	public boolean onClick(int x,int y) {
		
	if(snapshot==null) {
		return false;
	}

	for(int i=0;i<snapshot.length;i++) {
		Component n=snapshot[i];
		boolean hit=n.contains(x, y);
		if(hit) {
			if(n.onClick(x, y)) {
				this.refresh();
				return true;
			}
			return false;								
		}
	}
	
	return false;
	}
	
	public boolean onLongPress(int x,int y) {
		if(snapshot==null) {
			return false;
		}
		
		for(int i=0;i<snapshot.length;i++) {
			Component n=snapshot[i];	
			if(n==null) {
				continue;
			}
			boolean hit=n.contains(x, y);
			if(hit) {
				if(n.onLongPress(x, y)) {
					this.refresh();
					return true;
				}
				
				return false;								
			}
		}
		return false;
	}
	
	public boolean onScroll(int dy) {
		
		if(children==null) {
			return false;
		}
		
		for(int i=0;i<children.size();i++) {
			Component n=(Component)children.get(i);
			if(n.onScroll(dy)) {
				return true;
			}
		}
		
		// A positive dy scrolls toward the top and is clamped so the offset never goes above 0.
		if(dy>0) {
			if(this.scrollOffset==0) {
				return false;
			}
			
			this.scrollOffset+=dy;
			if(this.scrollOffset>0) {
				this.scrollOffset=0;
			}
			return true;
		}
		
		// Scrolling down is refused once the remaining content fits: totalHeight 300, height 200
		// and offset -100 give 200 <= 200. The step itself is not clamped, so an offset of -90
		// with dy -50 becomes -140.
		if(this.totalHeight+scrollOffset<=this.height) {
			return false;
		}
		
		this.scrollOffset+=dy;
		return true;	
	}
	
	public boolean releaseChildren() {
		if(children==null) {
			return false;
		}
		
		for(int i=0;i<children.size();i++) {
			Component n=(Component)children.get(i);
			n.onRelease();
		}
		
		return true;
	}
		
	protected boolean handleEvent(PointerEvent pe) {
		int x = pe.getX();
		int y = pe.getY();
		int type=pe.getType();		
		
		if(type==PointerEvent.PRESS) {
			 return onPress(x,y);
		} 
		if(type==PointerEvent.CLICK) {
			return onClick(x,y);			
		}
		if(type==PointerEvent.LONG_PRESS) {
			return onLongPress(x,y);			
		}
		if(type==PointerEvent.DRAG) {
			return onScroll(pe.getDy());
		}
		if(type==PointerEvent.RELEASE) {
			return releaseChildren();
		}
		
		return false;
	}
	
	public void setPaintEachChild(boolean value) {
		this.paintEachChild=value;
	}
	
	private boolean moveFocus(boolean forward){
		
		try {
		
			if(this.snapshot==null) {
				return false;
			}
			
			if(this.layoutMode== 2) {
				if(forward){
					int next=lastVisible+1;
					if(next<this.snapshot.length) {
						this.firstVisible=next;
					}
				} else {
					int rowSize=0;
					lastVisible=this.firstVisible-1;
					
					if(lastVisible>=0){
						for(int i=lastVisible;i>=0;i--) {
							rowSize+=((Component)children.get(i)).height;
							
							if(rowSize>=this.height) {
								this.firstVisible-=i;
								break;
							}
						}
						
						if(this.firstVisible>this.lastVisible) {
							this.firstVisible=0;
						}
					} else {
						this.firstVisible=0;
					}
				}
				
				refresh();
				return true;
			}
			
			int old=this.focusIndex;
			
			if(forward) {
				// On wrapping to the top, a disabled first child is skipped when the second child
				// is enabled.
				old++;
				if(old>=snapshot.length) {
					if(this.wrapAround) {
						old=0;
						this.firstVisible=0;
					} else {
						return false;
					}
					
					if(old==0) {
						
						Component first=(Component)children.get(0);

						if(first!=null) {
							if(!first.enabled) {	//top item is disabled
								Component second=(Component)children.get(1);
								if(second!=null && second.enabled) {
									old++;
								}
							}
						}
					}
				} else {
					// Moving past lastVisible shifts the window forward. With firstVisible 0,
					// lastVisible 2 and every child 40 high, moving to child 3 adds the first 40
					// and makes the window 1 to 3.
					if(old>this.lastVisible) {	//attempting to access unpainted item
						Component target=(Component)children.get(old);
						
						int size=0;
						int nodeNum=0;
						
						for(int i=this.firstVisible;i<=old;i++) {
							size+=((Component)children.get(i)).height;
							nodeNum++;
							
							if(size>=target.height) {
								this.firstVisible+=nodeNum;
								this.lastVisible+=nodeNum;
								
								break;
							}
						}
						
						if(this.lastVisible>=this.snapshot.length) {
							this.lastVisible=this.snapshot.length-1;
						}
					}
				}
			} else {
				old--;
				if(old<0){
					if(this.wrapAround) {
						old=snapshot.length-1;
						
						// Wrapping to the last child places the window so the tail fits. With five
						// children 50 high and height 120, the sum passes 120 at i = 2, so
						// firstVisible becomes 3.
						int size=0;
						for(int i=this.children.size()-1;i>=0;i--) {
							size+=((Component)children.get(i)).height;
							
							if(size>this.height) {
								this.firstVisible=i+1;
								break;
							}
						}
					} else {
						return false;
					}
				} else {
					if(old<this.firstVisible) {	//attempting to access item above first visible element
						Component target=(Component)children.get(old);
						

						int size=0;
						int num=0;
						
						// Moving above firstVisible shifts the window back by exactly one, clamped
						// at 0.
						for(int i=this.lastVisible;i>=old;i--) {
							size+=((Component)children.get(i)).height;
							
							if(size>=target.height) {
								this.firstVisible-=1;
								this.lastVisible-=1;
								
								break;
							}
						}
						
						if(this.firstVisible<0) {
							this.firstVisible=0;
						}
					}
				}
				
				// Landing on a disabled first child sends focus to the last child instead, if that
				// one is enabled.
				if(old==0) {
					Component first=(Component)children.get(0);
					
					if(first!=null) {
						if(!first.enabled) {
							Component last=(Component)children.get(children.size()-1);
							if(last!=null && last.enabled) {								
								old=children.size()-1;
							}
						}
					}
				}	
			}
			
			this.focusIndex=old;
		
			if(focusedChild!=null){
				focusedChild.resetState();
			}	
			
			focusedChild=snapshot[focusIndex];		
			focusedChild.onFocus();
		
			this.refresh();
		} catch(Exception ex) {
			return false;
		}
		
		return true;
	}	
	
	public int getLayoutHeight(int width) {
		return this.height;
	}
	
	/**
	 * The sum is only recomputed before layout. After layout the stored height is returned
	 * unchanged.
	 */
	public int computeHeight(int width) {

		if(!laidOut) {
			int h=0;
			for(int i=0;i<children.size();i++) {
				Component child=(Component)children.get(i);
				
				h+=child.getLayoutHeight(width);
			}

			height = h+this.paddingTop+this.paddingBottom;
		}
		return height;
	}
	
	protected void onDeactivate(){
		active = false;
		for (int i = 0; i < children.size(); i++) {
			Component c = (Component)children.get(i);
			c.onDeactivate();
		}
	}
	
	protected void onActivate() {
		active = true;
		for (int i = 0; i < children.size(); i++) {
			Component c = (Component)children.get(i);
			c.onActivate();
		}		

		loadPendingImage();
	}
	
	/**
	 * At most one image load starts per call: the first TextBlock that is not loaded and has a
	 * URL.
	 */
	protected void loadPendingImage() {
		if(!active) {
			return;
		}
		for (int i = 0; i < children.size(); i++) {
			Component c = (Component) children.get(i);
			
			if(c instanceof TextBlock) {
				TextBlock tb=(TextBlock)c;
				if(!tb.isLoaded()) {
					if(tb.getUrl() != null) {
						tb.loadPendingImage();
						return;
					}
				}
			}
		}
	}
}
