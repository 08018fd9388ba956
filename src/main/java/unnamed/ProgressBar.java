package unnamed;

import java.util.Timer;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ProgressBar extends Component implements PageView{
    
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

    private int lastX, lastY;
    protected final int bgColor=0xFBDF7D, borderColor=0x0FFFE288, fillColor=0xD2D2D1;
    protected final int textColor=0x979A98;
    private boolean animating=false;
    
    private Timer timer;
    
    private int hitX, hitY;
    private int popupHeight;
    private int popupWidth;

    private int paddingTop=5, paddingBottom=5;
    private boolean expanded=false;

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
        marginRight=30;
        gap=3;
        if(smallMode)marginRight=5;
    }
    
    /**
     * 构造简化进度块
     * compact== true 不显示百分比,由定时器循环推进进度
     * compact== false 普通组件
     */
    public ProgressBar(boolean compact){
        if(placeholderIcon==null){}
        this.compact=compact;
        if(compact){
            icon=null;
            marginTop=5;
            marginBottom=5;
            setBorderVisible(false);
        }else{
            marginTop=2;
        }
    }
    
    public void setIcon(Image icon){
        this.icon=null;
        this.icon=icon;
        layout(width);
        if(((BaseScreen)container).canvas!=null){
            ((BaseScreen)container).canvas.repaint();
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
        spacing=5;
        this.width=width;
        if(icon!=null){
            textX=leftMargin+icon.getWidth()+spacing;
            textWidth=width-textX-marginRight;
            height=marginTop+icon.getHeight()+marginBottom;
        }else{
            leftMargin=30;
            if(smallMode){
                leftMargin=5;
                marginRight=5;
            }
            textX=leftMargin;
            textWidth=width-leftMargin-marginRight;
            marginBottom=10;
            height=marginTop+(font.getHeight()*2)+marginBottom;
        }
        int w=textWidth-font.stringWidth("100%");
        label = BaseScreen.wrapText(label,font,w)[0];
        layoutValid=true;
    }
    
    protected boolean paintContent(int x,int y,int width,Graphics g){
        lastX=x;
        lastY=y;
        if(layoutValid)layout(width);
        this.x=x;
        this.y=y;
        int startY=y+marginTop;
        if(icon!=null)g.drawImage(icon,x+leftMargin,startY,Graphics.TOP|Graphics.LEFT);
        if(label!=null){
            g.setColor(foreground);
            g.drawString(label,x+textX,startY,Graphics.TOP|Graphics.LEFT);
        }
        if(!compact)g.drawString(progress+"%",x+textX+textWidth-font.stringWidth(progress+"%"),startY,Graphics.TOP|Graphics.LEFT);
        startY+=font.getHeight()+gap;
        g.setColor(0xF8D355);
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
        timer.schedule(new PollTask(this),0,200);
    }
    
    private void stopTimer(){
        if(timer!=null){
            timer.cancel();
            timer=null;
        }
    }
    
    public void setCompact(boolean compact) {
        this.compact = compact;
        
        if(compact){
            this.icon = null;
            this.marginTop = 5;
            this.marginBottom = 5;
            setBorderVisible(false);
        }
    }
    
    private void advanceProgress(){
        progress+=1;
        if(progress>100){
            progress=1;
        }
    }
    
    static void advanceOf(ProgressBar bar){
        bar.advanceProgress();
    }
    
    static int getLastXOf(ProgressBar bar){
        return bar.lastX;
    }
    
    static int getLastYOf(ProgressBar bar){
        return bar.lastY;
    }
    
    protected void onDetach(){
        if(compact==true){
            startTimer();
        }
    }
    
    protected void onAttach(){
        if(compact==true){
            stopTimer();
        }
    }
    
    protected boolean onDrag(int x,int y){
        if(commands==null||commands.size()<=0)return false;
        hovered=false;
        pressX=x;
        pressY=y;
        openMenu();
        return true;
    }
    
    public void onPointerClicked(PointerEvent e){
        int x=e.getX();
        int y=e.getY();
        hoverIndex=-1;
        pressed=false;
        int index=findItemAt(x, y);
        if(index!=-1){
            System.out.println(index);
            if(listener!=null)listener.onItemCommand((Command)commands.elementAt(index),this);
        }
        toggleExpanded();
        container.getStack().pop();
    }

    public void onPointerPressed(PointerEvent e){
        hoverIndex=-1;
        pressed=false;
    }

    public void onPointerReleased(PointerEvent e){
        hoverIndex=-1;
        pressed=false;
    }

    public void onPointerMoved(PointerEvent e){
        int x=e.getX();
        int y=e.getY();
        hoverIndex=findItemAt(x,y);
        if(hoverIndex!=-1){
            pressed=true;
        }
    }

    private int findItemAt(int x, int y){
        // Are we in our area
        if(x<hitX||x>hitX+popupWidth||y<hitY||y>hitY+popupHeight)return -1;
        int rowBottom=hitY+paddingTop+rowHeight;
        for(int i=0;i<commands.size();i++){
            if(y<rowBottom)return i;
            rowBottom+=rowHeight;
        }
        return -1;
    }

    public void measurePopup(int screenX, int screenY){
        int itemsHeight = 0;
        if(commands!=null){
            MenuItem item = new MenuItem(new Command("临时命令",Command.SCREEN,1),this);
            itemsHeight =(int)(item.getLayoutHeight(width)*commands.size());
        }
        popupHeight = itemsHeight+paddingTop+paddingBottom;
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
        g.fillRect(screenX+1,screenY+1,MenuItem.defaultWidth-1,popupHeight-1);
        int startY = screenY+paddingTop;
        MenuItem item;
        for(int i=0;i<commands.size();i++){
            Command cmd = (Command)commands.elementAt(i);
            item=new MenuItem(cmd,this);
            item.layout(width);
            rowHeight=item.height;
            if(i==hoverIndex){
                item.hovered=true;
            }else{
                item.hovered=false;
            }
            item.paintContent(screenX,startY,popupWidth,g);
            if(i<commands.size()-1){
                item.paintSeparator(screenX,startY,popupWidth,g);
            }
            startY += item.height;
        }
    }

    private void openMenu(){
        container.getStack().push(this);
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
                itemsHeight = (int)(item.getLayoutHeight(width)*commands.size());
            }
        popupHeight = itemsHeight+paddingTop+paddingBottom;
        return popupHeight;
    }
    /**
     * 实现菜单接口pop项的方法
     * 用于菜单内容的展开
     */
    public int getX(){
        return x+(width-MenuItem.defaultWidth)/2;
    }
    /**
     * 实现菜单接口pop项的方法
     * 用于菜单内容的展开
     */
    public int getY(){
        return y;
    }
    /**
     * 获取最近一次按压的Y坐标
     */
    public int getLastY(){
        return pressY;
    }
}
