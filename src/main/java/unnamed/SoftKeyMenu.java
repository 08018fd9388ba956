/*
 * Draws a soft key bar along the bottom of the screen with one command label at each side, and
 * keeps any further commands in a popup list above it. addCommand places commands by type
 * priority. BACK and CANCEL always take the right key, and once the left key would hold a second
 * command it becomes a synthetic 选项 command whose menu lists the displaced ones. commandNodes maps
 * each listed command to its MenuItem, and menuView holds the same items for painting and focus.
 * The left key opens and confirms the list, and the right key cancels it or fires its own command;
 * layout runs lazily on paint after laidOut is cleared, and it also closes the menu.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * Soft key bar component that renders left/right soft key
 * labels at the bottom of the screen and a popup menu list.
 */
public class SoftKeyMenu extends Component {
    /** Minimum popup menu width in pixels */
    public static int minMenuWidth;
    
    /** Soft key bar height in pixels */
    private int barHeight = 32;
    
    /** Popup menu width in pixels */
    public static int itemWidth = 100;
    
    /** Left soft key node */
    private MenuItem leftNode;
    /** Right soft key node */
    private MenuItem rightNode;
    /** Menu item nodes indexed by Command object */
    protected final Hashtable commandNodes;
    
    public static MenuItem openMenuItem;
    
    /** Container menu view for command list display */
    public final TabPage menuView;
    /** Command listener */
    protected CommandHandler commandHandler;

    /** State flags */
    protected boolean expanded = false;
    public boolean touchActive;
    public boolean keyHeld;

    /**
     * The commands shown on the soft keys; only menu entries are keys of commandNodes, so a
     * synthetic 选项 left command is never among them.
     */
    protected Command leftCommand;
    protected Command rightCommand;
    
    protected int textColor = 0x2E7B92, bgColor = 0x60A1B6, 
                  highlightColor = 0xF5D39A, borderColor = 0xE2CDA6;

    private int titleWidth;
    /**
     * Menu geometry set by layout: menuX is the list's left inset and originY is the popup's top
     * edge, just above the bar.
     */
    private int menuX, menuWidth, menuHeight, originX, originY;
    
    public SoftKeyMenu(BaseScreen parent) {
        this.container=parent;
        // The popup width is six CJK glyph widths; the field is static, so the most recently built
        // instance sets it for all of them.
        SoftKeyMenu.itemWidth=font.stringWidth("字")*6;
        paddingTop=5;
        paddingBottom=3;
        commandNodes = new Hashtable();
        menuView = new TabPage(this, container);
    }

