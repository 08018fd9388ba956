/*
 * Draws a labelled progress bar component, with an optional icon, a percentage figure and a
 * gradient fill that grows with progress, and also serves as the source of a popup menu for its
 * commands. layout computes the text column and height and caches the result through laidOut.
 * paintContent runs layout on demand and records the drawn position that getX and getY return for
 * the popup. In compact mode no percentage is drawn, and a java.util.Timer advances progress in a
 * loop; it is started on activation and cancelled on deactivation. A long press hands the bar to
 * the container's overlay, and paintMenu draws the command rows and records where they are, so the
 * pointer handlers can hit-test them.
 */
package unnamed;

import java.util.Timer;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ProgressBar extends Component implements PopupMenu{
    
    /**
     * Drives both the percentage text and the fill width; setProgress caps values above 100 (150
     * becomes 100), and the compact loop cycles it through 1 to 100.
     */
    private int progress=0;
    private String label;
    private Image icon;
    /**
     * Placeholder图标
     */
    protected static Image placeholderIcon;
    
    private int textX;
    private int textWidth;
    
    private boolean compact=false;

    /**
     * Origin of the most recent paint, exposed to package code through getLastXOf and getLastYOf.
     */
    private int lastX, lastY;
    protected final int bgColor=0xFBDF7D, borderColor=0x0FFFE288, fillColor=0xD2D2D1;
    protected final int textColor=0x979A98;
    private boolean animating=false;
    
    private Timer timer;
    
    /**
     * Screen origin of the popup from the last paintMenu; findItemAt measures pointer positions
     * against it.
     */
    private int hitX, hitY;
    private int popupHeight;
    private int popupWidth;

    private int menuPaddingTop=5, menuPaddingBottom=5;
    private boolean expanded=false;

    /**
     * Height of one menu row, captured while painting the popup, so hit-testing relies on
     * paintMenu having run first.
     */
    private int rowHeight;
    private int pressX;
    private int pressY;

    public boolean smallMode=false;
    
    /**
     * 构造普通进度块
     * 普通组件
     */
    public ProgressBar(){
        this(false);
        paddingRight=30;
        gap=3;
        if(smallMode)paddingRight=5;
    }
    
    /**
     * 构造简化进度块
     * compact== true 不显示百分比,由定时器循环推进进度
     * compact== false 普通组件
     */
    public ProgressBar(boolean compact){
        this.compact=compact;
        if(compact){
            icon=null;
            paddingTop=5;
            paddingBottom=5;
            setBorderVisible(false);
        }else{
            paddingTop=2;
        }
    }
    
    public void setIcon(Image icon){
        this.icon=icon;
        // Relayout is needed because an icon changes the text column and the height; the repaint
        // happens only when the container has a canvas.
        layout(width);
        if(container.canvas!=null){
            container.canvas.repaint();
        }
    }
    
    public void setProgress(int progress){
        if(progress>100){
            progress=100;
        }
        this.progress=progress;
    }
    
    public void setLabel(String label){
        this.label=label;
    }
    
     protected void layout(int width){
        imageGap=5;
        this.width=width;
        // With an icon, the text starts after the icon plus imageGap and the height follows the
        // icon. Without one, the height fits two font lines: paddingTop 2 and a 16-pixel font give
        // 2+32+10 = 44.
        if(icon!=null){
            textX=paddingLeft+icon.getWidth()+imageGap;
            textWidth=width-textX-paddingRight;
            height=paddingTop+icon.getHeight()+paddingBottom;
        }else{
            paddingLeft=30;
            if(smallMode){
                paddingLeft=5;
                paddingRight=5;
            }
            textX=paddingLeft;
            textWidth=width-paddingLeft-paddingRight;
            paddingBottom=10;
            height=paddingTop+(font.getHeight()*2)+paddingBottom;
        }
        // The label is cut to its first wrapped line within a width that still leaves room for the
        // widest figure, so it never runs into the percentage on the same line.
        int w=textWidth-font.stringWidth("100%");
        label = TextUtils.wrapText(label,font,w)[0];
        laidOut=true;
    }
    
    protected boolean paintContent(int x,int y,int width,Graphics g){
        lastX=x;
        lastY=y;
        // Layout runs lazily on the first paint; posX and posY then anchor the popup position
        // returned by getX and getY.
        if(!laidOut)layout(width);
        posX=x;
        posY=y;
        int startY=y+paddingTop;
        if(icon!=null)g.drawImage(icon,x+paddingLeft,startY,Graphics.TOP|Graphics.LEFT);
        if(label!=null){
            g.setColor(color);
            g.drawString(label,x+textX,startY,Graphics.TOP|Graphics.LEFT);
        }
        // The percentage is right-aligned at the end of the text column, on the label's line.
        if(!compact)g.drawString(progress+"%",x+textX+textWidth-font.stringWidth(progress+"%"),startY,Graphics.TOP|Graphics.LEFT);
        startY+=font.getHeight()+gap;
        g.setColor(0xF8D355);
        // Fill width scales the inner width by progress: a 200-pixel column at 50% fills
        // (200-4)*50/100 = 98 pixels. Compact mode also draws an outline around the fill.
        if(compact){
            g.drawRect(x+textX,startY+3,textWidth,14);
            GraphicsUtil.drawGradientRect(g,bgColor,borderColor,x+textX+2,startY+5,(textWidth-4)*progress/100,11,false);
        }else{
            GraphicsUtil.drawGradientRect(g,bgColor,borderColor,x+textX+2,startY+5,(textWidth-4)*progress/100,11,false);
        }
        return false;
    }
    
    private void startTimer(){
        if(timer==null){
            timer=new Timer();
        }
        // Ticks every 200 ms, starting now, with a PollTask bound to this bar.
        timer.schedule(new PollTask(this),0,200);
    }
    
    private void stopTimer(){
        if(timer!=null){
            // A cancelled java.util.Timer cannot schedule again, so the field is cleared and
            // startTimer builds a fresh one next time.
            timer.cancel();
            timer=null;
        }
    }
    
    public void setCompact(boolean compact) {
        this.compact = compact;
        
        if(compact){
            this.icon = null;
            this.paddingTop = 5;
            this.paddingBottom = 5;
            setBorderVisible(false);
        }
    }
    
    /**
     * Step used by the compact loop: 100 goes to 101 and wraps to 1, so after 100 the fill
     * restarts from 1.
     */
    private void advanceProgress(){
        progress+=1;
        if(progress>100){
            progress=1;
        }
    }
    
    /**
     * Package-level hooks that let code outside the instance step the bar or read where it was
     * last painted.
     */
    static void advanceOf(ProgressBar bar){
        bar.advanceProgress();
    }
    
    static int getLastXOf(ProgressBar bar){
        return bar.lastX;
    }
    
    static int getLastYOf(ProgressBar bar){
        return bar.lastY;
    }
    
    protected void onActivate(){
        if(compact==true){
            startTimer();
        }
    }
    
    protected void onDeactivate(){
        if(compact==true){
            stopTimer();
        }
    }
    
    /**
     * Without commands the long press is left unhandled; otherwise the highlight is dropped and
     * the press point is kept for getLastY.
     */
    protected boolean onLongPress(int x,int y){
        if(commands==null||commands.size()<=0)return false;
        highlighted=false;
        pressX=x;
        pressY=y;
        openMenu();
        return true;
    }
    
    /**
     * A click on a row sends that row's command to the listener; any click then toggles expanded
     * and clears the overlay, which closes the popup.
     */
    public void onPointerClicked(PointerEvent e){
        int x=e.getX();
        int y=e.getY();
        pressedIndex=-1;
        pressed=false;
        int index=findItemAt(x, y);
        if(index!=-1){
            System.out.println(index);
            if(listener!=null)listener.onItemCommand((Command)commands.elementAt(index),this);
        }
        toggleExpanded();
        container.getOverlay().clear();
    }

    public void onPointerPressed(PointerEvent e){
        pressedIndex=-1;
        pressed=false;
    }

    public void onPointerReleased(PointerEvent e){
        pressedIndex=-1;
        pressed=false;
    }

    /**
     * Moves track the row under the pointer so that paintMenu can highlight it.
     */
    public void onPointerMoved(PointerEvent e){
        int x=e.getX();
        int y=e.getY();
        pressedIndex=findItemAt(x,y);
        if(pressedIndex!=-1){
            pressed=true;
        }
    }

    /**
     * Returns the row index under the point, or -1. With hitY 100, top padding 5 and rows of 20, y
     * 130 is past 125 but under 145, so it gives row 1; points in the top padding count as row 0.
     */
    private int findItemAt(int x, int y){
        // Are we in our area
        if(x<hitX||x>hitX+popupWidth||y<hitY||y>hitY+popupHeight)return -1;
        int rowBottom=hitY+menuPaddingTop+rowHeight;
        for(int i=0;i<commands.size();i++){
            if(y<rowBottom)return i;
            rowBottom+=rowHeight;
        }
        return -1;
    }

    public void measurePopup(int screenX, int screenY){
        int itemsHeight = 0;
        if(commands!=null){
            // A throwaway item with a placeholder command measures one row, and that height is
            // multiplied by the command count, so every command is taken to lay out at the same
            // height.
            MenuItem item = new MenuItem(new Command("临时命令",Command.SCREEN,1),this);
            itemsHeight =item.getLayoutHeight(width)*commands.size();
        }
        popupHeight = itemsHeight+menuPaddingTop+menuPaddingBottom;
        popupWidth = MenuItem.defaultWidth;
    }
    
    
    public void paintMenu(int screenX, int screenY, Graphics g){
        if(commands==null)return;
        measurePopup(screenX,screenY);
        hitX=screenX;
        hitY=screenY;
        g.setColor(0x85CCE0);
        g.drawRect(screenX,screenY,MenuItem.defaultWidth,popupHeight);
        g.setColor(0xDAEEF9);
        // The fill sits one pixel inside the outline.
        g.fillRect(screenX+1,screenY+1,MenuItem.defaultWidth-1,popupHeight-1);
        int startY = screenY+menuPaddingTop;
        MenuItem item;
        for(int i=0;i<commands.size();i++){
            Command cmd = (Command)commands.elementAt(i);
            item=new MenuItem(cmd,this);
            item.layout(width);
            rowHeight=item.height;
            if(i==pressedIndex){
                item.highlighted=true;
            }else{
                item.highlighted=false;
            }
            item.paintContent(screenX,startY,popupWidth,g);
            // Separators go between rows, not after the last one.
            if(i<commands.size()-1){
                item.paintSeparator(screenX,startY,popupWidth,g);
            }
            startY += item.height;
        }
    }

    private void openMenu(){
        // Handing the bar to the overlay and refreshing the parent is what shows the popup.
        container.getOverlay().setItem(this);
        parent.refresh();
    }
    
    
    private void toggleExpanded(){
        expanded=!expanded;
    }
    
    
    /**
     * 实现菜单接口pop项的方法
     * 用于菜单内容的展开
     */
    public int getHeight(){
            int itemsHeight = 0;
            if(commands!=null){
                MenuItem item = new MenuItem(new Command("临时命令",Command.SCREEN,1),this);
                itemsHeight = item.getLayoutHeight(width)*commands.size();
            }
        popupHeight = itemsHeight+menuPaddingTop+menuPaddingBottom;
        return popupHeight;
    }
    /**
     * 实现菜单接口pop项的方法
     * 用于菜单内容的展开
     */
    public int getX(){
        // Centres the popup over the bar: a 240-pixel bar with a 100-pixel menu starts 70 pixels
        // in from posX.
        return posX+(width-MenuItem.defaultWidth)/2;
    }
    /**
     * 实现菜单接口pop项的方法
     * 用于菜单内容的展开
     */
    public int getY(){
        return posY;
    }
    /**
     * 获取最近一次按压的Y坐标
     */
    public int getLastY(){
        return pressY;
    }
}
