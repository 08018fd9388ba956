/*
 * Entry point of the MIDlet. The constructor stores the instance in a static field. startApp then
 * lazily creates the shared AppContext, the Display and a LoadingCanvas, and makes that canvas
 * current only on the first run. The static display and appContext let other classes switch
 * screens without holding a MIDlet reference.
 */
package com.seltalix.midlet;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.AppContext;
import unnamed.LoadingCanvas;

public class ReaderMidlet extends MIDlet {
    // 全局应用程序上下文
    public static AppContext appContext = null;

    // 单例实例引用
    private static ReaderMidlet instance = null;

    // 主界面
    private LoadingCanvas mainScreen;

    // 显示对象（用于界面切换）
    public static Display display = null;

    /**
     * 构造函数：初始化单例实例
     */
    public ReaderMidlet() {
        // Stored here so startApp can pass it to Display.getDisplay and getInstance can return it
        // statically.
        instance = this;
    }

    /**
     * 销毁应用时的清理操作（当前无操作）
     *
     * @param unconditional 是否无条件销毁
     */
    protected void destroyApp(boolean unconditional) {
    }

    /**
     * 暂停应用时的操作（当前无操作）
     */
    protected void pauseApp() {
    }

    /**
     * 启动应用程序的核心方法
     */
    protected void startApp() {
        // 初始化全局上下文
        if (appContext == null) {
            appContext = AppContext.getInstance();
        }

        // 初始化显示对象
        if (display == null) {
            display = Display.getDisplay(instance);
        }

        // 初始化主界面
        if (mainScreen == null) {
            // The null check means a later startApp call, such as a resume after pauseApp, keeps
            // whatever screen is current instead of going back to the loading canvas.
            mainScreen = new LoadingCanvas();
            display.setCurrent(mainScreen);
        }
    }

    /**
     * 获取MIDlet单例实例
     *
     * @return 应用程序入口实例
     */
    public static MIDlet getInstance() {
        return instance;
    }
}
