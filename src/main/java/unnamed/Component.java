package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * UI组件基类（仿HTML盒模型）
 * 为所有可视化组件提供统一的布局、交互和渲染框架
 */
public abstract class Component {

    /**
     * 组件实际宽度（包含内边距）
     */
    public int width;

    /**
     * 组件实际高度（包含内边距）
     */
    protected int height;

    /**
     * 内容区域宽度（不包含内边距）
     */
    public int innerWidth;

    /**
     * 内容区域高度（不包含内边距）
     */
    protected int innerHeight;

    /**
     * 组件状态标识（默认0=普通状态）
     */
    public int state = 0;

    /**
     * 左内边距
     */
    public int paddingLeft;

    /**
     * 右内边距
     */
    public int paddingRight;

    /**
     * 顶部内边距
     */
    public int paddingTop;

    /**
     * 底部内边距
     */
    public int paddingBottom;

    /**
     * 内部元素间距（用于多行内容布局）
     */
    public int gap;

    /**
     * 图片与文本之间的间距
     */
    public int imageGap;

    /**
     * 最近一次绘制的起始X坐标
     */
    public int drawX;

    /**
     * 最近一次绘制的起始Y坐标
     */
    public int drawY;

    /**
     * 组件用于触点命中判断的X坐标
     */
    protected int posX;

    /**
     * 组件用于触点命中判断的Y坐标
     */
    protected int posY;

    /**
     * 组件在画布上的绝对X坐标
     */
    protected int absX;

    /**
     * 组件在画布上的绝对Y坐标
     */
    protected int absY;

    /**
     * 布局是否已完成标识
     */
    protected boolean laidOut = false;

    /**
     * 组件是否处于激活状态
     */
    protected boolean active;

    /**
     * 组件是否处于焦点状态
     */
    public boolean focused;

    /**
     * 组件首选宽度（未设置时的默认值）
     */
    protected int preferredWidth = 40;

    /**
     * 组件首选高度（未设置时的默认值）
     */
    protected int preferredHeight = 20;

    /**
     * 文本显示使用的字体
     */
    protected Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /**
     * 文本颜色（默认黑色）
     */
    int color = 0x0000;

    /**
     * 背景颜色（默认浅灰白色）
     */
    int bgColor = 0x00f0f0f0;

    /**
     * 焦点状态背景颜色
     */
    int focusBgColor = 0x00FBE69A;

    /**
     * 是否设置了背景
     */
    protected boolean hasBackground = false;

    /**
     * 线条颜色
     */
    protected final int lineColor;

    protected final int activeColor = 0x00F2BC6B;

    /**
     * 父组件引用（用于布局嵌套）
     */
    public Component parent;

    /**
     * 组件所属的容器画布
     */
    protected BaseScreen container;

    /**
     * 与组件关联的命令列表
     */
    protected CommandList commands;

    /**
     * 默认命令（如点击事件）
     */
    protected Command defaultCommand;

    /**
     * 命令事件监听器
     */
    protected ItemCommandListener listener;

    /**
     * 选择结果监听器
     */
    protected ResultListener resultListener;

    /**
     * 是否高亮显示
     */
    public boolean highlighted;

    /**
     * 自定义标签（用于携带额外数据）
     */
    public Object tag;

    /**
     * 组件是否可选择（可选择时显示箭头）
     */
    private boolean selectable;

    /**
     * 箭头图标的水平偏移量
     */
    protected int arrowOffset = 10;

    /**
     * 箭头图标（普通状态）
     */
    protected static Image arrowImage;

    /**
     * 箭头图标（选中状态）
     */
    protected static Image selectedArrowImage;

    /**
     * 组件是否启用状态
     */
    protected boolean enabled = true;

    /**
     * 内部焦点索引
     */
    public int focusIndex = -1;

    /**
     * 边框颜色（默认灰色）
     */
    private int borderColor = 0x00BCBCBC;

    /**
     * 分隔线颜色（默认浅灰色）
     */
    private int separatorColor = 0x00F4F4F4;

    /**
     * 是否绘制底部分隔线
     */
    private boolean borderVisible = true;

    // 组件内部状态：当前被按下的元素索引
    protected int pressedIndex = -1;
    protected boolean pressed = false;

    /**
     * 在列表中的排序优先级（负数表示追加到末尾）
     */
    public int sortOrder = -1;

