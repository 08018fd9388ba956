package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 页面视图接口
 * 定义了弹出菜单需要实现的基本功能
 */
public interface PopupMenu {
    /**
     * 触摸事件处理
     */
    void onPointerClicked(PointerEvent event);

    /**
     * 触摸事件处理
     */
    void onPointerMoved(PointerEvent event);

    /**
     * 触摸事件处理
     */
    void onPointerReleased(PointerEvent event);

    /**
     * 触摸事件处理
     */
    void onPointerPressed(PointerEvent event);

    /**
     * 绘制菜单
     *
     * @param x        左侧坐标
     * @param y        顶部坐标
     * @param graphics 图形上下文
     */
    void paintMenu(int x, int y, Graphics graphics);

    /**
     * 获取菜单高度
     */
    int getHeight();

    /**
     * 获取菜单X坐标
     */
    int getX();

    /**
     * 获取菜单Y坐标
     */
    int getY();

    /**
     * 获取最近长按的Y坐标
     */
    int getLastY();
}
