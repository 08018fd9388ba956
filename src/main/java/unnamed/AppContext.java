/*
 * Lazy holder of application-wide static state. The first getInstance call fills the statics from
 * ScreenCanvas.getInstance, a new BookShelf and LoginSession.getInstance, touches MessageCenter,
 * and reads the platform text encoding. Later calls return the same object and leave the statics
 * alone.
 */
package unnamed;

public class AppContext {
    
    private static AppContext instance = null;
    
    /** 主界面 */
    public static ScreenCanvas canvas = null;
    
    /** 书架 */
    public static BookShelf shelf = null;
    
    /** 文本编码格式 */
    public static String encoding;
    
    /** 登录会话信息 */
    public static LoginSession session = null;
    
    /**
	 * 私有构造函数，防止外部实例化
	 */
    private AppContext(){}

    /**
     * 获取单例实例
     * @return AppContext 应用上下文实例
     */
    public static AppContext getInstance(){
        if(instance == null){
            instance = new AppContext();
            
            // 初始化应用组件
            canvas = ScreenCanvas.getInstance();
            shelf = new BookShelf();
            session = LoginSession.getInstance();     // 单例的登录会话
            MessageCenter.getInstance();
            
            // 获取系统字符编码
            encoding = System.getProperty("microedition.encoding");
            // If the property is unset, encoding is null and string concatenation logs the text
            // null.
            FileLogger.writeLog("系统编码：" + AppContext.encoding);
        }
        
        return instance;
    }
}
