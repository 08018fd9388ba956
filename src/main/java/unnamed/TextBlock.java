/*
 * List row that draws an optional image beside text. The text comes from the texts array, one line
 * per entry unless wrapping is on, plus an optional single text; when selectable, an arrow sits at
 * the right edge. Layout runs lazily on the first paint and fixes the width, text width, wrapped
 * lines and height; setTexts, setText and setImage leave laidOut alone. A long press with commands
 * hands the block to the container overlay as a popup menu, which paintMenu draws and the pointer
 * methods hit-test. loadImageAsync starts an HttpRequestTask for url, and onConnection decodes the
 * response into the image and forces a relayout.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 文本块组件，继承自Content，用于显示带图片的文本列表
 * 实现PopupMenu接口以支持弹出命令菜单
 */
public class TextBlock extends Component implements PopupMenu, ActionHandler {

    /**
     * 单个文本内容
     */
    private String text;

    /**
     * 多行文本内容（数组形式）
     */
    private String[] textLines;

    /**
     * 多段文本内容
     */
    private String[] texts;

    /**
     * 普通状态文本颜色
     */
    private int textColor;

    /**
     * 文本高度（像素）
     */
    private int textHeight;

    /**
     * 自动换行后的文本行集合
     */
    private Vector wrappedLines = new Vector();

    /**
     * 是否启用文本自动换行
     */
    private boolean wrapLines = false;

    /**
     * 普通状态图片
     */
    private Image image;

    /**
     * 选中状态图片
     */
    private Image selectedImage;

    /**
     * 文本内容最大宽度
     */
    private int textWidth;

    /**
     * 图片加载地址
     */
    private String url;

    /**
     * 图片是否已开始加载
     */
    private boolean loaded = false;

    /**
     * 默认内边距
     */
    public static int DEFAULT_PADDING = 5;

    // ====================== 菜单相关属性 ======================

    /**
     * 菜单是否展开
     */
    private boolean expanded = false;

    /**
     * 菜单X坐标
     */
    private int menuX;

    /**
     * 菜单Y坐标
     */
    private int menuY;

    /**
     * 菜单高度
     */
    private int menuHeight;

    /**
     * 菜单项与上边框间距
     */
    private int menuPaddingTop = 5;

    /**
     * 菜单项与下边框间距
     */
    private int menuPaddingBottom = 5;

    /**
     * 菜单项高度
     */
    private int itemHeight;


    /**
     * Pointer position of the last long press that opened the menu; only lastY is exposed, through
     * getLastY.
     */
    private int lastX;
    private int lastY;

    /**
     * 构造方法（带选中状态图片）
     *
     * @param texts         文本内容
     * @param image         普通状态图片
     * @param selectedImage 选中状态图片
     */
    public TextBlock(String[] texts, Image image, Image selectedImage) {
        super();
        this.texts = texts;
        this.image = image;
        this.selectedImage = selectedImage;
        this.imageGap = DEFAULT_PADDING;
        // Vertical padding starts at 10. layout lowers both to 3 when the image is taller than one
        // font line plus this padding.
        this.paddingTop = this.paddingBottom = 10;
        this.paddingLeft = 3;
        this.imageGap = this.gap = 5;
    }

