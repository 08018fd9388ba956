/*
 * Builds a fixed help, about and disclaimer text once when the class loads, wraps it into the
 * shared static textLayout, and shows that layout in a paged text view on every new screen.
 * wrapText fills textLayout with the wrapped lines and with the byte offset at which each line
 * starts, and setupView hands that layout and font to the view. The static initializer reads
 * AppContext.shelf.textWidth, so the shelf must exist before this class is first used. The back
 * command is the only command acted on.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;

public class HelpScreen extends BaseScreen implements CommandHandler
{
    /**
     * Stays null until setupView runs inside the constructor.
     */
    private PagedTextView textView = null;
    /**
     * Shared by every instance and filled once, by the wrapText call in the static initializer.
     */
    private static ListPair textLayout;
    /**
     * The same font is used to measure lines in wrapText and to draw them in the view, so drawn
     * lines match the widths they were wrapped to.
     */
    private static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private static String helpText = "";

    static
    {
        StringBuffer sb;

        sb = new StringBuffer();
        sb.append("【免责声明】\n \n");
        sb
                .append("您将使用的第三方应用程序并非由星海通讯拥有或开发。星海通讯不承担应用程序任何方面的任何责任，包括但并不限于其性能、使用时产生的费用，知识产权或支持。欲了解详情，请参阅相应的附加应用指南。\n \n");
        sb
                .append("阅读本页中的内容，将承认您已理解以上条款和（相应的附加应用指南）中的条款，并且您已同意受其约束。\n \n");
        sb.append("本应用程序由云帆科技有限公司提供。\n \n");
        sb.append("客服电话：4000000000\n \n");
        sb.append("客服邮址：service@yunfan.example\n \n");

        sb.append("【关于】\n \n");
        sb.append("产品名称：河马读书\n \n");
        sb.append("版本号：2.0.1\n \n");
        sb.append("公司名称：云帆科技\n \n");
        sb.append("客服电话：4000000000\n \n");
        sb.append("网站域名：wap.yunfan.example\n \n");
        sb.append("客服邮址：service@yunfan.example\n \n");
        sb.append("产品简介：\n \n");
        sb
                .append("行学一族系列软件是由全球最大手机厂商星海通讯与全球最大教育与出版集团蓝桥出版联手推出的，为手机端用户提供教育、阅读、娱乐的平台。\n \n");
        sb
                .append("河马读书是行学一族旗下的一款读书软件，用户通过“河马读书”可以阅读网络书城中的海量内容，包括：数以万计的在线小说、图书、漫画、杂志，这些图书来自国内顶级的内容提供商：磨铁图书、起点文学、新浪文学等等，“河马读书”意在为用户打造一款便捷、易用、轻量级的移动阅读软件，并为用户阅读创造一个理想的环境。\n \n");
        sb.append("【帮助】\n \n[基本操作]\n \n");
        sb.append("左软键：确定所选内容或者打开选项菜单\n右软键：返回或者取消\n方向键的上下键：在不同的功能或项目间切换\n");
        sb.append("方向键的左右键：在不同的功能或栏目间切换\n \n[读书操作]\n \n<1>非触摸屏手机\n \n");
        sb.append("左软键：确定或打开选项菜单\n右软键：返回或者取消\n方向键的上下键：在阅读图书时，用以控制文本的上下滚动\n");
        sb.append("方向键的左右键：在阅读图书时，用以控制上一页、下一页翻页\n");
        sb.append("方向键的中间键：阅读时切换全屏或非全屏显示\n \n<2>触摸屏手机\n \n");
        sb.append("向上滚屏：在屏幕上按住任意位置，向上拖动画面，则向上滚屏\n");
        sb.append("向下滚屏：在屏幕上按住任意位置，向下拖动画面，则向下滚屏\n \n");
        sb.append("[读书快捷键]\n \n");
        sb.append("#号键，切换全屏或非全屏\n");
        sb.append("数字键2，用以向上滚动\n");
        sb.append("数字键8，用以向下滚动\n");
        sb.append("数字键4，用以向前翻页\n");
        sb.append("数字键6，用以向后翻页\n \n");
        sb.append("法律声明：\n \n");
        sb
                .append("    本服务由晨光信息服务有限公司提供。为避免混淆，在此特别重申，云帆科技公司和晨光信息服务有限公司是完全独立的独立法律人格主体。晨光信息服务有限公司将独立承担本栏目下所有服务产生的一切责任。任何情况下，本交易条款不得解释为在云帆科技公司和晨光信息服务有限公司之间或在云帆科技公司和晨光信息服务有限公司雇员之间建立了任何代理、合伙、合资或雇佣关系。 \n \n晨光信息服务有限公司\n客服电话： 4000000000");

        helpText = sb.toString();

        // Must exist before wrapText runs, because wrapText writes its offsets and lines straight
        // into this static field.
        textLayout = new ListPair();
        // Wraps to 5 pixels narrower than the shelf's text width.
        wrapText(helpText, font, AppContext.shelf.textWidth - 5);
    }

    public HelpScreen()
    {
        try
        {

            // Layout, title and display are set before the view is built and added; any exception
            // is printed and the constructor still returns.
            resetLayout();
            setTitle("帮助关于");
            setDisplay(AppContext.canvas);

            initialize();
            setupView();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void setupView()
    {
        textView = new PagedTextView(font);
        // Passes the byte length of the whole text in the platform default encoding, the same unit
        // wrapText uses for line offsets.
        textView.setViewTop(helpText.getBytes().length);
        textView.setContent(textLayout);
        textView.setFont(font);
        textView.setBackgroundColor(0xf6fbfe);
        addComponent(textView);

        addCommand(UiResources.backCommand1);
        setCommandHandler(this);
    }

    private void initialize()
    {
    }

    public void handleCommand(Command command, BaseScreen screen)
    {
        // Matched by identity against the shared command instance; any other command is ignored.
        if (command == UiResources.backCommand1)
            AppContext.canvas.back();
    }

    // Splits the text into lines no wider than maxWidth and records each line's byte offset.
    public static void wrapText(String s, Font font, int maxWidth)
    {
        // Walks the string once with three cases: a newline ends the line, a run of word
        // characters is placed as a unit, and any other character is placed alone, so such text
        // can break between any two characters.
        Vector lines = new Vector();
        String wordStr = "";
        try
        {
            int lineWidth = 0;
            int lineStart = 0;
            // Never changes, so every recorded offset is relative to the start of s.
            int baseOffset = 0;
            int offsetBytes = 0;
            for (int c = 0; c < s.length(); )
            {
                char thisChar = s.charAt(c);
                if (thisChar == '\n')
                {
                    String textLine = s.substring(lineStart, c);
                    lines.addElement(textLine);
                    textLayout.offsets.addElement(new Integer(offsetBytes + baseOffset));

                    // Adds one extra byte for the consumed newline; for "ab\ncd" the line "ab"
                    // starts at 0 and the next line at 3.
                    int addSize = new StringBuffer().append(textLine).append("\n").toString().getBytes().length;
                    offsetBytes += addSize;
                    lineWidth = 0;
                    c++;
                    lineStart = c;
                    continue;
                }
                if (Book.isWordChar(thisChar))
                {
                    for (int cc = c; cc < s.length(); cc++)
                    {
                        // Caps a word at 46 characters; a longer run is measured in 46-character
                        // pieces.
                        if ((cc - c) > 45)
                        {
                            wordStr = s.substring(c, cc);
                            break;
                        }
                        char ch = s.charAt(cc);
                        if (!Book.isWordChar(ch))
                        {
                            wordStr = s.substring(c, cc);
                            break;
                        }
                        else if (cc == s.length() - 1)
                        {
                            // The run reaches the end of the string, so the word takes the rest of
                            // it.
                            wordStr = s.substring(c);
                        }
                    }

                    if ((lineWidth + font.stringWidth(wordStr)) > maxWidth)
                    {
                        // On an empty line the word alone is wider than maxWidth, so it cannot
                        // move to the next line and has to be split.
                        if (lineWidth == 0)
                        {
                            // A word wider than a whole line is broken at the last fitting character
                            for (int i = 0; i < wordStr.length(); i++)
                            {
                                lineWidth += font.charWidth(wordStr.charAt(i));
                                if (lineWidth > maxWidth)
                                {
                                    String textLine = wordStr.substring(0, i);
                                    int addSize = textLine.getBytes().length;

                                    lines.addElement(textLine);
                                    textLayout.offsets.addElement(new Integer(offsetBytes + baseOffset));

                                    offsetBytes += addSize;

                                    // Moves past the i characters that fit; the rest of the word
                                    // is measured again from a fresh line.
                                    c = i + c;
                                    lineStart = c;
                                    lineWidth = 0;
                                    break;
                                }
                            }
                        }
                        else
                        {
                            // Ends the line before the word without advancing c, so the next pass
                            // measures the same word on the empty line.
                            String textLine = s.substring(lineStart, c);
                            int addSize = textLine.getBytes().length;

                            lines.addElement(textLine);
                            textLayout.offsets.addElement(new Integer(offsetBytes + baseOffset));

                            offsetBytes += addSize;
                            lineStart = c;
                            lineWidth = 0;
                        }
                    }
                    else
                    {
                        lineWidth += font.stringWidth(wordStr);
                        c += wordStr.length();
                    }
                }
                else
                {
                    int charWidth = font.charWidth(thisChar);
                    if (lineWidth + charWidth > maxWidth)
                    {
                        // Ends the line without consuming the character, which is then placed
                        // first on the next line.
                        String textLine = s.substring(lineStart, c);
                        int addSize = textLine.getBytes().length;
                        lines.addElement(textLine);
                        textLayout.offsets.addElement(new Integer(offsetBytes + baseOffset));

                        offsetBytes += addSize;
                        lineStart = c;
                        lineWidth = 0;
                    }
                    else
                    {
                        lineWidth += charWidth;
                        c++;
                    }

                }

                // Reached only after a character was consumed; text ending in '\n' leaves the loop
                // through the continue, so no empty last line is added.
                if (c == s.length())
                {
                    String textLine = s.substring(lineStart);
                    // Drops a trailing carriage return from the final line.
                    if (textLine.charAt(textLine.length() - 1) == '\r')
                        textLine = textLine.substring(0, textLine.length() - 1);
                    lines.addElement(textLine);
                    textLayout.offsets.addElement(new Integer(offsetBytes + baseOffset));

                    offsetBytes += textLine.getBytes().length;
                }
            }
            // Runs only if the loop finishes; an exception leaves items as it was, though offsets
            // added so far remain.
            textLayout.items = lines;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

}
