/*
 * Error form on which any command returns the display to AppContext.canvas. Its static log helper
 * prints the source's class name in angle brackets, then the message, to standard output.
 */
package unnamed;

import com.seltalix.midlet.ReaderMidlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * 错误显示表单，并提供日志输出方法
 */
public class ErrorForm extends Form implements CommandListener {
    /** 当前实例（单例模式）*/
    public static ErrorForm instance = null;

    public ErrorForm(String title) {
        super(title);
    }
    
    /**
     * 命令事件处理：返回主界面
     * @param c 触发的命令对象
     * @param d 关联的显示对象
     */
    public void commandAction(Command c, Displayable d) {
        ReaderMidlet.display.setCurrent(AppContext.canvas);
    }
    
    /**
     * 输出日志
     * @param obj 来源对象（用于获取类名）
     * @param message 描述信息
     */
    public static void log(Object obj, String message){
        // obj must not be null. A String source with the message ok prints <java.lang.String>:ok
        // followed by an extra blank line.
        String className = obj.getClass().getName();
        className = "<" + className + ">:";
        className += message;
        System.out.println(className + "\n");
    }
}