    /**
     * 绘制文本内容
     *
     * @param x        左侧坐标
     * @param y        顶部坐标
     * @param width    区域宽度
     * @param graphics 图形上下文
     */
    protected boolean paintContent(int x, int y, int width, Graphics graphics) {
        // 延迟布局（首次绘制时）
        if (!laidOut) {
            // Layout uses the width passed to the first paint. Later paints at another width keep
            // the old layout until laidOut is cleared, for example by onConnection.
            layout(width);
        }

        // 记录绘制起始点
        this.drawX = x;
        // Remembered so getX and getY can place the popup menu relative to where this block was
        // last drawn.
        this.drawY = y;

        // 焦点背景
        if (focused) {
            graphics.setColor(focusBgColor);
            // The fill starts one pixel down and is one pixel shorter, leaving the row at y
            // unpainted.
            graphics.fillRect(x, y + 1, width, height - 1);
        }
        int left = x + this.paddingLeft;
        int top = y + this.paddingTop;

        // 特殊状态：仅居中绘制图片
        if (state == 1) {
            // State 1 draws only the image and skips text and arrow, so image must not be null
            // here. The image is centred by (width - imageWidth) / 2, so width 240 and a 40-pixel
            // image give x 100.
            graphics.drawImage(image, (width - image.getWidth()) / 2, top, Graphics.TOP | Graphics.LEFT);
            return false;
        }

        // 绘制图片区域
        if (active && selectedImage != null) {
            // 绘制选中状态图片
            graphics.drawImage(selectedImage, left, top, Graphics.TOP | Graphics.LEFT);
        } else if (image != null) {
            // 绘制普通状态图片
            graphics.drawImage(image, left, top, Graphics.TOP | Graphics.LEFT);
        }

        // 绘制文本内容
        int textX = 0, textY = 0;
        // With an image, text starts after left padding, image width and imageGap: x 0, padding 3,
        // a 32-pixel image and gap 5 put the text at 40.
        if (image != null) {
            // 有图片时，文本在图片右侧
            textX = x + this.paddingLeft + image.getWidth() + this.imageGap;
            // A taller image centres the text block vertically in the row; otherwise text starts
            // at the top padding, level with the image top.
            if (image.getHeight() > textHeight) {
                textY = y + (height - textHeight) / 2;
            } else {
                textY = y + this.paddingTop;
            }
        } else {
            // 无图片时，文本垂直居中
            textX = x + this.paddingLeft;
            // Without an image the text is centred: height 40 and textHeight 20 put it at y + 10.
            textY = y + (height - textHeight) / 2;
        }

        // Lines from setText are drawn first in color, followed by gap pixels, then the lines
        // built from texts in textColor. Each line advances by the font height.
        if (this.textLines != null) {
            graphics.setColor(this.color);
            for (int i = 0; i < this.textLines.length; i++) {
                graphics.drawString(this.textLines[i], textX, textY, Graphics.TOP | Graphics.LEFT);
                textY += font.getHeight();
            }
            textY += gap;
        }
        if (this.wrappedLines != null) {
            graphics.setColor(textColor);
            for (int i = 0; i < this.wrappedLines.size(); i++) {
                graphics.drawString((String) this.wrappedLines.elementAt(i), textX, textY, Graphics.TOP | Graphics.LEFT);
                textY += font.getHeight();
            }
        }
        if (isSelectable()) {
            // The arrow is centred vertically and placed arrowOffset pixels from the right of the
            // given width, in the strip that layout reserved by shrinking width.
            int arrowY = y + (height - arrowImage.getHeight()) / 2;
            int arrowX = x + (width - this.arrowOffset);

            if (focused) {
                // Selected arrow
                graphics.drawImage(selectedArrowImage, arrowX, arrowY,
                        Graphics.TOP | Graphics.LEFT);
            } else {
                // Normal arrow
                graphics.drawImage(arrowImage, arrowX, arrowY,
                        Graphics.TOP | Graphics.LEFT);
            }
        }
        return false;
    }

    /**
     * 计算内容布局高度
     *
     * @param width 容器宽度
     * @return 内容高度
     */
    public int getLayoutHeight(int width) {
        // This override never calls layout and ignores its width argument. It derives height from
        // the current image, textLines and wrappedLines, so it reflects new content only after
        // layout has rebuilt those.
        int imageHeight = 0;
        int textsHeight = 0;

        if (this.image != null) {
            imageHeight = image.getHeight();
        }
        if (this.textLines != null) {
            // Adds imageGap after the single-text lines, matching the gap that paint leaves there
            // when both are 5 as set in the constructor.
            textsHeight = this.font.getHeight() * this.textLines.length + this.imageGap;
        }
        if (this.wrappedLines != null) {
            textsHeight += this.wrappedLines.size() * this.font.getHeight();
        }
        // 图片与文本高度取最大值 + 上下内边距
        if (imageHeight > textsHeight) {
            // The taller of image and text wins, plus vertical padding. A 48-pixel image, two
            // 16-pixel lines (32) and padding 3 + 3 give 54.
            return imageHeight + this.paddingTop + this.paddingBottom;
        }

        return textsHeight + this.paddingTop + this.paddingBottom;
    }

