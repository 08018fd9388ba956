/*
 * Drop-down selector. When collapsed it paints a box showing the selected string; when handed to
 * the container's overlay, paintMenu draws it as a list of rows. Layout fixes the sizes and the
 * right-aligned box position. paintMenu records where the list was last drawn in boxX and boxY,
 * and pointer hits are tested against that position. Keys 6, 2 and 3 toggle the list and move a
 * wrapping cursor; a pointer click on a row selects it at once. The arrow image is static, so
 * every instance shares the last one loaded.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ChoiceGroup extends Component implements PopupMenu {
    /**
     * True only while the list was opened with key 6. The pointer path opens the overlay without
     * setting it, so paintMenu then highlights selectedIndex rather than cursorIndex.
     */
    private boolean expanded;
    private Vector items;
    private int selectedIndex;
    /**
     * Row highlighted during key navigation; it becomes the selection only when key 6 closes the
     * list.
     */
    private int cursorIndex;
    private String title;
    private int imageX;
    private int boxWidth;
    /**
     * Top-left corner of the list as last painted by paintMenu. indexAt tests against these
     * values, so they only mean something after the list has been drawn once.
     */
    private int boxX;
    private int boxY;
    private int boxHeight;
    /**
     * Shared by all instances and reassigned by each constructor.
     */
    private static Image arrowImage;
    private int rowHeight;

    /**
     * A null array gives an empty list. If the image fails to load, the error is printed and the
     * static field keeps its earlier value (null before any success), which switches layout and
     * painting to their rectangle fallbacks.
     */
    public ChoiceGroup(String[] entries) {
        expanded = false;
        rowHeight = 35;

        this.items = new Vector();
        if (entries != null) {
            for (int i = 0; i < entries.length; ++i) {
                this.items.addElement(entries[i]);
            }
        }

        this.gap = 2;
        this.paddingTop = 10;
        this.paddingBottom = 10;
        this.paddingRight = 10;
        try {
            arrowImage = Image.createImage("/comblist.png");
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    protected void layout(int width) {
        this.width = width;
        // 根据箭头图片的高度来改变高度
        if (arrowImage != null) {
            this.innerHeight = arrowImage.getHeight();
        } else {
            this.innerHeight = this.font.getHeight();
        }

        this.innerWidth = width - this.paddingLeft - this.paddingRight;
        this.height = this.paddingTop + this.innerHeight + this.paddingBottom;

        if (arrowImage != null) {
            this.boxWidth = arrowImage.getWidth();
        } else
            this.boxWidth = (width - this.paddingLeft - this.paddingRight) / 2;
        // The box is right-aligned. With width 240, paddingRight 10 and boxWidth 80, imageX is
        // 150.
        this.imageX = (width - paddingRight - boxWidth);
        this.boxX = this.imageX;
        // List height is gap plus one rowHeight per item, so 3 items give 2 + 3 * 35 = 107.
        int totalHeight = this.gap;
        for (int i = 0; i < this.items.size(); i++) {
            totalHeight += this.rowHeight;
        }

        this.boxHeight = totalHeight;
        // Re-laying out discards any cursor movement that was not confirmed.
        this.cursorIndex = this.selectedIndex;
        this.laidOut = true;
    }

    protected boolean paintContent(int x, int y, int availableWidth, Graphics g) {
        // Layout runs on the first paint and again after setTitle clears laidOut.
        if (!this.laidOut) {
            this.layout(availableWidth);
        }
        g.setColor(this.color);
        if (!this.expanded) {
            if (this.title != null) {
                g.drawString(this.title, x + this.paddingLeft,
                        y + (this.height - this.font.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
            }
            if (arrowImage != null) {
                g.drawImage(arrowImage, this.imageX, y + this.paddingTop, Graphics.LEFT | Graphics.TOP);
                // getX and getY report these recorded coordinates.
                this.posX = this.imageX;
                this.posY = y;
            } else {
                g.drawRect(this.imageX, y + this.paddingTop, this.boxWidth, this.innerHeight);
            
                this.posX = this.imageX;
                this.posY = y + this.paddingTop + this.font.getHeight();
            }
            String selected = this.getSelectedItem();
            // With the image, the text is centred in the image width less 34 pixels; without it,
            // in the whole rectangle width.
            if(arrowImage != null){
                g.drawString(selected,
                        this.imageX
                            + (arrowImage.getWidth() - 34 - this.font.stringWidth(selected)) / 2,
                        y + this.paddingTop + (arrowImage.getHeight() - this.font.getHeight())
                            / 2, Graphics.LEFT | Graphics.TOP);
            } else {
                g.drawString(selected,
                        this.imageX
                                + (this.boxWidth - this.font.stringWidth(selected)) / 2,
                        y + this.paddingTop + (this.innerHeight - this.font.getHeight())
                                / 2, Graphics.LEFT | Graphics.TOP);
            }
        } else {
            // While expanded nothing is drawn here; the list itself is drawn by paintMenu.
            this.posX = this.imageX; // the list opens below the box, as after a collapsed paint
        }

        return false;
    }

    protected boolean fireAction(int keyCode) {
        if (keyCode == 6) {
            // The listener fires only when the list closes with a moved cursor, so opening and
            // closing without moving reports nothing.
            if (this.active && this.expanded && this.cursorIndex != this.selectedIndex) {
                this.selectedIndex = this.cursorIndex;
                if (this.resultListener != null)
                    this.resultListener.onResult(this);

            }
            // Every key 6 press flips the state, and the overlay is given or cleared to match, so
            // both paths share one overlay.
            this.expanded = !this.expanded;
            // keys open and close the same list the pointer opens (openList / onPointerClicked)
            if (this.expanded)
                this.container.getOverlay().setItem(this);
            else
                this.container.getOverlay().clear();
            this.refresh();
            return true;
        } else if (keyCode == 2) {
            if (this.expanded) {
                --this.cursorIndex;
                if (this.cursorIndex < 0) {
                    this.cursorIndex = this.items.size() - 1;
                    this.refresh();
                    return true;
                }
                this.refresh();
                return true;
            }
        } else if (keyCode == 3) {
            if (this.expanded) {
                ++this.cursorIndex;
                if (this.cursorIndex == this.items.size()) {
                    this.cursorIndex = 0;
                    this.refresh();
                    return true;
                }
                this.refresh();
                return true;
            }
        }
        return false;
    }

    public int getSelectedIndex() {
        return this.selectedIndex;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    /**
     * selectedIndex must lie inside the items; setSelectedIndex neither checks it nor repaints.
     */
    public String getSelectedItem() {
        return (String) this.items.elementAt(this.selectedIndex);
    }

    public void setTitle(String s) {
        this.title = s;
        // Clearing laidOut makes the next paint recompute the sizes.
        this.laidOut = false;
        this.refresh();
    }

    protected void resetState() {
        super.resetState();
        this.expanded = false;
        this.refresh();
    }

    protected boolean onClick(int localX, int localY) {
        this.openList();
        return true;
    }

    /**
     * Pointer path: gives the list to the overlay without setting expanded, then refreshes the
     * parent.
     */
    private void openList() {
        this.container.getOverlay().setItem(this);
        this.parent.refresh();
    }

    public int getX() {
        return this.posX;
    }

    public int getY() {
        return this.posY;
    }

    public int getHeight() {
        return 0;
    }

    public int getLastY() {
        return 0;
    }

    /**
     * Any click closes the overlay, whether or not it hits a row. A row hit always notifies, even
     * when that row was already selected.
     */
    public void onPointerClicked(PointerEvent event) {
        int item = this.indexAt(event.getX(), event.getY());

        if (item != -1) {
            this.selectedIndex = item;
            if (this.resultListener != null) {
                this.resultListener.onResult(this);
            }
        }

        this.container.getOverlay().clear();
    }

    public void onPointerPressed(PointerEvent event) {

    }

    public void onPointerReleased(PointerEvent event) {

    }

    public void onPointerMoved(PointerEvent event) {

    }

    /**
     * Row i spans boxY + i * rowHeight up to the next row's top. Example: boxY 100 and aY 150 fail
     * the 135 threshold but pass 170, giving row 1. Points in the trailing gap below all rows give
     * -1.
     */
    private int indexAt(int aX, int aY) {

        if (aX >= this.boxX && aX <= this.boxX + this.boxWidth && aY >= this.boxY
                && aY <= this.boxY + this.boxHeight) {
            int y = this.boxY + this.rowHeight;
            for (int i = 0; i < this.items.size(); ++i) {
                if (aY < y) {
                    return i;
                } else {
                    y += this.rowHeight;
                }
            }
            return -1;
        }
        return -1;
    }

    public void paintMenu(int freeX, int freeY, Graphics g) {
        this.boxX = freeX;
        this.boxY = freeY;

        // The list starts just below the collapsed box: freeY plus paddingTop plus the arrow
        // height, or the font height without the image.
        int listTop = 0;
        if (arrowImage != null)
            listTop = freeY + (this.paddingTop + arrowImage.getHeight());
        else
            listTop = freeY + (this.paddingTop + this.font.getHeight());

        this.boxY = listTop;

        // If the list would pass 2 pixels above the content bottom, it is moved so it ends exactly
        // there. With a limit of 300, boxHeight 107 and listTop 250, boxY becomes 193. It is then
        // clamped so it never starts above contentTop.
        if (this.boxY + this.boxHeight > this.container.contentTop
                + this.container.contentHeight - 2) {
            this.boxY -= listTop + this.boxHeight
                    - (this.container.contentTop + this.container.contentHeight - 2);
            if (this.boxY < this.container.contentTop) {
                this.boxY = this.container.contentTop;
            }

        }
        g.setColor(0xdddbda);
        g.fillRect(this.boxX, this.boxY, this.boxWidth, this.boxHeight);

        // 画文字
        g.setColor(0x000000);
        int y = this.boxY + this.gap;
        for (int i = 0; i < this.items.size(); ++i) {
            // The cursor row is highlighted while expanded, otherwise the committed selection.
            if (i == (this.expanded ? this.cursorIndex : this.selectedIndex)) {
                g.setColor(0xf3be69);
                g.fillRect(freeX, y, this.boxWidth, this.rowHeight);
                g.setColor(0xdbf9fa);
            } else {
                g.setColor(0x939291);
            }
            g.drawString((String) this.items.elementAt(i), this.imageX + 2,
                    y + (this.rowHeight - this.font.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
            y += this.rowHeight;
        }
    }
}
