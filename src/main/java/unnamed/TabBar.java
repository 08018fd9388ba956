/*
 * A horizontal tab strip that shows at most three titles at once between left and right arrow
 * marks. The selected tab is drawn with a lighter gradient and a triangle marker. The selection
 * moves through key codes 4 and 5, a touch on a visible slot, or setSelectedIndex. On each of
 * these paths, adjustScroll moves the firstVisible..lastVisible window so it follows the
 * selection. An optional TabChangeListener can veto a key or touch move in beforeTabChange and is
 * told of the change in afterTabChanged. layout divides the space between the arrows into three
 * equal slots, and paintContent draws only the titles inside the window.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TabBar extends Component{

	private int arrowSize=10;
	private int arrowGap=10;
	private int padding=4;
	private int textColor=0xffffff;
	private int bgColor=0x87c1d4;
	private int borderColor=0x3c9eba;
	private int selectedBgColor=0xe9f5f8;
	private int selectedBorderColor=0xb5dbee;
	private final int visibleCount=3;//直接显示3个tab
	/**
	 * The width left for tabs after padding and both arrow zones. layout divides it into
	 * visibleCount equal slots.
	 */
	private int contentWidth=0;
	private int tabWidth=0;
	
	private TabChangeListener tabListener;
	private String[] titles;
	private Image tabTriangle;
	private int selectedIndex;
	private int firstVisible=0;//第一个显示的tab的序号
	/**
	 * firstVisible 0 with lastVisible -1 means an empty window, which is the state when titles is
	 * null.
	 */
	private int lastVisible=-1;//最后一个显示的tab的序号
	/**
	 * Set by setTitles so that the next layout rebuilds the window from the first title.
	 */
	private boolean needsLayout=true;
	private Image leftArrow;
	private Image rightArrow;
	private Image spareImage=null;
	private Rect leftArea=null;
	private Rect rightArea=null;
	private boolean autoScroll=true;
	private boolean locked=false;
	
	public TabBar() {
        this(null, null);
    }
	public TabBar(String[] titles, Image[] toolImages) {
        this.titles=titles;
        selectedIndex=0;
        adjustScroll(-999);
        paddingTop = 10;
        paddingBottom = 10;
        
        try {
            leftArrow = Image.createImage("/leftArrow.png");
            rightArrow = Image.createImage("/rightArrow.png");
            
			tabTriangle = Image.createImage("/tabtriangle.png");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
   
	// delta为-999时重新计算全部显示范围
	private void adjustScroll(int delta){
		
		if(titles!=null){
			//////////////////////////////////////////
			//实现滚动条:某个条目被选中了,需要设置第一个显示的条目
			if(delta==-999){//刚加入标题时
				if(titles.length<visibleCount){//比visiblecount小了,就不用调整
					firstVisible=0;
					lastVisible=titles.length-1;
				}else {
					firstVisible=0;
					// With three or more titles the window starts as 0..2.
					lastVisible=Math.min(titles.length-1, firstVisible + visibleCount - 1);
				}
			}else if(delta<0){//向左调一格
				if(selectedIndex>firstVisible)return; 
				if(titles.length<visibleCount){
					firstVisible=firstVisible-Math.abs(delta);
					if(firstVisible<0)firstVisible=0;
					lastVisible=Math.min(titles.length-1, firstVisible + visibleCount - 1);
				}else {//比visibleCount大了,就调整
					firstVisible=firstVisible-Math.abs(delta);
					if(firstVisible<0)firstVisible=0;
					lastVisible=Math.min(titles.length-1, firstVisible + visibleCount - 1);
				}
				
			}else if(delta>0){//向右调一格
				if(selectedIndex<lastVisible)return; 
				if(titles.length<visibleCount){
					firstVisible=firstVisible+delta;
					if(firstVisible+visibleCount>titles.length){//调过头了
						firstVisible=titles.length-1-visibleCount;
						if(firstVisible<0)firstVisible=0;
					}
					lastVisible=Math.min(titles.length-1, firstVisible + visibleCount - 1);
				}else {//比visibleCount大了,就调整
					firstVisible=firstVisible+delta;
					if(firstVisible+visibleCount>titles.length){//调过头了
						// Clamps the window so it ends on the last title. With 5 titles, a
						// firstVisible of 4 becomes 2, giving window 2..4.
						firstVisible=titles.length-visibleCount;
					}
					lastVisible=Math.min(titles.length-1, firstVisible + visibleCount - 1);
				}
			}
		}else{
			firstVisible=0;
			lastVisible=-1;
		}
		
		
	}
	protected void layout(int width) {
		
        height = paddingTop +  font.getHeight() + paddingBottom;
        this.width=width;
        preferredHeight=height;
        
        // Each side loses two padding plus arrowGap, 18 pixels at the defaults. Width 240 with
        // zero paddingLeft and paddingRight leaves 204, so tabWidth is 68.
        contentWidth = width - paddingLeft - paddingRight-(padding*2+arrowGap)*2;
        //将宽度分成visiblecount份
        tabWidth = contentWidth/visibleCount;
        // The window is rebuilt only on the first layout after a titles change. This keeps the
        // laidOut reset in setSelectedIndex from throwing away the scroll position.
        if(titles!=null&&needsLayout){
        	adjustScroll(-999);
        	needsLayout=false;
        }
        laidOut=true;
    }
	public void paint(int x, int y, int width, Graphics g) {
        super.paint(x, y, width, g);
       
    }
	protected boolean paintContent(int X, int Y, int width, Graphics g) {
		if (!laidOut)
            layout(width);
        posX=X;
        posY=Y;
        
		final int GW=this.width;
		final int GH=height;
		GraphicsUtil.drawGradientRect(g, bgColor, borderColor, X,Y,GW,GH, false);
		g.setColor(textColor);
		int left=0;
		
		
		
		
		int x=X+padding;
		int y=Y+(this.height-arrowSize)/2;
		int[] pos=new int[]{x,y};
		
		//左三角
		if(selectedIndex>0){
			left=pos[0];
			if(leftArrow!=null){
				g.drawImage(leftArrow, pos[0], pos[1], Graphics.LEFT | Graphics.TOP);
			}else{
				g.fillTriangle(pos[0], pos[1]+(arrowSize>>1)-1, pos[0]+arrowGap, pos[1], pos[0]+arrowSize, pos[1]+arrowSize);
			}
		}
		
		x+=arrowGap+padding;
		pos=new int[]{x,y};
		//左三角之右的空白
		int tabsLeft=pos[0];
		//tab内容
		int tabsRight=tabsLeft+contentWidth;//contentWidth是三个tab的长度
		//右三角之左的空白
		if(titles!=null){
			// The right arrow appears only when the selection is not the last tab. tabsRight moves
			// to the arrow's x, which is contentWidth plus padding past the tab start.
			if(selectedIndex<titles.length-1){
				left=x+contentWidth+padding;
				tabsRight=left;
				pos=new int[]{left, pos[1]};
				if(rightArrow!=null){
					g.drawImage(rightArrow, pos[0], pos[1], Graphics.LEFT | Graphics.TOP);
				}else{
					int half=arrowSize/2;
					g.fillTriangle(pos[0], pos[1], pos[0], pos[1]+arrowSize, pos[0]+arrowSize, pos[1]+half-1);
				}
			}
		}
		int clipx= g.getClipX(); 
		int clipy= g.getClipY(); 
		int clipwidth= g.getClipWidth(); 
		int clipheight= g.getClipHeight(); 
		// The clip narrows to the tab area so titles cannot draw over the arrows. It keeps the old
		// clip height and is restored after the loop.
		g.setClip(tabsLeft, Y, tabsRight-tabsLeft, clipheight);
		
		int tabX=tabsLeft;//tab的最左坐标
		// Only titles inside the window are drawn, each in a slot tabWidth wide, starting at
		// tabsLeft.
		for(int i=firstVisible;titles!=null&&i<=lastVisible;i++){
			if(titles[i]==null){
				System.out.println("titles[i]==null");
			}
			String s=titles[i];
			if(i==selectedIndex){
				g.setColor(0x1c5160);
				GraphicsUtil.drawGradientRect(g, selectedBgColor, selectedBorderColor, tabX,Y,tabWidth,GH, false);
				//居中写字
				g.drawString(s, tabX+(tabWidth-font.stringWidth(s))/2, Y+(this.height-font.getHeight())/2, g.LEFT | g.TOP);
				if(tabTriangle!=null){
					// The triangle is anchored by its bottom at Y plus height, so it sits on the
					// bar's lower edge under the selected tab.
					g.drawImage(tabTriangle,tabX+(tabWidth-tabTriangle.getWidth())/2, Y+this.height, g.LEFT | g.BOTTOM);
				}
			}else{
				g.setColor(0xffffff);
				//居中写字
				g.drawString(s, tabX+(tabWidth-font.stringWidth(s))/2, Y+(this.height-font.getHeight())/2, g.LEFT | g.TOP);
			}
			tabX+=tabWidth;
		}
		
		g.setClip(clipx, clipy, clipwidth, clipheight);
        return false;
        		
	}
	public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Does not consult tabListener. The window shifts by the index difference, and clearing
     * laidOut forces layout on the next paint.
     */
    public void setSelectedIndex(int index) {
        int oldSelected = selectedIndex;
        selectedIndex = index;
        adjustScroll(selectedIndex - oldSelected);
        laidOut = false; // to fire relayout
        refresh();
    }
	
	 //notify listener about selection change
    public void setListener(TabChangeListener listener) {
        this.tabListener = listener;
    }
    /**
     * The listener is asked only when the clamped target differs from the current tab, and a veto
     * still returns true. At either end the index is clamped, so afterTabChanged is not called.
     */
    protected boolean fireAction(int keyCode) {
    	int oldpos=selectedIndex;
    	
    	if(keyCode==4){
    		if(tabListener!=null){
    			int newpos=selectedIndex;
    			newpos--;
    			if(newpos<0){newpos=0;}
    			if(newpos!=oldpos){
	        		if (!tabListener.beforeTabChange(oldpos,newpos)) {
	        		    return true;
	        		}
    			}
        	}
    		selectedIndex--;
            if(selectedIndex < 0){
            	selectedIndex=0;
            }
            // Reaching or passing the first visible slot scrolls the window one step left.
            if(selectedIndex<=firstVisible){
            	adjustScroll(-1);
            }
            if (tabListener != null && oldpos != selectedIndex){
            	tabListener.afterTabChanged(oldpos,selectedIndex);
            }
            refresh();
            return true;
    	}else if(keyCode==5&&titles!=null){
    		//是否可达
    		if(tabListener!=null){
    			int newpos=selectedIndex;
    			newpos++;
    			if(newpos==titles.length){newpos=titles.length-1;}
    			if(newpos!=oldpos){
	        		if (!tabListener.beforeTabChange(oldpos,newpos)) {
	        		    return true;
	        		}
    			}
        	}
        	selectedIndex++;
            if (selectedIndex == titles.length) {
                selectedIndex = titles.length - 1;
            }
            // Reaching or passing the last visible slot scrolls the window one step right.
            if(selectedIndex>=lastVisible){
            	adjustScroll(1);
            }
            if (tabListener != null && oldpos != selectedIndex){
            	tabListener.afterTabChanged(oldpos,selectedIndex);
            }
            refresh();
            return true;
    	}
    	
    	return false;
    }
	 
	 /**
	  * Walks the three slots starting at paddingLeft plus 18, the left edge of the first tab, and
	  * compares x against offsets that do not include posX. With tabWidth 68 and paddingLeft 0, x
	  * 100 falls in slot 1 (86 to 154) and selects firstVisible + 1.
	  */
	 protected boolean onClick(int x,int y) {
		 int x1=paddingLeft+padding*2+arrowGap;
		 int selected=selectedIndex;
		 for(int i=0;i<visibleCount;i++){
			 if(x1<x && x<(x1+tabWidth)){
				 int pos=firstVisible+i;
				 // Touching the selected tab or an empty slot past lastVisible changes nothing and
				 // returns false.
				 if(pos==selected||pos>lastVisible)return false;
				 
				 if(tabListener!=null){
					 if (!tabListener.beforeTabChange(selected,pos)) {
		        		 return false;
		        	 }
				 }
				 
				 selectedIndex = pos;
				 if (tabListener != null && selected != pos){
					 tabListener.afterTabChanged(selected,pos);
	             }
				 adjustScroll(pos-selected);
				 
				 return true;
			 }
			 
			 x1+=tabWidth;
		 }
		 
		 // A touch outside every slot changes nothing but is still reported as handled. This
		 // method does not request a refresh.
		 return true;
	 	}
	
    /**
     * Titles equal to the current ones, with the same length and every entry equal, leave the
     * state untouched, so the scroll position survives. Otherwise the window is rebuilt on the
     * next layout, and selectedIndex is not reset.
     */
    public void setTitles(String[] tabs){
    	if (titles != null && tabs!=null && titles.length == tabs.length) {
			int j = 0;
			for (; j < tabs.length; j++) {
				if (!titles[j].equals(tabs[j])) {
					break;
				}
			}
			if (j == tabs.length){
				return;
			}
		}
    	titles=tabs;
    	laidOut=false;
    	needsLayout=true;
    }
}