    /**
     * 布局计算（处理文本换行）
     *
     * @param width 容器宽度
     */
    protected void layout(int width) {
        // 计算实际宽度（考虑箭头）
        if (isSelectable()) {
            // Selectable blocks give up arrowOffset pixels for the arrow. Width 240 with offset 10
            // yields width 230 and, with left padding 3 and right 0, innerWidth 227.
            this.width = width - arrowOffset;
            this.innerWidth = this.width - this.paddingLeft - this.paddingRight;
        } else {
            this.width = width;
            this.innerWidth = this.width - this.paddingLeft - this.paddingRight;
        }

        // With an image, text width is innerWidth minus image width and imageGap, for example 227
        // - 32 - 5 = 190.
        if (this.image == null) {
            // 无图片时文本宽度为可用宽度
            this.textWidth = this.innerWidth;
        } else {
            // 减去图片宽度和间距
            this.textWidth = this.innerWidth - this.image.getWidth() - this.imageGap;

            // 如果图片比文本高，调整内边距
            if (this.image.getHeight() > this.font.getHeight() + this.paddingTop + this.paddingBottom) {
                // Once lowered to 3 the padding is never raised back, so later layouts keep it
                // even if the image changes. The test then compares against the font height plus
                // 6.
                this.paddingTop = this.paddingBottom = 3;
            }
        }

        // Cleared first so that repeated layouts rebuild the lines rather than appending to them.
        wrappedLines.removeAllElements();

        textHeight = 0;

        if (this.texts != null) {
            // With wrapLines every wrapped line of every text is kept; otherwise only result[0] is
            // kept, giving one line per text.
            if (this.wrapLines) {
                for (int i = 0; i < this.texts.length; i++) {
                    String[] lines = MenuTextItem.wrapText(this.texts[i], font, textWidth);
                    for (int j = 0; j < lines.length; j++) {
                        wrappedLines.addElement(lines[j]);
                    }
                }
            } else {
                for (int i = 0; i < this.texts.length; i++) {
                    String[] result = MenuTextItem.wrapText(this.texts[i], font, textWidth);
                    String line = result[0];
                    wrappedLines.addElement(line);
                }
            }
        }

        // textHeight counts the wrapped lines and the single-text lines but not the gap that
        // getLayoutHeight adds between them.
        textHeight = wrappedLines.size() * font.getHeight();

        if (this.text != null) {
            // textLines is only rebuilt when text is non-null, so setText(null) leaves the
            // previous lines in place and they are still drawn.
            this.textLines = MenuTextItem.wrapText(this.text, font, textWidth);
            textHeight += this.font.getHeight() * this.textLines.length;
        }

        // 计算最终尺寸
        this.height = getLayoutHeight(this.width);
        this.innerHeight = this.height - this.paddingTop - this.paddingBottom;
        this.laidOut = true;
    }

    /**
     * 触发动作事件
     *
     * @param action 动作类型
     * @return 是否已处理
     */
    protected boolean fireAction(int action) {
        // Unlike Component's version, action 6 fires the default command only while the block is
        // active.
        if (this.active) {
            if (action == 6 && this.listener != null) {
                this.listener.onItemCommand(this.defaultCommand, this);
                return true;
            }
        }
        return false;
    }

    /**
     * 点击事件处理
     *
     * @param x 点击X坐标
     * @param y 点击Y坐标
     * @return 是否已处理
     */
    protected boolean onClick(int x, int y) {
        // Unlike Component.onClick, the position is not checked with contains. Any click delivered
        // here fires the default command when a listener is set.
        this.focused = false;

        if (this.listener != null) {
            this.listener.onItemCommand(this.defaultCommand, this);
            return true;
        }
        return false;
    }

    /**
     * 长按事件处理（显示菜单）
     *
     * @param x 长按X坐标
     * @param y 长按Y坐标
     * @return 是否已处理
     */
    protected boolean onLongPress(int x, int y) {
        // The popup opens only when at least one command was added; the press position is recorded
        // for getLastY.
        if (this.commands != null && this.commands.size() > 0) {
            this.focused = false;
            lastX = x;
            lastY = y;
            showMenu();
            return true;
        }
        return false;
    }

    /**
     * 设置文本内容
     *
     * @param texts 文本内容数组
     */
    public void setTexts(String[] texts) {
        this.texts = texts;
    }

    /**
     * 获取图片URL
     *
     * @return 图片地址
     */
    public String getUrl() {
        return this.url;
    }

    /**
     * 设置图片URL
     *
     * @param url 图片地址
     */
    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * 异步加载图片
     */
    private void loadImageAsync() {
        // loaded is set before the URL check, so a null or blank URL is not retried by
        // loadPendingImage.
        loaded = true;
        String url = this.url;
        if (url == null || url.trim().length() <= 0) {
            return;
        }
        HttpRequestTask task = new HttpRequestTask(this, url, (byte) 1);
        task.start();
    }

    /**
     * Marks loading as done even on failure, so loadPendingImage does not start another request,
     * and returns the same exception unchanged.
     */
    public Exception mapError(Exception error) {
        // 标记为已加载
        loaded = true;
        return error;
    }

