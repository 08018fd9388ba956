/*
 * Constants for the reader UI: three font sizes, zoom factors and colour themes, each with a
 * parallel array of display names, plus the Command objects that screens add and compare. Fields
 * of an interface are static and final, so every class that implements it shares the same Font,
 * array and Command instances, though array elements can still be changed.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;

/**
 * 应用资源常量 - 统一管理字体、颜色、命令等
 */
public interface UiResources {

    // 字体大小选项
    String[] fontSizeNames = {"小号", "中号", "大号"};
    /**
     * Font.getFont may return the nearest font the device has, so the three sizes can differ less
     * than their names suggest.
     */
    Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    Font mediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    /**
     * fonts[i] matches fontSizeNames[i], so one index from 0 to 2 picks both the name and the
     * font.
     */
    Font[] fonts = new Font[]{smallFont, mediumFont, largeFont};

    // 倍数选项
    String[] zoomNames = {"1倍", "2倍", "3倍"};
    /**
     * zoomLevels[i] is the factor named by zoomNames[i], from 1 to 3.
     */
    int[] zoomLevels = {1, 2, 3};

    // 主题配色
    String[] themeNames = {"默认方案", "柔光橙色", "养眼绿色"};
    /**
     * Each theme is a pair of 0xRRGGBB colours, a dark value followed by a light value.
     */
    int[] lightTheme = {0x47484c, 0xeeeeee};
    int[] sepiaTheme = {0x000000, 0xfaebd6};
    int[] greenTheme = {0x000000, 0xccdbb0};
    /**
     * themeColors[i] is the pair named by themeNames[i].
     */
    int[][] themeColors = {lightTheme, sepiaTheme, greenTheme};

    // ---- 命令 ----
    Command searchCommand = new Command("搜索", Command.SCREEN, 1);
    /**
     * Every command has priority 1; the SCREEN, BACK and EXIT types tell the device where to place
     * each one.
     */
    Command selectCommand = new Command("选择", Command.SCREEN, 1);
    Command deleteAllCommand = new Command("删除全部", Command.SCREEN, 1);
    Command myReviewsCommand = new Command("我的书评", Command.SCREEN, 1);
    Command consumeRecordCommand = new Command("消费记录", Command.SCREEN, 1);
    Command publishReviewCommand = new Command("发表书评", Command.SCREEN, 1);
    /**
     * My bookshelf is typed EXIT here and in bookshelfCommand, so the device may put it on its
     * exit key.
     */
    Command myBookshelfCommand = new Command("我的书架", Command.EXIT, 1);
    Command exitFullScreenCommand = new Command("退出全屏", Command.BACK, 1);
    /**
     * The several OK and Cancel commands share labels but are separate objects, so a listener
     * comparing by reference can tell them apart.
     */
    Command okCommand1 = new Command("确定", Command.SCREEN, 1);
    Command okCommand2 = new Command("确定", Command.SCREEN, 1);
    Command cancelCommand1 = new Command("取消", Command.BACK, 1);
    Command okCommand3 = new Command("确定", Command.SCREEN, 1);

    Command bookPropertiesCommand = new Command("书籍属性", Command.SCREEN, 1);
    Command openCommand = new Command("打开", Command.SCREEN, 1);
    Command deleteCommand = new Command("删除", Command.SCREEN, 1);
    Command operationCommand = new Command("操作", Command.SCREEN, 1);

    Command onlineBookCityCommand = new Command("网上书城", Command.EXIT, 1);
    Command myAccountCommand = new Command("我的帐户", Command.SCREEN, 1);
    Command searchBookCommand = new Command("搜书", Command.SCREEN, 1);
    Command downloadCenterCommand = new Command("下载中心", Command.SCREEN, 1);
    Command searchTxtCommand = new Command("搜索TXT书籍", Command.SCREEN, 1);
    Command searchOnlineCommand = new Command("搜索网上书籍", Command.SCREEN, 1);
    Command bookshelfCommand = new Command("我的书架", Command.EXIT, 1);
    Command bookNewsCommand = new Command("示例书讯", Command.SCREEN, 1);
    Command communityCommand = new Command("社区", Command.SCREEN, 1);
    Command readSettingsCommand = new Command("阅读设置", Command.SCREEN, 1);
    Command exitCommand = new Command("退出", Command.SCREEN, 1);
    Command refreshCommand = new Command("刷新", Command.SCREEN, 1);
    Command backCommand1 = new Command("返回", Command.BACK, 1);
    Command helpAboutCommand = new Command("帮助关于", Command.SCREEN, 1);
    Command aboutCommand = new Command("关于", Command.SCREEN, 1);
    Command addCommand = new Command("添加", Command.SCREEN, 1);
    Command okCommand4 = new Command("确定", Command.SCREEN, 1);
    Command okCommand5 = new Command("确定", Command.SCREEN, 1);
    Command viewCommand = new Command("查看", Command.SCREEN, 1);
    Command okCommand6 = new Command("确定", Command.SCREEN, 1);
    Command backCommand2 = new Command("返回", Command.BACK, 1);
    Command cancelCommand2 = new Command("取消", Command.BACK, 1);

    Command readNavigateCommand = new Command("读书导航", Command.SCREEN, 1);
    Command toggleFullScreenCommand = new Command("切换全屏", Command.SCREEN, 1);
    Command bookmarkCommand = new Command("书签", Command.SCREEN, 1);
    Command reviewBookCommand = new Command("点评本书", Command.SCREEN, 1);
    Command readSettingsCommand2 = new Command("阅读设置", Command.SCREEN, 1);
    Command tableOfContentsCommand = new Command("目录", Command.SCREEN, 1);
    Command jumpCommand = new Command("跳转", Command.SCREEN, 1);
    Command prevChapterCommand = new Command("上一章", Command.SCREEN, 1);
    Command nextChapterCommand = new Command("下一章", Command.SCREEN, 1);
    Command addBookmarkKeyCommand = new Command("添加书签(*键)", Command.SCREEN, 1);
    Command manageBookmarksCommand = new Command("管理书签", Command.SCREEN, 1);
    Command cancelCommand3 = new Command("取消", Command.BACK, 1);
    Command cancelCommand4 = new Command("取消", Command.BACK, 1);
    Command restoreDefaultCommand = new Command("恢复默认", Command.SCREEN, 1);
    Command downloadAllCommand = new Command("下载全书", Command.SCREEN, 1);
}