    /**
     * 构造函数：加载箭头图标并初始化颜色
     */
    public Component() {
        // 初始化颜色
        lineColor = 0x00FCF0DC;

        // The icons are loaded once into static fields shared by every component. If loading
        // fails, the error is printed, the images stay null, and construction continues.
        try {
            // 加载箭头图标
            if (arrowImage == null) {
                arrowImage = Image.createImage("/arrow2.png");
            }
            if (selectedArrowImage == null) {
                selectedArrowImage = Image.createImage("/arrow1.png");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ==================== 布局与绘制 ====================

    /**
     * 重绘组件（使用已计算的绝对坐标）
     */
    protected void refresh() {
        // Once laid out, only the component's own region is repainted. Otherwise repaint() also
        // requests a full canvas repaint.
        if (laidOut) {
            repaintRegion(absX, absY, width, height);
        } else {
            repaint();
        }
    }

    /**
     * 请求重绘整个组件
     */
    protected void repaint() {
        // 重绘区域
        repaintRegion(absX, absY, width, height);

        // 触发实际画布重绘
        BaseScreen container = getContainer();
        if (container != null && container.canvas != null) {
            container.canvas.repaint();
        }
    }

    /**
     * 请求重绘控件的特定区域
     *
     * @param x      重绘矩形的左上角x坐标
     * @param y      重绘矩形的左上角y坐标
     * @param width  重绘矩形的宽度
     * @param height 重绘矩形的高度
     */
    protected void repaintRegion(int x, int y, int width, int height) {
        // This uses only this component's own container. A nested child reaches the canvas through
        // getContainer() in repaint().
        if (container != null && container.canvas != null) {
            container.canvas.repaint(x, y, width, height);
        }
    }

    /**
     * 绘制组件到指定图形上下文
     *
     * @param x        左侧x坐标
     * @param y        顶部y坐标
     * @param width    可用宽度
     * @param graphics 图形上下文
     */
    public void paint(int x, int y, int width, Graphics graphics) {
        paintContent(x, y, width, graphics);
    }

    /**
     * 实际绘制逻辑
     *
     * @param x        左侧x坐标
     * @param y        顶部y坐标
     * @param width    可用宽度
     * @param graphics 图形上下文
     */
    protected abstract boolean paintContent(int x, int y, int width, Graphics graphics);

    /**
     * 组件布局计算（子类实现具体逻辑）
     *
     * @param maxWidth 最大可用宽度
     */
    abstract protected void layout(int maxWidth);

    /**
     * 绘制分隔线
     *
     * @param absX     绝对x坐标
     * @param screenY  屏幕y坐标
     * @param width    分隔线宽度
     * @param graphics 图形上下文
     */
    protected void paintSeparator(int absX, int screenY, int width, Graphics graphics) {
        if (!borderVisible) {
            return;
        }
        // The line lands one pixel below the component's last row. screenY 100 with height 20
        // draws at y=120.
        int bottomBorder = screenY + (height - 1);
        bottomBorder += 1;
        graphics.setColor(0x00DDDDDE);
        graphics.drawLine(absX, bottomBorder, absX + width, bottomBorder);
    }

    /**
     * 获取组件布局后的高度
     *
     * @param width 可用宽度
     * @return 组件高度
     */
    public int getLayoutHeight(int width) {
        // Layout runs again only if it never ran or the component is wider than the given width.
        // More available width alone does not trigger it.
        if (!laidOut || this.width > width) {
            layout(width);
        }
        return height;
    }

    // ==================== 事件处理 ====================

    /**
     * 激活状态下命令列表变化时的回调
     */
    protected void onFocus() {
        active = true;
        focused = true;
        highlighted = true;
        // The component's commands are pushed into the screen's soft key menu only while the
        // component has a container.
        if (commands != null && container != null) {
            container.updateCommands(this);
        }
    }

    /**
     * 重置组件状态（取消激活并通知容器）
     */
    protected void resetState() {
        active = false;
        focused = false;
        highlighted = false;
        if (commands != null && container != null) {
            container.removeItemCommands(this);
        }
    }

    // ==================== 容器与命令管理 ====================

    /**
     * 获取组件所属的容器画布
     *
     * @return 容器画布，未找到时为null
     */
    public BaseScreen getContainer() {
        // The component's own container wins. Otherwise the root ancestor's container is used, and
        // the result is null if neither exists.
        if (container != null) {
            return container;
        }
        if (parent != null) {
            Component topParent = parent;
            while (topParent.parent != null) {
                topParent = topParent.parent;
            }
            return topParent.container;
        }
        return null;
    }

    /**
     * 触发动作事件
     *
     * @param action 动作类型
     * @return 是否已处理
     */
    protected boolean fireAction(int action) {
        // Action 6 is the confirm key. The listener receives defaultCommand, which may be null.
        if (action == 6 && listener != null) {
            listener.onItemCommand(defaultCommand, this);
            return true;
        }
        return false;
    }

    // 判断是否在范围内
    public boolean contains(int pointerX, int pointerY) {
        // The bounds are strict, so edge pixels miss. With posX 10 and width 20, only x from 11 to
        // 29 hits.
        return pointerX > this.posX
                && pointerX < (this.posX + width)
                && pointerY > this.posY
                && pointerY < (this.posY + height);
    }

    /**
     * 处理按下事件
     *
     * @param pointerX 触控点X坐标
     * @param pointerY 触控点Y坐标
     * @return 是否已处理
     */
    protected boolean onPress(int pointerX, int pointerY) {
        // A disabled component takes no focus and does not claim the press.
        if (enabled) {
            focused = true;
            return true;
        }
        return false;
    }

    /**
     * 处理释放事件
     *
     * @return 是否已处理
     */
    protected boolean onRelease() {
        this.focused = false;
        return false;
    }

    /**
     * 处理点击事件
     *
     * @param pointerX 触控点X坐标
     * @param pointerY 触控点Y坐标
     * @return 是否已处理
     */
    protected boolean onClick(int pointerX, int pointerY) {
        // Focus is cleared first. The default action fires only if the pointer is still inside the
        // bounds.
        focused = false;  // 取消激活状态
        if (this.contains(pointerX, pointerY)) {
            return fireAction(6);  // 触发默认动作
        }

        return false;
    }

    /**
     * 处理长按事件
     *
     * @param pointerX 触控点X坐标
     * @param pointerY 触控点Y坐标
     * @return 是否已处理
     */
    protected boolean onLongPress(int pointerX, int pointerY) {
        this.focused = false;
        return false;
    }

    /**
     * 处理拖动滚动事件
     *
     * @param dy 纵向拖动距离
     * @return 是否已处理
     */
    protected boolean onScroll(int dy) {
        this.focused = false;
        return false;
    }

    // ==================== 命令管理 ====================

    /**
     * 添加命令
     *
     * @param command 要添加的命令
     */
    public void addCommand(Command command) {
        if (commands == null) {
            commands = new CommandList();
        }

        // 检查重复
        if (commands.contains(command)) {
            return;
        }

        // 添加到列表
        commands.add(command);

        // While active, onFocus runs again so the new command reaches the soft key menu.
        if (active) {
            onFocus();
        }
    }

    /**
     * 移除命令
     *
     * @param command 要移除的命令
     */
    public void removeCommand(Command command) {
        if (commands == null) {
            return;
        }
        commands.remove(command);

        // The command is taken off the soft key menu only while the component is active.
        if (active && container != null) {
            container.removeCommand(command);
        }
    }

    /**
     * 可由子类覆写的回调
     */
    protected void onDeactivate() {
    }

    /**
     * 可由子类覆写的回调
     */
    protected void onActivate() {
    }

    /**
     * 可由子类覆写的回调
     */
    protected void loadPendingImage() {
    }

    // ==================== 属性设置 ====================

    /**
     * 设置事件监听器
     *
     * @param listener 监听器实例
     */
    public void setListener(ItemCommandListener listener) {
        this.listener = listener;
    }

    /**
     * 设置选择结果监听器
     *
     * @param listener 监听器实例
     */
    public void setResultListener(ResultListener listener) {
        this.resultListener = listener;
    }

    /**
     * 判断组件是否可选择
     *
     * @return 是否可选
     */
    public boolean isSelectable() {
        return selectable;
    }

    /**
     * 设置组件可选择状态
     *
     * @param selectable 是否可选
     */
    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    /**
     * 设置背景颜色
     *
     * @param color 背景颜色值
     */
    public void setBackground(int color) {
        this.hasBackground = true;
        this.bgColor = color;
    }

    /**
     * 设置文本颜色
     *
     * @param color 文本颜色值
     */
    public void setForeground(int color) {
        this.color = color;
    }

    /**
     * 设置默认命令
     *
     * @param command 要设置的默认命令
     */
    public void setDefaultCommand(Command command) {
        this.defaultCommand = command;
    }

    /**
     * 设置分隔线可见性
     *
     * @param visible 是否显示分隔线
     */
    public void setBorderVisible(boolean visible) {
        this.borderVisible = visible;
    }

    /**
     * 设置组件启用状态
     */
    public void setEnabled(boolean isEnabled) {
        this.enabled = isEnabled;
    }
}