    /**
     * 从HTTP连接加载图片
     *
     * @param connection HTTP连接
     */
    public void onConnection(HttpConnection connection) {
        // The whole stream is read into memory in 1024-byte chunks, because Image.createImage
        // decodes from a complete byte array.
        InputStream stream = null;

        try {
            stream = connection.openInputStream();

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] data = new byte[1024];
            int length = 0;

            while ((length = stream.read(data)) != -1) {
                baos.write(data, 0, length);
            }

            // 创建图片对象
            image = Image.createImage(baos.toByteArray(), 0, baos.size());
            baos.close();
            baos = null;
            data = null;

            // 重置布局，下次绘制时重新计算
            if (parent != null) {
                // Clearing laidOut on this block and its parent makes the next paint recompute
                // text width and row height for the new image's size.
                this.parent.laidOut = false;
            }
            this.laidOut = false;
            // laidOut was just cleared, so refresh goes through repaint, which also asks the
            // container's canvas for a full repaint.
            refresh();

            // 通知父组件
            if (parent != null) {
                // Lets the parent react through loadPendingImage, which does nothing in Component
                // unless overridden.
                parent.loadPendingImage();
            }

        } catch (Exception e) {
            // A read or decode failure is only printed. image keeps its previous value, and loaded
            // was already set when the request started.
            e.printStackTrace();
        } finally {
            // Stream and connection are closed on both success and failure. Each close has its own
            // try, so a failing stream close does not skip the connection close.
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (connection != null) {
                try {
                    connection.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 获取类型值
     *
     * @return 固定为0
     */
    public int getResponseCode() {
        return 0;
    }

    protected void onActivate() {
    }

    /**
     * 图片尚未加载时开始异步加载
     */
    protected void loadPendingImage() {
        // Starts a request only while loaded is false; setLoaded(false) allows another attempt.
        if (loaded == false) {
            loadImageAsync();
        }
    }

    /**
     * 设置显示图片
     *
     * @param image 目标图片
     */
    public void setImage(Image image) {
        // Does not clear laidOut, so a differently sized image is reflected only after the next
        // layout.
        this.image = image;
    }

    /**
     * 指针点击事件（执行选中的菜单命令）
     *
     * @param event 指针事件
     */
    public void onPointerClicked(PointerEvent event) {
        // 点击位置处理
        int x = event.getX();
        int y = event.getY();

        // Clears the pressed-row highlight before acting on the click.
        pressedIndex = -1;
        pressed = false;

        // A hit passes the command at that index to the listener and a miss just falls through.
        // Either way the expanded flag toggles and the container overlay is cleared, closing the
        // menu.
        int hitIndex = itemAt(x, y);
        if (hitIndex != -1) {
            System.out.println(hitIndex);
            if (listener != null) {
                listener.onItemCommand((Command) commands.get(hitIndex), this);
            }
        }

        toggleExpanded();
        container.getOverlay().clear();
    }

    /**
     * 指针按下事件
     *
     * @param event 指针事件
     */
    public void onPointerPressed(PointerEvent event) {
        // Pressing only clears the highlight; onPointerMoved chooses the highlighted row.
        pressedIndex = -1;
        pressed = false;
    }

    /**
     * 指针释放事件
     *
     * @param event 指针事件
     */
    public void onPointerReleased(PointerEvent event) {
        pressedIndex = -1;
        pressed = false;
    }

    /**
     * 指针移动事件
     *
     * @param event 指针事件
     */
    public void onPointerMoved(PointerEvent event) {
        // Moving over a row highlights it, and paintMenu draws that row as focused.
        pressedIndex = itemAt(event.getX(), event.getY());
        if (pressedIndex != -1) {
            pressed = true;
        }
    }

    /**
     * 判断触点位置对应的菜单项
     *
     * @param x 触点X坐标
     * @param y 触点Y坐标
     * @return 菜单项索引，未命中时为-1
     */
    private int itemAt(int x, int y) {
        // The hit box is the rectangle stored by the last paintMenu, MenuItem.defaultWidth wide
        // and menuHeight tall.
        if (x < menuX || x > menuX + MenuItem.defaultWidth
                || y < menuY || y > (menuY + menuHeight)) {
            return -1;
        }

        // itemY starts at the bottom of the first row. With menuY 100, top padding 5 and
        // itemHeight 20, y 130 fails against 125 and matches index 1 against 145. Touches in the
        // top padding count as row 0, and itemHeight is 0 until the first paintMenu.
        int itemY = menuY + menuPaddingTop + itemHeight;
        for (int i = 0; i < commands.size(); i++) {
            if (y < itemY) {
                return i;
            }

            itemY += itemHeight;
        }

        return -1;
    }

    /**
     * 更新菜单高度
     *
     * @param x 菜单X坐标
     * @param y 菜单Y坐标
     */
    public void updateMenuHeight(int x, int y) {
        // Measures one throwaway MenuItem at this block's width and multiplies by the command
        // count, so every row is taken to be that tall.
        int menuContentHeight = 0;

        if (commands != null) {
            menuContentHeight = new MenuItem(new Command("临时命令", Command.SCREEN, 1), this)
                    .getLayoutHeight(this.width) * commands.size();
        }

        // For example, 3 commands of 20 pixels plus 5 + 5 padding give 70.
        menuHeight = menuContentHeight + menuPaddingTop + menuPaddingBottom;
    }

    /**
     * 绘制菜单
     *
     * @param x        菜单X坐标
     * @param y        菜单Y坐标
     * @param graphics 图形上下文
     */
    public void paintMenu(int x, int y, Graphics graphics) {
        if (commands == null) {
            return;
        }

        // Recomputed each paint so a changed command list resizes the menu. menuX and menuY are
        // then stored for itemAt.
        updateMenuHeight(x, y);

        menuX = x;
        menuY = y;

        graphics.setColor(0x0085CCE0);
        // The border uses the full size and the fill is inset by one pixel at the top and left.
        graphics.drawRect(menuX, menuY, MenuItem.defaultWidth, menuHeight);
        graphics.setColor(0x00DAEEF9);
        graphics.fillRect(menuX + 1, menuY + 1, MenuItem.defaultWidth - 1, menuHeight - 1);

        // 开始绘制菜单内容（相对于菜单的起始Y坐标）
        int menuItemY = menuY + menuPaddingTop;

        for (int i = 0; i < commands.size(); i++) {
            Command cmd = (Command) commands.get(i);
            // A fresh MenuItem is built and laid out for each command on every paint. Its height
            // becomes itemHeight, which itemAt uses for hit testing.
            MenuItem item = new MenuItem(cmd, this);
            item.layout(this.width);
            itemHeight = item.height; // 更新 itemHeight

            if (i == pressedIndex) {
                item.focused = true;
            } else {
                item.focused = false;
            }

            item.paintContent(menuX, menuItemY, MenuItem.defaultWidth, graphics);
            // Every row but the last gets a separator below it.
            if (i < commands.size() - 1) {
                item.paintSeparator(menuX, menuItemY, MenuItem.defaultWidth, graphics);
            }
            menuItemY += item.height;
        }
    }

    /**
     * 显示菜单
     */
    private void showMenu() {
        // Uses the container field directly rather than getContainer, so container must be set
        // before a long press.
        this.container.getOverlay().setItem(this);
    }

    /**
     * 切换菜单展开状态
     */
    private void toggleExpanded() {
        expanded = !expanded;
    }

    /**
     * 获取菜单高度
     *
     * @return 菜单高度
     */
    public int getHeight() {
        // Same estimate as updateMenuHeight, also stored in menuHeight, so it can be read before
        // the menu is first painted.
        int itemHeight = 0;
        if (commands != null) {
            itemHeight = new MenuItem(new Command("临时命令", Command.SCREEN, 1), this)
                    .getLayoutHeight(this.width) * commands.size();
        }
        menuHeight = itemHeight + menuPaddingTop + menuPaddingBottom;
        return menuHeight;
    }

    /**
     * 获取菜单X坐标
     *
     * @return 菜单X坐标
     */
    public int getX() {
        // Centres the menu horizontally on the block's last drawn position: drawX 0, width 230 and
        // defaultWidth 150 give x 40.
        return this.drawX + (this.width - MenuItem.defaultWidth) / 2;
    }

    /**
     * 获取菜单Y坐标
     *
     * @return 菜单Y坐标
     */
    public int getY() {
        // The menu's top is the block's last drawn top.
        return this.drawY;
    }

    public int getLastY() {
        return lastY;
    }

    /**
     * 判断图片是否已开始加载
     *
     * @return 是否已加载
     */
    public boolean isLoaded() {
        return loaded;
    }

    public void setLoaded(boolean b) {
        loaded = b;
    }

    /**
     * 设置文本颜色
     *
     * @param color 文本颜色值
     */
    public void setTextColor(int color) {
        // textColor applies to the lines from texts; the single text is drawn in Component's
        // color.
        this.textColor = color;
    }

    public void setText(String text) {
        // Does not clear laidOut; the new text is wrapped at the next layout.
        this.text = text;
    }
}
