/*
 * A form item that draws an optional label above a one-line bordered box showing the current
 * value, and edits that value on a full-screen TextBox. A click inside the box width, or
 * fireAction(6), builds the TextBox and shows it on the stored Display. commandAction then keeps
 * or discards the typed text and returns to the containing screen's canvas. layout must run before
 * painting because it sets height and innerWidth, and paintContent runs it lazily.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

/**
 * 文本输入项组件 - 带标签的输入框，点击打开全屏输入
 */
public class TextInputItem extends Component implements CommandListener {
    private String label;       // 标签文字
    private String value;       // 当前输入值
    private int maxLength;      // 最大字符数
    private TextBox textBox;    // 全屏输入组件
    private boolean editing;    // 是否正在编辑
    /**
     * Wraps within 0 to 24 when moved by actions 4 and 5.
     */
    private int charIndex = 0;  // 当前字符索引
    private Display display;
    /**
     * Passed to the TextBox as its constraints.
     */
    private int inputMode = 0;
    private boolean focused2 = false;

    public TextInputItem(String label, String value, int maxLength, Display display) {
        this.label = label;
        this.value = value;
        this.maxLength = maxLength;
        this.paddingTop = 6;
        this.paddingBottom = 2;
        this.gap = 2;
        this.paddingLeft = 5;
        this.paddingRight = 5;
        this.display = display;
    }

    public void setInputMode(int mode) {
        this.inputMode = mode;
    }

    public void setMaxLength(int len) {
        this.maxLength = len;
    }

    public String getValue() {
        return value;
    }

    /**
     * 绘制内容：标签上方 + 下方输入框
     */
    protected boolean paintContent(int x, int y, int availableWidth, Graphics g) {
        if (!this.laidOut) {
            this.layout(availableWidth);
        }

        int boxY;

        // 绘制标签
        if (this.label != null && this.label.trim().length() > 0) {
            g.setColor(0x686869);
            g.drawString(this.label, this.paddingLeft + x, this.paddingTop + y, Graphics.TOP | Graphics.LEFT);
            // The box starts below the label, at y + paddingTop + one font height + gap.
            boxY = y + (this.paddingTop + this.font.getHeight()) + this.gap;

            // 绘制输入框边框
            g.setColor(0x9b9b9b);
            // The box is one font height tall and innerWidth wide; the - 1 keeps the right border
            // inside that width.
            g.drawRoundRect(x + this.paddingLeft, boxY, this.innerWidth - 1, this.font.getHeight(), 3, 3);

            // 绘制文字
            g.setColor(0);
            if (this.value != null) {
                int clipX = g.getClipX();
                int clipY = g.getClipY();
                int clipWidth = g.getClipWidth();
                int clipHeight = g.getClipHeight();

                // Clip to the box so that a value wider than the box is cut off, then restore the
                // caller's clip for later items.
                g.setClip(x + this.paddingLeft, boxY, this.innerWidth, this.height);
                g.drawString(this.value, x + this.paddingLeft + 2, boxY, Graphics.TOP | Graphics.LEFT);
                g.setClip(clipX, clipY, clipWidth, clipHeight);
            }
        }
        else {
            // 无标签时直接绘制输入框
            g.setColor(0x686869);
            boxY = y + this.paddingTop;

            g.setColor(0x9b9b9b);
            g.drawRoundRect(x + this.paddingLeft, boxY, this.innerWidth - 1, this.font.getHeight(), 3, 3);

            g.setColor(0);
            if (this.value != null) {
                int clipX = g.getClipX();
                int clipY = g.getClipY();
                int clipWidth = g.getClipWidth();
                int clipHeight = g.getClipHeight();

                g.setClip(x + this.paddingLeft, boxY, this.innerWidth, this.height);
                g.drawString(this.value, x + this.paddingLeft + 2, boxY, Graphics.TOP | Graphics.LEFT);
                g.setClip(clipX, clipY, clipWidth, clipHeight);
            }
        }

        return false;
    }