    /**
     * 实现Component的抽象方法:绘制软键菜单
     */
    protected boolean paintContent(int x,int y,int areaWidth,Graphics g){
        if(laidOut==false)layout(areaWidth);
        
        // 绘制软键栏背景
        GraphicsUtil.drawGradientRect(g,bgColor,textColor,0,container.screenHeight-barHeight,container.screenWidth,barHeight,false);
        
        // 绘制软键栏边框(上边框)
        int currentColor=g.getColor();
        g.setColor(0x4D9EB8);
        g.drawLine(0,container.screenHeight-barHeight,container.screenWidth,container.screenHeight-barHeight);
        g.setColor(0xCCF0FB);
        g.drawLine(0,container.screenHeight-barHeight+1,container.screenWidth,container.screenHeight-barHeight+1);
        
        // While the menu is open, the popup box is drawn at originY with the list inside it, and
        // the soft keys show fixed select and cancel labels instead of the commands.
        if(expanded){
            g.setColor(0x85CCE0);
            g.drawRect(x,originY,width,height);
            g.setColor(0xDAEEF9);
            g.fillRect(x+1,originY+1,width-1,height-1);
            g.setColor(currentColor);
            
            menuView.paint(x+menuX,originY+paddingTop,menuWidth,g);
            g.setColor(0xffffff);
            g.drawString("选择",4,container.screenHeight-(barHeight+font.getHeight())/2,Graphics.TOP|Graphics.LEFT);
            g.drawString("取消",container.screenWidth-4,container.screenHeight-(barHeight+font.getHeight())/2,Graphics.TOP|Graphics.RIGHT);
        }else{
            // 绘制左软键和右软键
            g.setColor(0xffffff);
            if(leftCommand!=null){
                // The label's top sits at screenHeight-(barHeight+fontHeight)/2, which centres it
                // in the bar: a 320-pixel screen, a 32-pixel bar and a 16-pixel font put it at
                // 296, so it spans 296 to 312.
                g.drawString(leftCommand.getLabel(),4,container.screenHeight-(barHeight+font.getHeight())/2,Graphics.TOP|Graphics.LEFT);
            }
            if(rightCommand!=null){
                g.drawString(rightCommand.getLabel(),container.screenWidth-4,container.screenHeight-(barHeight+font.getHeight())/2,Graphics.TOP|Graphics.RIGHT);
            }
        }
        
        if(title!=null){
            g.setColor(0xB1E0F0);
            // The title is bottom-anchored at screenHeight-(barHeight-fontHeight)/2, which is the
            // same text line (312 in the example above), and centred across areaWidth.
            g.drawString(title,(areaWidth-font.stringWidth(title))/2,container.screenHeight-(barHeight-font.getHeight())/2,Graphics.BOTTOM|Graphics.LEFT);
        }
        
        // Restores the colour that was set on entry.
        g.setColor(currentColor);
        
        return false;
    }
    /**
     * 实现Component的抽象方法:布局软键菜单尺寸和位置
     */
    protected void layout(int areaWidth){
        // Sets the static menu width floor to five CJK glyphs plus 8 pixels, and to at least 150
        // pixels.
        minMenuWidth=5*font.stringWidth("加")+4+4;
        if(minMenuWidth<150)minMenuWidth=150;
        titleWidth=areaWidth*2/3-gap*2;
        
        if(title!=null&&font.stringWidth(title)>titleWidth){
            // A title wider than two-thirds of the area, less the gaps, is cut to its first
            // wrapped line; the cut replaces title, so later layouts keep the shorter text.
            title=TextUtils.wrapText(title,font,titleWidth)[0];
        }
        menuWidth=itemWidth-paddingLeft-paddingRight;
        menuHeight=menuView.computeHeight(menuWidth);
        // 菜单高度取菜单内容高度与上下边距之和，并按 container 可见高度作为上限
        int totalH = menuHeight + paddingTop + paddingBottom;
        height = Math.min(totalH, container.contentHeight);
        width = itemWidth;
        menuX=paddingLeft;
        originX=container.contentLeft;
        
        // just above the soft key bar (an AlertScreen's content area does not end there)
        originY= container.screenHeight - barHeight - height;
        
        // The list is placed at the popup's origin, with the capped height as its viewport and
        // innerHeight as its full content height. For example, a 320-pixel screen, a 32-pixel bar
        // and a 120-pixel popup give originY 168.
        menuView.posX = menuX;
        menuView.posY = originY;
        menuView.absY=originY;
        menuView.absX=menuX;
        menuView.width = menuWidth;
        menuView.height = height;
        menuView.innerHeight=menuHeight;
        // Any relayout closes the menu, which is why handleLeftKey resets expanded after a command
        // runs.
        if(expanded){
            expanded=false;
        }
        laidOut=true;
    }

    // Helper: priority assignment for certain command types

    private int commandPriority(Command cmd) {
        // Higher numbers win the right soft key; types not listed rank lowest, at 4.
        if (cmd.getCommandType() == Command.BACK) return 10;
        if (cmd.getCommandType() == Command.CANCEL) return 9;
        if (cmd.getCommandType() == Command.OK) return 8;
        if (cmd.getCommandType() == Command.EXIT) return 7;
        if (cmd.getCommandType() == Command.SCREEN) return 6;
        if (cmd.getCommandType() == Command.ITEM) return 5;
        return 4; // default/low priority
    }

    public  void addCommand(Command cmd) {
    	// If already present anywhere, ignore duplicates
    	if (commandNodes.containsKey(cmd)) return;
    	if(commandNodes.contains(cmd))return;
    	// Commands already on a soft key are ignored as well.
    	if(cmd==leftCommand||cmd==rightCommand)return;
        // BACK and CANCEL always take the right key, pushing any previous right command to the
        // left side.
        if (cmd.getCommandType() == Command.BACK || cmd.getCommandType() == Command.CANCEL) {
            if(rightCommand!=null)setLeft(rightCommand, rightNode);
            rightCommand = cmd;
            rightNode = new MenuItem(rightCommand,this);
            // Clearing laidOut makes the next paint rerun layout, so the popup size reflects the
            // change.
            if(laidOut){
                laidOut=false;
                refresh();
            }
            return;
        }

    	// If both slots empty - install into left
    	if (leftCommand == null && rightCommand == null) {
    		leftCommand = cmd;
    		leftNode = new MenuItem(leftCommand,this);
    	} else if (rightCommand == null) {
    		rightCommand = cmd;
    		rightNode = new MenuItem(rightCommand,this);
    	} else {
    		// With both keys taken, the higher priority keeps the right key. If the right key
    		// holds SCREEN (6), a new OK (8) moves SCREEN left and goes right, while a new ITEM
    		// (5) goes straight to the left side.
    		int p = commandPriority(cmd);
    		int pr = commandPriority(rightCommand);
            if (p>= pr) {
    			// New command has higher/equal priority - put it on right, push old to left
                setLeft(rightCommand, rightNode);
    			rightCommand = cmd;
                rightNode = new MenuItem(rightCommand,this);
            } else {
            	// New command lower priority: insert into left menu 
            	setLeft(cmd, new MenuItem(cmd,this));
            }
            
        }
        if(laidOut){
            laidOut=false;
            refresh();
        }
    }

