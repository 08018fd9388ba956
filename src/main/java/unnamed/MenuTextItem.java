/*
 * A list component that shows word-wrapped text under an optional title, with an arrow image when
 * selectable, and opens a popup menu of its commands on long press. layout wraps the text to the
 * given width and caches the lines and height. Each setter clears laidOut so the next paint lays
 * the item out again. As a PopupMenu, paintMenu draws the commands and records the menu box and
 * row height. indexAt uses those to map pointer moves and clicks to commands. A short click sends
 * defaultCommand, and a menu click sends the chosen command and clears the overlay.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class MenuTextItem extends Component implements PopupMenu {
    private String title;
    protected String text;
    protected String[] lines;
    protected int textColor;
    protected int titleHeight;
    protected int textWidth;
    /**
     * Index of the first line painted; nothing in this class changes it from 0.
     */
    private int firstLine; // first line to draw
    /**
     * In paintContent, any value other than 0 or 1 draws no text lines.
     */
    public int alignment = 0; // 0: left 1: center
    /**
     * menuX, menuY and menuHeight are written by paintMenu and measureMenu and read by indexAt for
     * hit testing.
     */
    private int menuX;
    private int menuY;
    private int menuHeight;
    private int menuPaddingTop = 5;
    private int menuPaddingBottom = 5;
    private boolean expanded = false;
    private boolean mirrored;
    /**
     * Height of the last row painted by paintMenu. indexAt assumes every row has this height.
     */
    private int itemHeight;
    /**
     * lastX and lastY hold the point of the long press that opened the menu.
     */
    private int lastX;
    private int lastY;
    /**
     * Pixels added between lines. layout counts it once per gap, not after the last line.
     */
    private int lineSpacing = 3;

    public MenuTextItem(String text) {
        this.text = text;
        color = 0;
        paddingTop = 10;
        paddingBottom = 10;
        paddingLeft = 5;
        paddingRight = 12;
        gap = 5;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        laidOut = false;
    }

    public void setFont(Font font) {
        this.font = font;
        laidOut = false;
    }

    public void paint(int x, int y, int w, Graphics g) {
        paintContent(x, y, w, g);
    }

    /**
     * Paint the content
     */
    public boolean paintContent(int x, int y, int w, Graphics g) {
        // Stored so getX and getY can place the popup relative to this item.
        posX = x;
        posY = y;
        // Layout reruns only when laidOut is false, so painting at a new width reuses the old
        // wrapping until a setter clears the flag.
        if (!laidOut) {
            layout(w);
        }
        Font oldFont = g.getFont();
        // Since height equals titleHeight plus the top and bottom padding, this works out to y
        // plus half the total padding, for example y + 10 with the default 10 and 10.
        int y2 = y + (height - titleHeight) / 2;

        g.setColor(color);
        if (title != null) {
            g.drawString(title, paddingLeft, y2, Graphics.LEFT | Graphics.TOP);
            y2 += font.getHeight() + gap;
        }

        g.setFont(font);
        g.setColor(textColor);
        if (text != null) {

            int oldColor = g.getColor();
            int lineHeight = font.getHeight() + lineSpacing;

            if (highlighted) {
                g.setColor(focusBgColor);
                g.fillRect(x, y+1, w, height-1);
            }
            if (hasBackground) {
                g.setColor(bgColor);
                g.fillRoundRect(x + 2, y + 2, width - 4, height - 2, 10, 10);
            }
            
            // The arrow sits arrowOffset pixels in from the right edge and is centred vertically.
            // layout narrows the wrap width by the same offset so text does not run under it.
            if (isSelectable())
            { int checkTop = y + (height - arrowImage.getHeight()) / 2;
            int checkLeft = x + w-arrowOffset; 
            if (highlighted)
                g.drawImage(selectedArrowImage, checkLeft, checkTop,
                    Graphics.TOP | Graphics.LEFT);
            else
                g.drawImage(arrowImage, checkLeft, checkTop,
                        Graphics.TOP | Graphics.LEFT);
            }

            for (int i = firstLine; i < lines.length; i++) {
                String line = lines[i];
                int x2 = x;
                int anchor = Graphics.TOP | Graphics.LEFT;
                if (mirrored) {
                    if (alignment == 0) {

                        g.setColor(color);
                        g.drawString(line, x2 + paddingLeft, y2, anchor);
                    } else if (alignment == 1) {

                        g.setColor(color);
                        // Centres each line within the laid-out width. For example, width 240 and
                        // a 100-pixel line give x + 70.
                        g.drawString(line, x2 + (width - font.stringWidth(line)) / 2, y2,
                                anchor);
                    }
                } else {
                    if (alignment == 0) {

                        g.setColor(color);
                        g.drawString(line, x2 + paddingLeft, y2, anchor);
                    } else if (alignment == 1) {

                        g.setColor(color);
                        g.drawString(line, x2 + (width - font.stringWidth(line)) / 2, y2,
                                anchor);
                    }
                }
                y2 += lineHeight;
            }
            g.setColor(oldColor);
        }
       
        g.setFont(oldFont);
        return false;
    }

    // layout properties of the text item
    protected void layout(int w) {
        // With no text, only titleHeight is reset; laidOut stays false, so every paint calls
        // layout again.
        if (text == null) {
            titleHeight = 0;
            return;
        }
        textWidth = w - paddingLeft - paddingRight;
        String[] lines = null;
        if (isSelectable())
            lines = wrapText(text, font, (w - paddingLeft - paddingRight-arrowOffset));
        else
            lines = wrapText(text, font, (w - paddingLeft - paddingRight));

        int lh = font.getHeight();
        titleHeight = 0;
        if (title != null) {
            titleHeight = lh + gap;
        }
        // titleHeight ends up as the whole content height. For example, a 16-pixel font, 3 lines
        // and spacing 3 give 3*19-3 = 54, and a title adds 16+5, giving 75; height is then 75+20 =
        // 95.
        titleHeight += lines.length * (lh + lineSpacing) - lineSpacing;
        int totalPadding = paddingTop + paddingBottom;
        height = titleHeight + totalPadding;
        width = w;
        this.lines = lines;
        laidOut = true;
    }

    //返回每行文字 
    public static String[] wrapText(String in, Font plainFont, int w) {
        // A non-positive width, or text that fits and has no newline, comes back as one untrimmed
        // line. Without newlines the trimmed text goes to wrapInto. With newlines each segment is
        // kept if it fits and wrapped otherwise.
        if (w <= 0) {
            return new String[] { in };
        }
        boolean hasLF = (in.indexOf('\n') != -1);
        int width = plainFont.stringWidth(in);
        if (width > w || hasLF) {
            CommandList v = new CommandList();

            if (!hasLF) {
                wrapInto(in.trim(), plainFont, width, w, v, true);
            } else {
                char[] text = in.toCharArray();
                int start = 0;
                char c = ' ';
                for (int i = 0; i < text.length; i++) {
                    c = text[i];
                    if (c == '\n' || i == text.length - 1) {
                        String s = null;
                        if (i == text.length - 1)
                            s = new String(text, start, i + 1 - start);
                        else
                            s = new String(text, start, i - start);
                        int curWidth = plainFont.stringWidth(s);
                        if (curWidth <= w) {
                            v.add(s);
                        } else {
                            wrapInto(s, plainFont, curWidth, w, v, true);
                        }
                        start = i + 1;
                    }
                }
                // A trailing newline yields an extra empty last line.
                if (c == '\n') {
                    v.add(""); 
                }
            }
            return (String[]) v.toArray(new String[v
                    .size()]);
        } else {
            return new String[] { in };
        }
    }

    /**
     * Greedy wrapping: it measures text[start..i) and, once that is wider than w, breaks at the
     * last space or tab seen, dropping it. With no space, it breaks at a character boundary.
     * Example: w=30 with 10-pixel chars turns "ab cd" into "ab" and "cd". wrapText always passes
     * wrapAfter as true.
     */
    public static void wrapInto(String in, Font plainFont, int width, int w,
            CommandList v, boolean wrapAfter) {
        char[] text = in.toCharArray();
        int lastSP = -1;
        int start = 0;
        int spWidth = 0;
        int cur = 0;
        boolean placed = false;
        int oldPos = 0;
        for (int i = 0; i < text.length; i++) {
            char c = text[i];
            cur += plainFont.charWidth(c);
            if (plainFont.charsWidth(text, start, (i - start)) > w && i > 0) { 
                if (wrapAfter) {
                    if (lastSP == -1) {
                        if (i - start > 1 && plainFont.stringWidth(new String(text, start,
                                i - start)) > w) { 
                            // Backs up one character so the overflowing one starts the next line;
                            // the loop's increment then measures from the new start.
                            i--;
                        }
                        v.add(new String(text, start, i - start));
                        start = i;
                        cur = 0;
                    } else {
                        cur -= spWidth;
                        v.add(new String(text, start, lastSP - start)); 
                        start = lastSP + 1;
                        lastSP = -1;
                    }
                } else {
                    // Walks back to a space or parenthesis and starts the next line with it. If it
                    // reaches index 1 without one, it breaks at the overflow position saved in
                    // oldPos.
                    if (lastSP == -1) {
                        placed = false;
                        i--;
                        oldPos = i;
                        // step back to the last space or bracket, else break at the old position
                        while (!placed) {
                            if (i > 1) {
                                if (text[i] == ' '
                                        || text[i] == '('
                                        || text[i] == ')') {
                                    placed = true;
                                    v.add(new String(text, start, i
                                            - start));
                                    start = i;
                                    cur = 0;
                                } else {
                                    i--;
                                }
                            } else {
                                placed = true;
                                v.add(new String(text, start, oldPos
                                        - start));
                                start = oldPos;
                                cur = 0;
                                i = oldPos;
                            }
                        }
                    } else {
                        cur -= spWidth;
                        v.add(new String(text, start, lastSP - start)); // ta fore whitespace, inte efter (điför minus 1)
                        start = lastSP + 1;
                        lastSP = -1;
                    }
                }
            } else {
                // Inselfall whtespace 
                if (c == ' ' || c == '\t') {
                    lastSP = i;
                    spWidth = cur;
                }
            }
        }
        // Whatever remains after the last break is added, even when it is empty.
        v.add(new String(text, start, text.length - start));
    }

    /**
     * Returns true only when a listener exists to receive defaultCommand.
     */
    protected boolean onClick(int px, int py) {
        highlighted = false;
        System.out.println("highlight=" + highlighted);
        if (listener != null) {
            listener.onItemCommand(defaultCommand, this);
            return true;
        }
       
        return false;

    }

    /**
     * Without commands the long press is not consumed and no menu opens.
     */
    protected boolean onLongPress(int px, int py) {
        if (commands != null && commands.size() > 0) {
            highlighted = false;
            lastX = px;
            lastY = py;
            openMenu();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Every click clears the overlay and closes the menu, including a click outside the rows,
     * which dispatches nothing.
     */
    public void onPointerClicked(PointerEvent e) {
        int x = e.getX();
        int y = e.getY();
        pressedIndex = -1;
        pressed = false;

        int index = indexAt(x, y);
        if (index != -1) {
            System.out.println(index);
            if (listener != null) {
                listener.onItemCommand((Command) commands
                        .get(index), this);
            }
        }
        
        toggleExpanded();
       
        container.getOverlay().clear();
    }

    public void onPointerPressed(PointerEvent e) {
        pressedIndex = -1;
        pressed = false;
    }

    public void onPointerReleased(PointerEvent e) {
        pressedIndex = -1;
        pressed = false;
    }

    /**
     * The row under the pointer is the one paintMenu highlights on the next repaint.
     */
    public void onPointerMoved(PointerEvent e) {
        int x = e.getX();
        int y = e.getY();
        pressedIndex = indexAt(x, y);
        
        if (pressedIndex != -1) {
            pressed = true;
        }
    }

    /**
     * Rows are counted from menuY + menuPaddingTop in steps of itemHeight. Example: menuY 100 and
     * itemHeight 30 map y=120 to row 0 and y=150 to row 1; a y in the bottom padding matches no
     * row and gives -1.
     */
    private int indexAt(int x, int y) {
        if (x >= menuX && x <= menuX + MenuItem.defaultWidth && y >= menuY
                && y <= menuY + menuHeight) {

            int ty = menuY + menuPaddingTop + itemHeight;
            for (int i = 0; i < commands.size(); i++) {
                if (y < ty) {
                    return i;
                }
                ty += itemHeight;
            }
        }
        return -1;
    }

    /**
     * One throwaway MenuItem gives the row height at this item's width, which is multiplied by the
     * command count.
     */
    public void measureMenu(int x, int y) {
        int menuItemHeight = 0;
        if (commands != null) {
            MenuItem mi = new MenuItem(new Command("临时命令",
                    Command.SCREEN,1), this);
            menuItemHeight = mi
                    .getLayoutHeight(width)
                    * commands.size();
        }
        menuHeight = menuItemHeight + menuPaddingTop + menuPaddingBottom;
    }

    /**
     * Items are laid out at this item's width but painted at MenuItem.defaultWidth, with a
     * separator between rows but not after the last.
     */
    public void paintMenu(int x, int y, Graphics g) {
        if (commands == null) {
            return;
        }
        
        // Measuring first keeps menuHeight current for the border and for indexAt.
        measureMenu(x, y);
        menuX = x;
        menuY = y;
        

        // draw menu border
        g.setColor(0x85CCE0);
        g.drawRect(x, y, MenuItem.defaultWidth, menuHeight);
        g.setColor(0xDAEEF9);
        g.fillRect(x + 1, y + 1, MenuItem.defaultWidth - 1, menuHeight - 1);
        // draw menu items
        int ty = y + menuPaddingTop;
        for (int i = 0; i < commands.size(); i++) {
            Command cmd = (Command) commands.get(i);
            MenuItem item = new MenuItem(cmd, this);
            item.layout(width);
            itemHeight = item.height;
            if (i == pressedIndex) {
                item.highlighted = true;
            } else {
                item.highlighted = false;
            }
            item.paintContent(x, ty, MenuItem.defaultWidth, g);
            if (i < commands.size() - 1)
                item.paintSeparator(x, ty, MenuItem.defaultWidth, g);
            ty += item.height;
        }
    }

    /**
     * Registering with the overlay and refreshing the parent is what makes paintMenu run.
     */
    private void openMenu() {
        container.getOverlay().setItem(this);
        parent.refresh();
    }

    private void toggleExpanded() {
        expanded = !expanded;
    }

    /**
     * Same computation as measureMenu; it also updates menuHeight.
     */
    public int getHeight() {
        int menuItemHeight = 0;
        if (commands != null) {
            MenuItem mi = new MenuItem(new Command("临时命令",
                    Command.SCREEN,1), this);
            menuItemHeight = mi
                    .getLayoutHeight(width)
                    * commands.size();
        }
        menuHeight = menuItemHeight + menuPaddingTop + menuPaddingBottom;
        return menuHeight;
    }

    /**
     * Centres the popup over the item. For example, posX 0, width 240 and defaultWidth 160 give
     * 40.
     */
    public int getX() {
        return posX + (width - MenuItem.defaultWidth) / 2;
    }

    public int getY() {
        return posY;
    }

    public int getLastY() {
        return lastY;
    }

    /**
     * Sets the spacing between text lines
     */
    public void setLineSpacing(int spacing) {
        lineSpacing = spacing;
        laidOut = false;
    }

    public void setTitle(String title) {
        this.title = title;
        laidOut = false;
    }
}