    /**
     * 布局计算
     */
    protected void layout(int availableWidth) {
        if (this.label != null && this.label.trim().length() > 0) {
            // With a 16-pixel font this gives 6 + 32 + 2 + 2 = 42 pixels with a label, and 6 + 16
            // + 2 + 2 = 26 without one.
            this.height = this.paddingTop + 2 * this.font.getHeight() + this.gap + this.paddingBottom;
        }
        else {
            this.height = this.paddingTop + this.font.getHeight() + this.gap + this.paddingBottom;
        }

        this.width = availableWidth;
        // With padding of 5 on each side, a width of 240 leaves an innerWidth of 230.
        this.innerWidth = this.width - this.paddingLeft - this.paddingRight;
        this.laidOut = true;
    }

    /**
     * 点击区域判断
     */
    protected boolean onClick(int x, int y) {
        // Only an x strictly between paddingLeft and the box's right edge counts, so with
        // innerWidth 230, x must be 6 to 234; y is not checked.
        boolean result = this.paddingLeft < x && x < this.paddingLeft + this.innerWidth
                ? this.fireAction(6)
                : false;
        return result;
    }

    /**
     * 动作处理：6 打开全屏输入，4/5 前后切换字符索引
     */
    protected boolean fireAction(int actionCode) {
        if (actionCode == 6 && !this.editing) {
            // 打开全屏文本输入
            this.textBox = new TextBox(null, "", this.maxLength, this.inputMode);

            // 如果不是焦点状态，预填旧值
            if (!this.isFocused()) {
                this.textBox.setString(this.value != null ? this.value : ""); // MIDP: null = empty (MicroEmulator throws)
            }

            // 添加命令
            this.textBox.addCommand(new Command("确定", Command.OK, 1));
            this.textBox.addCommand(new Command("取消", Command.CANCEL, 2));

            // This item receives the OK and Cancel presses through commandAction.
            this.textBox.setCommandListener(this);

            // 设置初始值
            this.textBox.setString(this.value != null ? this.value : "");

            // 切换到输入界面
            if (this.display != null) {
                this.display.setCurrent(this.textBox);
            }
            return true;
        }
        else if (actionCode == 4) {
            // 上一个字符索引
            this.charIndex--;
            if (this.charIndex < 0) {
                // Stepping back from 0 wraps to 24.
                this.charIndex = 24;
            }
            this.refresh();
            return true;
        }
        else if (actionCode == 5) {
            // 下一个字符索引
            this.charIndex++;
            if (this.charIndex > 24) {
                // Stepping past 24 wraps to 0.
                this.charIndex = 0;
            }
            this.refresh();
            return true;
        }
        else {
            // Any other code, or 6 while editing is set, is not handled and returns false.
            return false;
        }
    }

    /**
     * 全屏输入确认/取消回调
     */
    public void commandAction(Command command, Displayable displayable) {
        // Commands are told apart by type, not by object, so any OK-type command commits the text.
        if (command.getCommandType() == Command.OK) {
            // 确定：获取输入值
            this.value = this.textBox.getString();

            // 返回上级界面
            BaseScreen container = this.getContainer();
            if (container != null && this.display != null) {
                // Returning to the container's canvas needs both a container and a Display;
                // otherwise the text box stays on screen.
                this.display.setCurrent(container.canvas);
            }
            else {
                System.out.println("screen is null");
            }
        }
        else if (command.getCommandType() == Command.CANCEL) {
            // 取消：保持原值
            BaseScreen container = this.getContainer();
            if (container != null && this.display != null) {
                this.display.setCurrent(container.canvas);
            }
            else {
                System.out.println("screen is null");
            }
        }
    }

    /**
     * 焦点管理
     */
    public boolean isFocused() {
        return this.focused2;
    }

    public void setFocused(boolean focused) {
        this.focused2 = focused;
    }
}