    /**
     * Places a command on an empty left key, or turns the left key into a menu. If the left key
     * holds an ordinary command, that command and the new one both become menu entries and the
     * left key becomes a new 选项 command. Once the left key is 选项, new commands are appended unless
     * already listed. The check is by label, so any command labelled 选项 on the left key counts as
     * the menu.
     */
    private void setLeft(Command cmd, MenuItem node){
        if(cmd==leftCommand)return;
        if(leftCommand==null){
            leftCommand=cmd;
            leftNode=node;
        }else{
            if (! ("选项").equals(leftCommand.getLabel())) {
                commandNodes.put(leftCommand, leftNode);
                menuView.insertChild(leftNode);
                commandNodes.put(cmd, node);
                menuView.insertChild(node);
                leftCommand = new Command("选项",Command.SCREEN,1);
            } else {
                if(!commandNodes.containsKey(cmd)){
                    commandNodes.put(cmd, node);
                    menuView.insertChild(node);
                }
            }
        }
    }

    /**
     * Attaches newCmd as a child entry of the node holding oldCmd, which is either a soft key node
     * or a menu entry, and registers it in commandNodes. An oldCmd with no node throws
     * IllegalStateException. An open menu is marked for relayout only in the menu-entry case.
     */
    public  void replaceCommand(Command oldCmd, Command newCmd) {
	    if(oldCmd==leftCommand){
	        MenuItem tmp=new MenuItem(newCmd,leftNode);
	        commandNodes.put(newCmd,tmp);
	        leftNode.addItem(tmp);
	        return;
        }
	    if(oldCmd==rightCommand){
	        MenuItem tmp=new MenuItem(newCmd,rightNode);
	        commandNodes.put(newCmd,tmp);
	        rightNode.addItem(tmp);
	        return;
        }
        MenuItem parent=(MenuItem)commandNodes.get(oldCmd);
        if(parent!=null){
            MenuItem tmp=new MenuItem(newCmd,parent);
            commandNodes.put(newCmd,tmp);
            parent.addItem(tmp);
            if(expanded)laidOut=false;
        }else{
            throw new IllegalStateException();
        }
    }

    
    /**
     * 处理左软键事件,显示/隐藏菜单
     */
    protected boolean handleLeftKey(){
        touchActive=false;
        keyHeld=false;
        // Without a left command the key is reported as not handled.
        if(leftCommand==null)return false;
        // No menu entries means the left key holds a plain command, which fires at once.
        if(commandNodes.size()==0){
            if(leftCommand != null){
                    if(commandHandler != null){
                        commandHandler.handleCommand(leftCommand, container);
                    }
            }
            return true;
        }
        
        // With the menu open and an entry focused, the key confirms that entry instead of toggling
        // the menu.
        if(expanded&&menuView.focusedChild!=null&&menuView.focusIndex>=0){
            if(((MenuItem)menuView.focusedChild).hasSubMenu){
                // A submenu entry receives action 6; the key counts as handled only when
                // fireAction returns false.
                if(menuView.focusedChild.fireAction(6)==false){
                    
                    container.canvas.repaint();
                    return true;
                }else{
                    container.canvas.repaint();
                    return false;
                }
            }else{
                // Without a handler, a plain entry falls through and the key simply closes the
                // menu.
                if(commandHandler != null){
                        Command cmd = ((MenuItem)menuView.focusedChild).command;
                        if(cmd != null){commandHandler.handleCommand(cmd, container);}
                        container.canvas.repaint();
                        expanded=false; // the command may have re-laid the menu out (which closes it) already
                        return true;
                }
            }
        }
        expanded=!expanded;
        
        if(expanded){
            // Opening always starts on the first entry, so getChild(0) needs the list to have at
            // least one child.
            if(menuView.focusedChild!=null)menuView.focusedChild.resetState(); // the entry chosen last time
            menuView.focusIndex=0;
            menuView.setFocus(0);
            menuView.focusedChild=menuView.getChild(0);
            menuView.focusedChild.onFocus(); // setFocus skips an entry still marked active
        }else{
            // Closing clears the selection flag on each submenu entry so none stays selected next
            // time.
            Enumeration keys=commandNodes.keys();
            while(keys.hasMoreElements()){
                Object c=keys.nextElement();
                MenuItem tmp=(MenuItem)commandNodes.get(c);
                if(tmp.hasSubMenu){
                    tmp.selected=false;
                }
            }
        }
        container.canvas.repaint();
        return true;
    }


    
    /**
     * 处理右软键事件,执行右侧命令或取消
     */
    protected boolean handleRightKey()
    {
        touchActive=false;
        keyHeld=false;
        if(rightCommand==null)return false;
        // While the menu is open the right key acts as cancel: it closes the list, clears submenu
        // selections and moves focus back to the first entry without firing rightCommand.
        if(expanded){
            expanded=!expanded;
            refresh();
            Enumeration keys=commandNodes.keys();
            while(keys.hasMoreElements()){
                Object c=keys.nextElement();
                MenuItem tmp=(MenuItem)commandNodes.get(c);
                if(tmp.hasSubMenu){
                    tmp.selected=false;
                }
            }
            menuView.setFocus(0);
        }
        else if(rightCommand != null){
            if(commandHandler != null){
                        commandHandler.handleCommand(rightCommand, container);
                    }
        }
        
        container.canvas.repaint();
        return true;
    }
    
