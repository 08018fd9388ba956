/*
 * A touch-and-key list item that draws an icon with a grey, clipped text to its right, and chooses
 * between two actions through editMode. In mode 0 the item sends defaultCommand to its item
 * listener. In mode 1 it opens a full-screen TextBox whose OK command copies the typed string into
 * text. Touches at x below 60 select mode 0 and touches further right select mode 1, while key
 * codes 4 and 5 switch modes directly. commandAction then puts the owning screen's canvas back on
 * the Display.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

public class ActionInputItem extends Component implements CommandListener{
	private Image iconImage;// 图标
	private Image overlayImage;// 叠加图片
    /**
     * Decides what key code 6 does in fireAction: 1 opens the text editor and 0 forwards
     * defaultCommand. It starts at 1, and onFocus sets it back to 1.
     */
    private int editMode = 1;  
	private String text;// 文本
	private TextBox textBox;
	private int textWidth;// 文本宽
	private int textX;// 文本在item中的x坐标
	private Display display;
	/**
	 * Read only through isEnabled, which onClick uses to decide whether the editor opens with the
	 * current text. fireAction checks the inherited enabled flag instead.
	 */
	private boolean enabled2=true;// 控件是否可操作
	 
	 
    public ActionInputItem(Display display){
    	// If either image load throws, the padding values and display set later in this block are
    	// skipped, and display stays null.
    	try {
			iconImage = javax.microedition.lcdui.Image.createImage("/33.png");
			overlayImage = javax.microedition.lcdui.Image.createImage("/12.png");
			paddingLeft = 10;
			paddingTop = 3;
			paddingBottom = 1;
			this.display=display;
		} catch (Exception e) {
			e.printStackTrace();
		}
	    gap = 10;		
	}
	  
	protected boolean paintContent(int x, int y, int width, Graphics g) {
		 if (!laidOut)
	            layout(width);
		 
		g.setColor(color);// 文体颜色
		if (pressed) {// 按下状态
			// Layout makes the height the icon height plus 3 plus 1, so the icon is drawn 2 pixels
			// below y.
			g.drawImage(iconImage, x, y + (this.height - iconImage.getHeight()) / 2, g.LEFT | g.TOP);// 画左图标
			// The overlay is drawn at the same point and is centred using the icon's height, so it
			// appears only while pressed.
			g.drawImage(overlayImage, x, y + (this.height - iconImage.getHeight()) / 2, g.LEFT | g.TOP);// 画叠加图片
			if (text != null) {
				int cx = g.getClipX();
				int cy = g.getClipY();
				int cw = g.getClipWidth();
				int ch = g.getClipHeight();
				// setClip replaces the clip with the text column, so long text is cut at
				// textWidth. The saved clip is restored afterwards so that later drawing is not
				// confined to this column.
				g.setClip(textX, cy, textWidth, ch);	
				g.setColor(0xbfbfbf);
			    g.drawString(text, textX , y + (this.height - font.getHeight()) / 2, g.LEFT | g.TOP);
				g.setClip(cx, cy, cw, ch);	
			}
		} else {
			g.drawImage(iconImage, x, y + (this.height - iconImage.getHeight())/2, g.LEFT | g.TOP);// 画左图标
			if (text != null) {
				int cx = g.getClipX();
				int cy = g.getClipY();
				int cw = g.getClipWidth();
				int ch = g.getClipHeight();
                g.setClip(textX, cy, textWidth, ch);	
				g.setColor(0xbfbfbf);
			    g.drawString(text, textX , y + (this.height - font.getHeight()) / 2, g.LEFT | g.TOP);
				g.setClip(cx, cy, cw, ch);
			}	
		}	
		return false;
	}

	protected void layout(int width) {
		 if (iconImage != null) {
	            this.width = width;
	           if (overlayImage != null) {
	        	   // The text starts after the overlay plus gap and uses the rest of the icon's
	        	   // width. For example, an icon 200 wide, an overlay 50 wide and a gap of 10 give
	        	   // textX 60 and textWidth 140.
	        	   textWidth=iconImage.getWidth()-overlayImage.getWidth()-gap;
	        	   textX=overlayImage.getWidth()+gap;
	        	   
	           } else {
	        	   textWidth=108;
	        	   textX=60+gap;
	           }
	          
	            height = iconImage.getHeight() + paddingTop + paddingBottom;	            
	        }
	        // laidOut becomes true even when iconImage is null, in which case width and height
	        // keep their earlier values.
	        laidOut = true;
		
	}

	//动作
	protected boolean fireAction(int keyCode) {
		// Key code 6 is always reported as handled. When the item is disabled, or mode 0 has no
		// listener, it only triggers a refresh.
		if(keyCode==6)	{
			if (enabled) {
				switch (editMode) {
				case 1:
					// A new empty TextBox (up to 50 characters, constraints 0) is built on each
					// press. Unlike onClick, it is not preloaded with text.
					textBox = new TextBox(null, "", 50, 0);
					textBox.addCommand(new Command("确定", Command.OK, 1));
					textBox.addCommand(new Command("取消", Command.CANCEL, 2));
					textBox.setCommandListener(this);
					if(display!=null){
						display.setCurrent(textBox);
					}		
					return true;

				case 0:

					if (listener != null) {
						listener.onItemCommand(defaultCommand, this);
						return true;
					}
					break;

				default:
					break;
				}
			}
			refresh();
			return true;		
		}else if(keyCode==4){
			if (enabled) {
				editMode = 0;
				refresh();
				return true;
			}
			return false;
			
		}else if(keyCode==5){
			if (enabled) {
				editMode = 1;
				refresh();
				return true;
			}
			return false;			
		}
			
		return false;			
	}
	
