/*
 * Checkbox row that draws a checked or unchecked image on the left and word-wrapped text beside
 * it. layout wraps the text to the width left after padding, image and gap, and sizes the
 * component to the taller of the text block and the image. paintContent lays out on first use,
 * then draws the stored lines. Key 6 and pointer clicks flip the checked flag. The static helpers
 * wrapText and wrapInto do the line breaking and take their font and width as arguments.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SelectableBook extends Component {

    protected String text;
    /**
     * Wrapped lines produced by layout and read by paintContent.
     */
    protected String[] lines;
    protected int textHeight;
    /**
     * Inner width after left and right padding; the image width and gap are taken off again when
     * wrapping.
     */
    protected int availableWidth;

    private int lineSpacing; // 固定两行之间的间距
    private int firstLine; // 第一显示行
    private Image checkedImage;
    private Image uncheckedImage;
    /**
     * Width of checkedImage, used both as the text indent and as the slot the unchecked image is
     * centred in.
     */
    private int imageWidth;
    private boolean checked;

    public SelectableBook(String text) {

        this.lineSpacing = 5;
        this.checked = false;
        this.text = text;
        this.color = 0x000000;

        // If either image fails, the error is printed and that image is simply not drawn.
        try {
            this.checkedImage = Image.createImage("/check.png");
            this.uncheckedImage = Image.createImage("/uncheck.png");
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.paddingTop = 10;
        this.paddingBottom = 10;
    }

    public void paint(int x, int y, int availableWidth, Graphics g) {
        this.paintContent(x, y, availableWidth, g);
    }

    // 绘制内容
    public boolean paintContent(int x, int y, int availableWidth, Graphics g) {
        // With null text nothing is drawn, not even the checkbox image.
        if (this.text != null) {
            if (!this.laidOut) {
                this.layout(availableWidth);
            }

            // The caller's colour is saved here and restored after drawing.
            int color = g.getColor();
            int lineHeight = this.font.getHeight() + this.lineSpacing;

            if (this.hasBackground) {
                g.setColor(this.bgColor);
                g.fillRect(x, y, availableWidth, this.height);
            }

            if (this.checked) {
                if (this.checkedImage != null) {
                    // The checked image is drawn flush left, while the unchecked one is centred in
                    // imageWidth. Both are vertically centred in the full height.
                    g.drawImage(this.checkedImage, x, y + (this.height - this.checkedImage.getHeight()) / 2,
                            Graphics.LEFT | Graphics.TOP);
                }
            } else {
                if (this.uncheckedImage != null) {
                    g.drawImage(this.uncheckedImage, x + (this.imageWidth - this.uncheckedImage.getWidth()) / 2,
                            y + (this.height - this.uncheckedImage.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
                }
            }

            int currentY = y + this.paddingTop;
            // Drawing starts at firstLine, which defaults to 0. Each line sits 3 pixels down in
            // its slot and is indented by imageWidth.
            for (int i = this.firstLine; i < this.lines.length; ++i) {
                String line = this.lines[i];
                int lineX = x;
                int lineY = currentY + 3;
                g.setColor(0x000000);
                g.drawString(line, lineX + this.imageWidth, lineY, Graphics.LEFT | Graphics.TOP);
                currentY += lineHeight;
            }
            g.setColor(color);
        }

        return false;
    }

    protected void layout(int availableWidth) {
        this.availableWidth = availableWidth - this.paddingLeft - this.paddingRight;
        this.width = availableWidth;

        // Without checkedImage, imageWidth and imageHeight stay 0 and the text uses the full inner
        // width.
        int imageHeight = 0;
        if (this.checkedImage != null) {
            try {
                this.imageWidth = this.checkedImage.getWidth();
                imageHeight = this.checkedImage.getHeight();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // This branch leaves laidOut unset, so it runs again on the next layout request.
        if (this.text == null && this.checkedImage != null) {
            this.textHeight = this.checkedImage.getHeight();
            this.height = this.textHeight + this.paddingTop + this.paddingBottom;
        } else {
            String[] lines = wrapText(this.text, this.font, this.availableWidth - this.imageWidth - this.gap);

            int lineHeight = this.font.getHeight();
            // Spacing sits between lines only. For 3 lines with a 20-pixel font and spacing 5: 3 *
            // 25 - 5 = 70, and the height becomes 70 + 20 padding = 90.
            this.textHeight = lines.length * (lineHeight + this.lineSpacing) - this.lineSpacing;
            int totalMargin = this.paddingTop + this.paddingBottom;
            this.height = Math.max(this.textHeight, imageHeight) + totalMargin;
            this.lines = lines;
            this.laidOut = true;
        }
    }

    public static String[] wrapText(String text, Font font, int availableWidth) {
        // A non-positive width cannot hold anything, so the text comes back as one unbroken line.
        if (availableWidth <= 0)
            return new String[] { text };

        boolean hasManualLineBreaks = text.indexOf('\n') != -1;
        int textWidth = font.stringWidth(text);
        if (textWidth <= availableWidth && !hasManualLineBreaks) {
            return new String[] { text };
        } else {
            CommandList lines = new CommandList();
            // Without manual breaks the text is trimmed and wrapped as a single paragraph.
            if (!hasManualLineBreaks) {
                text = text.trim();
                wrapInto(text, font, textWidth, availableWidth, lines, true);
            } else {
                char[] chars = text.toCharArray();
                char lastChar = ' ';
                int line = 0;

                for (int j = 0; j < chars.length; ++j) {
                    lastChar = chars[j];

                    // Each '\n' ends a segment without including it, and the last character also
                    // ends one. For "ab\ncd": "ab" is taken at index 2, and "cd" at index 4.
                    if (lastChar == '\n' || j == chars.length - 1) {
                        String substring = null;
                        if (j == chars.length - 1) {
                            substring = new String(chars, line, j + 1 - line);
                        } else {
                            substring = new String(chars, line, j - line);
                        }

                        textWidth = font.stringWidth(substring);
                        // A segment that fits is kept whole; a wider one is broken further by
                        // wrapInto.
                        if (textWidth <= availableWidth) {
                            lines.add(substring);
                        } else {
                            wrapInto(substring, font, textWidth, availableWidth, lines, true);
                        }

                        line = j + 1;
                    }
                }

                // A text ending in '\n' gets an extra empty line.
                if (lastChar == '\n') {
                    lines.add("");
                }
            }

            // CommandList serves here only as a growable list that is converted to an array.
            String[] result = (String[]) lines.toArray(new String[lines.size()]);
            return result;
        }
    }

    public static void wrapInto(String text, Font font, int textWidth, int aAvailableWidth, CommandList aList,
            boolean breakInWord) {
        // 需要将文本转换成字符数组
        char[] chars = text.toCharArray();

        int lastIndex = 0;

        int lastSpace = -1;// 上一个空格的位置
        int lineWidth = 0;// 换行的宽度
        int widthAtSpace = 0;

        boolean searching = true;

        for (int i = 0; i < chars.length; ++i) {
            char c = chars[i];
            lineWidth += font.charWidth(c);

            // The width of the characters before i is compared with the limit. Example, with equal
            // 1-pixel characters and width 5, on "hello world": the space at 5 is recorded, then
            // at i = 6 the width 6 > 5 breaks at the space, giving "hello" and later "world".
            if (font.charsWidth(chars, lastIndex, i - lastIndex) > aAvailableWidth && i > 0) {
                if (breakInWord) {
                    if (lastSpace == -1) {
                        // With no space yet, the line backs up one character so it ends before the
                        // one that overflowed. A single-character line is kept as it is, so every
                        // pass makes progress.
                        if (i - lastIndex > 1 && font.stringWidth(new String(chars, lastIndex, i - lastIndex)) > aAvailableWidth) {
                            --i;
                        }

                        aList.add(new String(chars, lastIndex, i - lastIndex));
                        lastIndex = i;
                        lineWidth = 0;
                    } else {
                        // Breaking at the recorded space drops the space itself, and the next line
                        // starts just after it.
                        lineWidth -= widthAtSpace;
                        aList.add(new String(chars, lastIndex, lastSpace - lastIndex));
                        lastIndex = lastSpace + 1;
                        lastSpace = -1;
                    }
                } else {
                    // Backs up to a space or parenthesis to break at. If none is found by index 1,
                    // it breaks where the overflow occurred.
                    if (lastSpace == -1) {
                        --i;
                        int breakIndex = i;

                        // 向前查找空格或括号作为断行位置
                        while (searching) {
                            if (i > 1) {
                                if (chars[i] != ' ' && chars[i] != '(' && chars[i] != ')') {
                                    --i;
                                } else {
                                    aList.add(new String(chars, lastIndex, i - lastIndex));
                                    lastIndex = i;
                                    lineWidth = 0;
                                    break;
                                }
                            } else {
                                aList.add(new String(chars, lastIndex, breakIndex - lastIndex));
                                lastIndex = breakIndex;
                                lineWidth = 0;
                                i = breakIndex;
                                break;
                            }
                        }
                    } else {
                        lineWidth -= widthAtSpace;
                        aList.add(new String(chars, lastIndex, lastSpace - lastIndex));
                        lastIndex = lastSpace + 1;
                        lastSpace = -1;
                    }
                }
            } else if (c == ' ' || c == '\t') {
                // A space or tab is recorded only when it did not itself trigger a break.
                lastSpace = i;
                widthAtSpace = lineWidth;
            }
        }

        // Whatever follows the last break is always appended as the final line.
        aList.add(new String(chars, lastIndex, chars.length - lastIndex));
    }

    public boolean isChecked() {
        return this.checked;
    }

    public void setChecked(boolean checked){
        this.checked = checked;
    }

    protected boolean fireAction(int keyCode) {
        // Key 6 toggles the check and repaints; other keys return false.
        if(keyCode == 6){
            this.checked = !this.checked;
            this.refresh();
            return true;
        }
        return false;
    }

    protected boolean onClick(int localX, int localY) {
        // A click also turns off the background fill and toggles the flag.
        this.hasBackground = false;
        this.checked = !this.checked;
        return true;
    }
}