    /**
     * 清除所有命令和状态
     */
    public void clearCommands()
    {
        // The menu is hidden while its entries still exist, so their submenu state is reset before
        // the map is emptied.
        hideMenu();
        // clear cached menu item mappings
        commandNodes.clear();
        menuView.clearChildren();
        leftCommand = null;
        rightCommand = null;
        laidOut = false;
    }
    
    /**
     * 从菜单中移除特定命令
     */
    public void removeCommand(Command cmd)
    {
        // Menu entries are checked before the soft keys; removal only clears laidOut, so the
        // change shows when the next paint runs layout.
        MenuItem node = (MenuItem)commandNodes.get(cmd);
        if(node != null){
            menuView.removeChild(node);
            commandNodes.remove(cmd);
            laidOut = false;
        }else if(cmd == leftCommand){
            leftCommand = null;
            leftNode = null;
            laidOut = false;
        }else if(cmd == rightCommand){
            rightCommand = null;
            rightNode = null;
            laidOut = false;
        }
    }
    
    /**
     * 获取软键栏高度,单位:像素
     */
    public int getBarHeight()
    {
        return barHeight;
    }
    
    /**
     * 设置软键栏高度,单位:像素
     */
    public void setBarHeight(int height)
    {
        // Does not clear laidOut, so the popup's originY picks up the new barHeight only when
        // layout next runs.
        this.barHeight = height;
    }
    
    protected void setListener(CommandHandler listener){
        this.commandHandler = listener;
    }

    // Title
    private String title;
    public void setTitle(String title){
        this.title=title;
        refresh();
    }

    /**
     * 隐藏菜单列表
     */
    public void hideMenu(){
        // Only acts when the menu is open; each submenu entry is toggled and then deselected.
        if(expanded){
            expanded=!expanded;
            refresh();
            Enumeration keys=commandNodes.keys();
            while(keys.hasMoreElements()){
                Object c=keys.nextElement();
                MenuItem tmp=(MenuItem)commandNodes.get(c);
                if(tmp.hasSubMenu){
                    tmp.toggle();
                    tmp.selected=false;
                }
            }
        }
    }

    /**
     * 菜单展开时按键交给菜单列表处理
     */
    boolean handleMenuKey(int action){
        // When closed, the key is left to the caller; when open, every key is consumed, and the
        // menu closes once the list handles action 6.
        if(!expanded)return false;
        if(menuView.fireAction(action)&&action==6)hideMenu();
        return true;
    }

    /**
     * 处理触摸事件,交给菜单列表处理
     */
    protected boolean handlePointer(PointerEvent e){
        // Each listed pointer type goes to the list and is consumed; only a handled CLICK closes
        // the menu, and any other type returns false.
        int type = e.getType();
        if(type ==PointerEvent.PRESS){
            menuView.handleEvent(e);
            return true;
        }else if(type ==PointerEvent.CLICK){
            if(menuView.handleEvent(e)) hideMenu ( );
            return true;
        }else if(type ==PointerEvent.LONG_PRESS){
            menuView.handleEvent(e);
            return true;
        }else if(type ==PointerEvent.RELEASE){
            menuView.handleEvent(e);
            return true;
        }else if(type ==PointerEvent.DRAG){
            menuView.handleEvent(e);
            return true;
        }
    return false;
    }
}