//	 点击view事件处理
	protected boolean onPress(int x, int y) {
	// Only touches with x below 60 set pressed, which makes paintContent add the overlay image.
	if(x<60){
		pressed = true;
		return true;
	}
		return false;	
	}
	protected boolean onClick(int x, int y) {
	 // pressed is cleared first so the overlay disappears on the next paint whichever branch runs.
	 pressed = false;
	 if(x<60){
		 editMode = 0;
		 if (listener != null) {
            listener.onItemCommand(defaultCommand, this);
             return true;
				}
		 // The left-zone click counts as handled even when there is no listener.
		 return true;
			}
	  // Touches at x 60 or more switch to mode 1 and open the editor, preloaded with text only
	  // when isEnabled is true.
	  editMode = 1;
	textBox = new TextBox(null, "", 50, 0);
	if(isEnabled()){
		textBox.setString(text);
	}
	textBox.addCommand(new Command("确定", Command.OK, 1));
	textBox.addCommand(new Command("取消", Command.CANCEL, 2));
	textBox.setCommandListener(this);
	if(display!=null){
		display.setCurrent(textBox);	
	}
		return true;
	}
	public void setText(String text){
		this.text=text;
		
	}
	public String getText(){
		return this.text;
		
	}
	  public void commandAction(Command c, Displayable s) {
		  // Only OK copies the edited string into text. Both OK and CANCEL then return to the
		  // container's canvas, or print a message when the container or display is null.
		  if(c.getCommandType() == Command.OK) {			
				this.text = textBox.getString();	
			BaseScreen screen = getContainer();
			if (screen != null && display != null) {
				display.setCurrent(screen.canvas);
			} else {
				System.out.println("screen is null");
			}
		}else if(c.getCommandType() == Command.CANCEL) {		
			BaseScreen screen = getContainer();
			if (screen != null && display != null) {
				display.setCurrent(screen.canvas);
			} else {
				System.out.println("screen is null");
			}
		}}
	  
	  protected void resetState() {
	        super.resetState();
	        //保持编辑模式不变
	    }
	  protected void onFocus() {
	        super.onFocus();
	        // Each time the item gains focus it goes back to edit mode, whatever mode was chosen
	        // before.
	        editMode = 1;
	    }
	  public boolean isEnabled() {
	        return enabled2;
	    }

}
