/*
 * Draws a horizontal row of equal-width image buttons, each with a centered label, plus an
 * optional icon and caption at the left edge. layout places the row against the right edge or
 * centers it, and caches its start in offsetX. paintContent, onPress and onClick all use that
 * value, so drawing and hit testing share the same positions. Key codes move selectedIndex, a
 * press sets hoverIndex so that button paints pressed, and a click or the action key reports
 * defaultCommand to the listener. The button and icon images are static and loaded once for all
 * instances.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ButtonBar extends Component {
   private int selectedIndex;
   /**
    * -1 means no button is held down; onPress sets it, and onRelease, onLongPress and onClick
    * reset it to -1.
    */
   private int hoverIndex = -1;
   private int alignment;
   private String[] labels;
   private String text;
   private int offsetX;
   private int spacing = 5;
   /**
    * Shared by every instance; the null checks in the constructor load them only for the first bar
    * created.
    */
   private static Image normalImage;
   private static Image pressedImage;
   private static Image iconImage;
   private boolean drawBackground;
   private boolean showIcon = false;

   public ButtonBar(String[] labels) {
      this(labels, false);
   }

   public ButtonBar(String[] labels, boolean showIcon) {
      this.labels = labels;
      this.showIcon = showIcon;
      this.paddingTop = 4;
      this.paddingBottom = 2;
      this.paddingLeft = 5;
      this.paddingRight = 5;
      // Any value other than 1 right-aligns the row in layout; 0 is the default.
      this.alignment = 0;

      try {
         if(normalImage == null) {
            normalImage = Image.createImage("/btn.png");
            pressedImage = Image.createImage("/btn2.png");
         }

         if(iconImage == null) {
            iconImage = Image.createImage("/newpublish.png");
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   public void setText(String text) {
      this.text = text;
   }

   protected void layout(int width) {
      this.width = width;
      if(normalImage != null) {
         this.height = normalImage.getHeight() + this.paddingTop + this.paddingBottom;
      } else {
         this.height = this.font.getHeight() + this.paddingTop + this.paddingBottom;
      }

      this.gap = 5;
      // Row width measured back from the right padding. With 3 labels, 40-pixel images and spacing
      // 5, n = 5 + 120 + 5 + 10 = 140, so a 240-wide bar gets offsetX 100 right-aligned or 50
      // centered.
      int n = this.paddingRight + (normalImage.getWidth() * this.labels.length + this.gap + this.spacing * (this.labels.length - 1));
      if(this.alignment == 1) {
         this.offsetX = (this.width - n) / 2;
      } else {
         this.offsetX = this.width - n;
      }

      // Marks layout as done so paintContent does not redo it on every paint.
      this.laidOut = true;
   }

   protected boolean paintContent(int x, int y, int w, Graphics g) {
      g.setColor(0);
      if(!this.laidOut) {
         this.layout(w);
      }

      if(this.drawBackground) {
         g.setColor(14408667);
         g.fillRect(x, y, w, this.height);
         g.setColor(12303034);
         g.drawLine(0, y, w, y);
         g.setColor(15198183);
         g.drawLine(0, y + 1, w, y + 1);
         g.setColor(15198183);
         g.drawLine(0, y + this.height - 1, w, y + this.height - 1);
         g.setColor(12303034);
         g.drawLine(0, y + this.height, w, y + this.height);
      }

      g.setColor(this.color);
      // The icon and caption start at the left padding, independent of the button row.
      int xx = this.paddingLeft;
      if(this.showIcon && iconImage != null) {
         g.drawImage(iconImage, x + xx, y + (this.height - iconImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
         xx += iconImage.getWidth() + 2;
      }

      if(this.text != null) {
         g.drawString(this.text, x + xx, y + (this.height - this.font.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
      }

      // Buttons start at offsetX plus gap, the same origin the hit tests in onPress and onClick
      // use.
      x = this.offsetX + this.gap;
      int w1 = normalImage.getWidth();

      for(int i = 0; i < this.labels.length; ++i) {
         // A held button wins; only when nothing is held does a focused bar mark its selected
         // button as pressed.
         if(i == this.hoverIndex || this.hoverIndex < 0 && this.focused && i == this.selectedIndex) {
            g.drawImage(pressedImage, x, y + (this.height - pressedImage.getHeight()) / 2 + 1, Graphics.TOP | Graphics.LEFT);
            // The label is centered in the image width and, like the image, shifted one pixel
            // down.
            g.drawString(this.labels[i], x + (w1 - this.font.stringWidth(this.labels[i])) / 2, y + (this.height - this.font.getHeight()) / 2 + 1, Graphics.TOP | Graphics.LEFT);
         } else {
            g.drawImage(normalImage, x, y + (this.height - normalImage.getHeight()) / 2 + 1, Graphics.TOP | Graphics.LEFT);
            g.drawString(this.labels[i], x + (w1 - this.font.stringWidth(this.labels[i])) / 2, y + (this.height - this.font.getHeight()) / 2 + 1, Graphics.TOP | Graphics.LEFT);
         }

         x += w1 + this.spacing;
      }

      return false;
   }

   public int getSelectedIndex() {
      return this.selectedIndex;
   }

   public void setSelectedIndex(int i) {
      this.selectedIndex = i;
   }

   public void setAlignment(int alignment) {
      this.alignment = alignment;
   }

   protected boolean fireAction(int keyCode) {
      // Code 6 is always consumed: with an enabled bar and a listener it reports the default
      // command, otherwise it only repaints.
      if(keyCode == 6) {
         if(this.enabled && this.listener != null) {
            this.listener.onItemCommand(this.defaultCommand, this);
            return true;
         }

         this.refresh();
         return true;
      } else if(keyCode == 4) {
         if(this.enabled) {
            // Codes 4 and 5 step the selection and clamp it to 0 and labels.length - 1; on a
            // disabled bar the key is left unhandled.
            --this.selectedIndex;
            if(this.selectedIndex < 0) {
               this.selectedIndex = 0;
            }

            this.refresh();
            return true;
         }

         return false;
      } else if(keyCode == 5) {
         if(this.enabled) {
            ++this.selectedIndex;
            if(this.selectedIndex == this.labels.length) {
               this.selectedIndex = this.labels.length - 1;
            }

            this.refresh();
            return true;
         }

         return false;
      } else {
         return false;
      }
   }

   protected boolean onPress(int x, int y) {
      int x0 = this.offsetX + this.gap;
      int w = normalImage.getWidth();

      for(int i = 0; i < this.labels.length; ++i) {
         // Edges are excluded, so an x exactly on a button's left or right edge misses it, as does
         // the spacing between buttons.
         if(x > x0 && x < x0 + w) {
            // Only marks the button as pressed for painting; the selection changes in onClick.
            this.hoverIndex = i;
            return true;
         }

         x0 += w + this.spacing;
      }

      return false;
   }

   protected boolean onRelease() {
      this.hoverIndex = -1;
      return false;
   }

   protected boolean onLongPress(int x, int y) {
      this.hoverIndex = -1;
      return true;
   }

   protected boolean onClick(int x, int y) {
      this.hoverIndex = -1;
      int x0 = this.offsetX + this.gap;
      int w = normalImage.getWidth();

      for(int i = 0; i < this.labels.length; ++i) {
         if(x > x0 && x < x0 + w) {
            // The hit button is selected before the listener is told, so getSelectedIndex returns
            // it inside the callback.
            this.selectedIndex = i;
            if(this.listener != null) {
               this.listener.onItemCommand(this.defaultCommand, this);
            }

            return true;
         }

         x0 += w + this.spacing;
      }

      return false;
   }

   public String getLabel(int selectedIndex) {
      return this.labels[selectedIndex];
   }

   public void setDrawBackground(boolean drawBackground) {
      this.drawBackground = drawBackground;
   }

   protected void paintSeparator(int left, int bottom, int width, Graphics g) {
      // When the bar paints its own background it also draws its own top and bottom lines, so the
      // inherited separator is skipped.
      if(!this.drawBackground) {
         super.paintSeparator(left, bottom, width, g);
      }

   }
}
