/*
 * A menu entry built from a Command that either runs that command or, once addItem has given it
 * children, opens a sub menu held in a TabPage. Key events arrive through fireAction as type codes
 * and pointer events through the onPointer methods. Selecting an opener registers it with the
 * container overlay, and toggle clears the overlay again. paintMenu draws the sub menu box and
 * records its position and item height, and indexAt hit-tests pointer events against those
 * recorded values. Pointer movement sets pressedIndex, which takes the highlight over focusIndex
 * until a press, release or click resets it.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public class MenuItem extends Component implements PopupMenu {
 protected Command command;
 protected Component owner;

 protected TabPage subMenu;
 protected boolean hasSubMenu;

 //箭头属性
 private int arrowWidth=5;
 private int arrowHeight=10;
 private int arrowColor=0x767879;
 private int selectedArrowColor=0xFFFFFC;



 /**
  * 当前选中状态,这里是针对菜单项有子菜单的情况,点击后出现子菜单,子菜单中有焦点转移也用到.
  */
 public boolean selected;

 /** 此菜单项的label. */
 protected String label;

 public int arrowX;
 public int arrowY;
 public static int defaultWidth=120;
 private boolean toggled=false;
 /**
  * The owner must be non-null because its container is shared, and the command priority becomes
  * the sort order.
  */
 public MenuItem(Command command,Component owner){
  this.command=command;
  this.owner=owner;
  this.container=owner.container;
  this.sortOrder=command.getPriority();
  setLabel(command.getLabel());
  paddingLeft=5;
  paddingRight=0;
  paddingTop=6;
  paddingBottom=6;
 }

 /**
  * Layout runs lazily, once. posX and posY are recorded for getX and getY, and every path returns
  * false.
  */
 protected boolean paintContent(int x,int y,int availWidth,Graphics g){
  if(!laidOut){
   layout(availWidth);
  }
  posX=x;
  posY=y;
  if(highlighted){
    //绘制背景高亮
    g.setColor(0xEFBA12);
    g.drawLine(x,y+1,x+availWidth-1,y+1);
    g.setColor(0xFEF0BF);
    g.drawLine(x,y+2,x+availWidth-1,y+2);
    g.setColor(0xFCE69A);
    g.fillRect(x,y+3,availWidth,height-3);
    g.setColor(0xFEF0BF);
    g.drawLine(x,y+height-2,x+availWidth-1,y+height-2);
    g.setColor(0xEFBA12);
    g.drawLine(x,y+height-1,x+availWidth-1,y+height-1);
  }
  // The selected state draws the same banded background as the highlight, then the label
  // vertically centred in grey.
  if(selected){
      g.setColor(0xEFBA12);
      g.drawLine(x ,y+1, x+availWidth-1, y+1);
      g.setColor(0xFEF0BF);
      g.drawLine(x, y+2, x+availWidth-1, y+2);
      g.setColor(0xFCE69A);
      g.fillRect(x,y+3,availWidth,height-3);
      g.setColor(0xFEF0BF);
      g.drawLine(x, y+height-2, x+availWidth-1, y+height-2);
      g.setColor(0xEFBA12);
      g.drawLine(x, y+height-1, x+availWidth-1, y+height-1);
      g.setColor(0x939291);
      g.drawString(label,x+paddingLeft,y+(height-font.getHeight())/2 ,Graphics.LEFT|Graphics.TOP);
  }else{
   g.setColor(0x939291);
   g.drawString(label,x+paddingLeft,y+(height-  font.getHeight())/2,Graphics.LEFT|Graphics.TOP);
  }

  if(hasSubMenu){
   if(selected){
    g.setColor(selectedArrowColor);
   }else{
    g.setColor(arrowColor);
   }
   arrowX=x+width;
   arrowY=y;

   // The arrow's tip sits arrowWidth to the right, and the arrow is centred vertically. With
   // height 24 and arrowHeight 10, it spans y+7 to y+17.
   int arrowPointX=x+(innerWidth-5);
   int arrowPointY=y+(height-arrowHeight)/2;
   g.fillTriangle(arrowPointX,arrowPointY,arrowPointX+arrowWidth,arrowPointY+arrowHeight/2,arrowPointX,arrowPointY+arrowHeight);

   // A selected opener records itself as the open item in SoftKeyMenu and stops here.
   if(selected){
       SoftKeyMenu.openMenuItem=this;
       return false;
   }
   final int clipStartX=g.getClipX();
   final int clipWidth=g.getClipWidth();
   final int subMenuWidth=defaultWidth;

   int actualMenuStartX=arrowPointX;
   actualMenuStartX+=width;

   final int leftMostEdge=arrowPointX+paddingLeft;
   // 1) place menu to the right
   int delta=gap;
   if((actualMenuStartX+=delta)+subMenuWidth<clipStartX+clipWidth){
    // fits to the right, keep the position
   }else if(clipStartX+clipWidth-subMenuWidth>leftMostEdge+10){
    // 2) place menu to the right edge of clipping region,
    actualMenuStartX=clipStartX+clipWidth-subMenuWidth;
   }else{
    // 3) place menu to the left of leftMostEdge
    actualMenuStartX=Math.max(leftMostEdge-subMenuWidth,clipStartX);
   }
   // The sub menu is shifted up so its bottom stays 2 pixels above the content bottom, but never
   // above contentTop. For example, y=200, height 60, contentTop 20 and contentHeight 240 move y
   // up by 2, to 198.
   if(y+subMenu.height>container.contentTop+container.contentHeight-2){
    int newY=y+subMenu.height-(container.contentTop+container.contentHeight-2);
    y-=newY;
    if(y<container.contentTop){
     y=container.contentTop;
    }
   }
   subMenuY=y;
   return false;
  }
  return false;

 }

 /**
  * The item takes the full available width, and its height is the font height plus the vertical
  * padding, which is 12 by default. Any sub menu is sized to defaultWidth with 5 and 3 pixels of
  * padding.
  */
 protected void layout(int availWidth){
  // Indent and extraWidth offsets the size
  int offset=paddingLeft+paddingRight;

  // We'll take all the available space
  width=availWidth;
  innerWidth=width-offset;

  // Reserve space for the vertical padding
  innerHeight=font.getHeight();
  int vPadding=paddingTop+paddingBottom;
  height=innerHeight+vPadding;

  //设置子菜单大小
  if(subMenu!=null){
   subMenu.paddingTop=5;
   subMenu.paddingBottom=3;
   subMenu.width = defaultWidth;
   subMenu.height = subMenu.getLayoutHeight(defaultWidth)+subMenu.paddingTop+subMenu.paddingBottom;
  }

  laidOut=true;
 }

 public void setLabel(String label){
  this.label=label;
 }

 /**
  * Before layout this computes the height without setting laidOut, so a later paint still runs
  * layout.
  */
 public int getLayoutHeight(int availWidth){
  if(!laidOut){
   height=font.getHeight()+paddingTop+paddingBottom;
  }

  return height;
 }

 public void addItem(MenuItem item){
  // The first child creates the sub menu and sets hasSubMenu, and later calls only append.
  if(subMenu==null){
   subMenu=new TabPage(this, container);
   subMenu.paddingTop=2;
   subMenu.layoutMode=1;
   hasSubMenu=true;
  }
  subMenu.insertChild(item);
 }

 /**
  * For a selected opener, 4 deselects, 5 is swallowed, 6 fires the focused child and hides the
  * menu, and 2 or 3 step focus cyclically. An unselected opener becomes selected on 5 or 6. A leaf
  * dispatches its command on 6.
  */
 protected boolean fireAction(int type){
  if(hasSubMenu){
   //选中状态
   if(selected){
    if(type==4){
     setSelected(false);
     return true;
    }else if(type==5){
     return true;
    }else if(type==6){
     // Deselecting first goes through toggle, which clears the overlay before the child's command
     // runs.
     setSelected(false);
     // the sub menu is painted by paintMenu, not laid out as a list: keys move subMenu.focusIndex
     ((MenuItem)subMenu.children.get(subMenu.focusIndex)).fireAction(type);
     container.softKeys.hideMenu();
     return false;
    }else if(type==2||type==3){
     // Adding size-1 steps backwards without going negative. With 3 children and focus 0, type 2
     // gives 2 and type 3 gives 1.
     subMenu.focusIndex=(subMenu.focusIndex+(type==3?1:subMenu.children.size()-1))%subMenu.children.size();
     return true;
    }
   }else{
    if(type==5){
     setSelected(true);
     return false;
    }else if(type==6){
     setSelected(true);
     return false;
    }
   }
  }else{
   if(type==6){
    if(container!=null&&container.softKeys!=null&&container.softKeys.commandHandler!=null){
     container.softKeys.commandHandler.handleCommand(command,container);
    }
    return true;
   }else if(type==5){
    return true;
   }
  }
  return false;
 }

 protected void resetState(){
  setSelected(false);
  highlighted=false;
 }

 /**
  * Selecting dereferences subMenu, so only openers can be selected. Deselecting also clears the
  * highlight and the overlay through toggle.
  */
 protected void setSelected(boolean v){
  this.selected=v;
  if(!v){
   toggle();
  }else{
   subMenu.focusIndex=0;
   container.getOverlay().setItem(this);
  }
 }

 /**
  * The compound item needs to check if the command
  * contains any item commands and manage those
  * when getting focus.
  */
 protected void onFocus(){
  // A disabled item ignores focus entirely.
  if(!enabled){
   return;
  }

  active=true;
  highlighted=true;

  // If item commands are available, require container to
  // notify this component when events might occur
  if(commands!=null&&container!=null){
   container.updateCommands(this);
  }
 }

 //-------------- 手机触摸事件
 public void onPointerClicked(PointerEvent event){
  // Resets the press state, fires the child under the point with type 6, then closes this item.
  // The menu is hidden only when the soft keys have a command handler.
  final int x=event.getX(),y=event.getY();
  pressedIndex=-1;pressed=false;
  int index=indexAt(x,y);
  if(index!=-1){
   ((MenuItem)subMenu.children.get(index)).fireAction(6);
  }
  toggle();
  if(container!=null&&container.softKeys!=null&&container.softKeys.commandHandler!=null){
   container.softKeys.hideMenu();
  }
 }

 public void onPointerPressed(PointerEvent event){
  pressedIndex=-1;pressed=false;
 }

 public void onPointerReleased(PointerEvent event){
  pressedIndex=-1;pressed=false;
 }
 public void onPointerMoved(PointerEvent event){
  final int x=event.getX(),y=event.getY();
  // The hovered child is highlighted by paintMenu in place of the focused one.
  pressedIndex=indexAt(x,y);
  if(pressedIndex!=-1){
   pressed=true;
  }
 }

 private int menuX,menuY,menuHeight,subMenuY;
 private int menuPaddingTop=5;
 private int menuPaddingBottom=5;
 private int itemHeight;
 private int lastY;
 // Index of the sub menu item at the given point, or -1
 private int indexAt(int x,int y){
  if(x<menuX||x>menuX+defaultWidth||y<menuY||y>menuY+menuHeight){
   return -1;
  }else{
   int itemY=menuY+menuPaddingTop+itemHeight;
   for(int i=0;i<subMenu.children.size();i++){
    if(y<itemY){
     return i;
    }
    itemY+=itemHeight;
   }
  }
  return -1;
 }
 /**
  * Each child is treated as one default item tall. Three children of 24 pixels plus 10 of padding
  * give 82.
  */
 public void measureSubMenu(int x,int y){
  int h=0;
  if(subMenu.children!=null){
   MenuItem item=new MenuItem(new Command("临时命令",Command.SCREEN,1),this);
   h=item.getLayoutHeight(width)*subMenu.children.size();
  }
  menuHeight=h+menuPaddingTop+menuPaddingBottom;
 }
 public void paintMenu(int x,int y,Graphics g){
  if(subMenu.children==null){
   return;
  }
  measureSubMenu(x,y);
  menuX=x;menuY=y;
  // border and background
  g.setColor(0x85CCE0);
  g.drawRect(x,y,defaultWidth,menuHeight);
  g.setColor(0xDAEEF9);
  g.fillRect(x+1,y+1,defaultWidth-1,menuHeight-1);

  int itemY=y+menuPaddingTop;
  int itemX=x;
  for(int i=0;i<subMenu.children.size();i++){
   MenuItem item=(MenuItem)subMenu.children.get(i);
   // itemHeight ends up holding the last child's height, which indexAt uses for every row.
   item.layout(width);
   item.width=defaultWidth-1;
   itemHeight=item.height;
   // pressedIndex wins, and the focused child is highlighted only when no child is under the
   // pointer.
   if(i==pressedIndex||pressedIndex<0&&i==subMenu.focusIndex){
    item.highlighted=true;
   }else{
    item.highlighted=false;
   }
   item.paintContent(itemX,itemY,defaultWidth,g);
   itemY+=item.height;
  }
 }

 /**
  * Whatever toggled becomes, selection and highlight are cleared and the overlay emptied.
  */
 public void toggle(){
  toggled=!toggled;
  selected=false;
  highlighted=false;
  container.getOverlay().clear();
 }

 /**
  * Counts commands rather than sub menu children, and it also overwrites menuHeight.
  */
 public int getHeight(){
  int h=0;
  if(commands!=null){
   MenuItem item=new MenuItem(new Command("临时命令",Command.SCREEN,1),this);
   h=item.getLayoutHeight(width)*commands.size();
  }
  menuHeight=h+menuPaddingTop+menuPaddingBottom;
  return menuHeight;
 }

 /**
  * getX gives the right edge of the item as last painted, and getY gives 5 pixels above its top.
  */
 public int getX(){
  return posX+width;
 }

 public int getY(){
  return posY-5;
 }

 public int getLastY(){
  return lastY;
 }
}
