/*
 * Shows a vertically scrolled list of text lines and images, either as a plain text box (Font
 * constructor) or as a window onto a book, where each line carries a file offset. The scroll
 * position is a pixel offset of 0 or below. fireAction changes it for keys, onScroll for drag
 * deltas and onClick handles double taps. paintContent draws from the first line that the offset
 * reaches. In book mode, reaching either end of the loaded lines calls open or close on the
 * Controllable. mergeContent and mergeContentAndReset then splice in a new chunk together with
 * lines kept from the current one, and move the Book's start or end offset.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PagedTextView extends Component implements UiResources {
  /**
   * Gets open and close at chunk edges, plus setActive and reset. Only the single-line key paths
   * and the drag path check it for null.
   */
  private Controllable controller;

  private ListPair content;

  /**
   * Vertical scroll in pixels, kept at 0 or below; -40 means the content is shifted up by 40 px.
   */
  private int scrollOffset;

  private boolean dirty = false;

  private Font textFont = Font.getDefaultFont();

  /**
   * Added to the font height to give lineHeight.
   */
  private int lineSpacing;

  private int textColor = 0;// default is black

  private int backgroundColor = 0xFFFFFF;

  private ScrollBar scrollBar;

  // in px
  private int lineHeight = 0;

  /**
   * Null in simple mode. Book mode reads isAtStart, isAtEnd, layingOut and encoding from it and
   * pushes new start and end offsets into it.
   */
  private Book source;

  /**
   * Passed to the scrollbar together with the file offset of the first visible line.
   */
  private int viewTop;

  /**
   * True only for the Font constructor; it turns off chunk loading, double taps and the toggle
   * code.
   */
  private boolean simpleMode;

  // in px
  private int contentHeight = 0;

  // in px
  private int viewHeight = 0;

  /**
   * Set by the page-scroll codes and cleared when mergeContent splices in a new chunk.
   */
  public boolean scrolling = false;

  // # of lines to glue
  private int pendingCount = 0;

  /**
   * Whole lines that fit in viewHeight, recomputed before each page move and each merge.
   */
  private int pageLines = 0;

  /**
   * Time of the first tap of a possible double tap, or 0 when none is pending.
   */
  private long lastTapTime;

  private long tapTime;

  /**
   * Flipped by a double tap or by code 20, then passed to controller.setActive.
   */
  public boolean toggled;

  /**
   * Book mode: lineHeight stays 0 until setFont or setLineSpacing runs, and the scrolling and
   * painting code divides by it.
   */
  public PagedTextView(Book source) {
    this.source = source;
    setBorderVisible(false);
    scrollBar = new ScrollBar(this);
  }

  public void setViewTop(int top) {
    viewTop = top;
  }

  /**
   * The lineSpacing field stays 0 here, so a later setFont drops the extra pixel unless
   * setLineSpacing is also called.
   */
  public PagedTextView(Font font) {
    simpleMode = true;
    setBorderVisible(false);
    scrollBar = new ScrollBar(this);
    textFont = font;
    lineHeight = font.getHeight() + 1;// 添了一像素
  }

  /**
   * Counts each String as one lineHeight and each Image at its own height, summing them into
   * contentHeight for the scroll clamps. The component's own height covers only padding, because
   * paintContent takes the clip height instead.
   */
  protected void layout(int width) {
    this.width = width;
    contentHeight = 0;
    if (content.items != null) {
      for (int i = 0; i < content.items.size(); i++) {
        if (content.items.elementAt(i) instanceof String) {
          contentHeight += lineHeight;
        } else if (content.items.elementAt(i) instanceof Image) {
          contentHeight += ((Image) content.items.elementAt(i)).getHeight();
        }
      }
    }
    height = paddingTop + 0 + paddingBottom;
    laidOut = true;
  }

  /**
   * Always returns false. The view height is taken from the current clip, so it follows whatever
   * area the parent paints.
   */
  protected boolean paintContent(int x, int y, int layoutWidth, Graphics g) {
    try {
      if (content == null)
        return false;
      if (content.items != null) {
        if (content.items.size() == 0) {
          return false;
        }
        // make sure we're laid out
        if (!laidOut) {
          layout(layoutWidth);
        }
        // paint background
        int lastClipX = g.getClipX();
        int lastClipY = g.getClipY();
        int lastClipW = g.getClipWidth();
        int lastClipH = g.getClipHeight();
        int lastAreaY = y;
        height = lastClipH;
        viewHeight = height;

        g.setClip(parent.absX, parent.absY, parent.innerWidth, viewHeight);
        g.setColor(backgroundColor);
        g.fillRect(parent.absX, parent.absY, parent.innerWidth, viewHeight);

        int textOffset = 3;
        // paint items
        x = x + textOffset;
        y = y + paddingTop;
        g.setColor(textColor);
        Font originalFont = g.getFont();
        g.setFont(textFont);
        int total = content.items.size();
        // Skips the items scrolled off the top by assuming each one is a single text line. With
        // lineHeight 20 and scrollOffset -50, i is 2 and y moves down 40. That line is then drawn
        // at y-10, partly cut off at the top.
        int i = Math.abs(scrollOffset) / lineHeight;
        y = y + i * lineHeight;
        int lastY = y;
        for (; i < total; i++) {
          if (content.items.elementAt(i) instanceof String) {
            g.drawString((String) content.items.elementAt(i), x, y
                + scrollOffset, Graphics.TOP | Graphics.LEFT);
            y += lineHeight;
          } else if (content.items.elementAt(i) instanceof Image) {
            g.drawImage((Image) content.items.elementAt(i), x, y + scrollOffset,
                Graphics.TOP | Graphics.LEFT);
            y += ((Image) content.items.elementAt(i)).getHeight();
          }
          // Stops once the drawn run is more than one line taller than the clip, so lines far
          // below the view are not drawn.
          if (y - lastY > lastClipH + lineHeight) {
            break;
          }
        }
        g.setFont(originalFont);
        // The scrollbar position uses the file offset of the first fully visible line, so offsets
        // needs an entry for every item index.
        int fi = getFirstVisibleIndex();
        int pos = ((Integer) content.offsets.elementAt(fi)).intValue();
        scrollBar.updateThumb(container.screenWidth, this.height, viewTop, pos);
        scrollBar.paintContent(container.screenWidth - 4, lastAreaY, 4, g);
        // Restores the caller's clip, which was narrowed for the background fill.
        g.setClip(lastClipX, lastClipY, lastClipW, lastClipH);
      } else {
        return false;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }

  /**
   * Resets the scroll to the top and forces a layout on the next paint.
   */
  public void setContent(ListPair content) {
    scrollOffset = 0;
    this.content = content;
    laidOut = false;
    refresh();
  }

  /**
   * The clone is a newly read chunk. Direction 0 appends the first pendingCount lines of the
   * current content after it, and direction 1 puts the last pendingCount lines in front of it. Any
   * other direction leaves content unchanged but still lays it out again.
   */
  public void mergeContent(ListPair clone, int direction, boolean flag) {
    try {
      scrolling = false;
      scrollOffset = 0;
      pageLines = viewHeight / lineHeight;
      int cloneLen = clone.items.size();
      Vector items = content.items;
      Vector offsets = content.offsets;
      switch (direction) {
        case 0:
          // 粘贴之前n行至后面，n为当前屏含有的行数
          if (cloneLen + pendingCount < pageLines) {
            pendingCount = pageLines - cloneLen;
          }
          if (pendingCount > items.size())
            pendingCount = items.size();
          for (int i = 0; i < pendingCount; i++) {
            clone.items.addElement(items.elementAt(i));
          }
          for (int i = 0; i < pendingCount; i++) {
            clone.offsets.addElement(offsets.elementAt(i));
          }
          // 标签作为偏移量进行文件访问，不能变
          int lineCount = clone.items.size();
          // The new end offset is the last line's byte offset plus that line's byte length in the
          // book's encoding (UTF-16 for a BookReader). For example, offset 900 plus 24 bytes gives
          // 924.
          int lastOffset = ((Integer) clone.offsets.elementAt(lineCount - 1))
              .intValue();
          String rear = (String) clone.items.elementAt(lineCount - 1);
          int length = 0;
          if (source instanceof BookReader) {
            length = rear.getBytes("UTF-16").length;
          } else {
            length = rear.getBytes(source.encoding).length;
          }
          int endOffset = lastOffset + length;
          source.setEndOffset(endOffset);
          content = clone;
          // Scrolls so the last line sits at the bottom of the view. 25 lines of 20 px in a 200 px
          // view give -300. Content shorter than the view gives a positive value, which is reset
          // below.
          scrollOffset = -(content.items.size() * lineHeight - viewHeight);// WARNING:
                                                                           // are
                                                                           // you
                                                                           // sure
                                                                           // image
                                                                           // can
                                                                           // be
                                                                           // handled
                                                                           // here?
          if (scrollOffset > 0) // all of it fits: it starts at the top
            scrollOffset = 0;
          break;
        case 1:
          // Inserting at index 0 while walking backwards from the last line keeps the glued lines
          // in their original order.
          for (int i = 0; i < pendingCount; i++) {
            clone.items.insertElementAt(items.elementAt(items.size() - 1 - i), 0);
          }
          for (int i = 0; i < pendingCount; i++) {
            clone.offsets
                .insertElementAt(offsets.elementAt(offsets.size() - 1 - i), 0);
          }
          // The first glued line now starts the chunk, so its offset becomes the book's start
          // offset and the view starts at the top.
          int startOffset = ((Integer) clone.offsets.elementAt(0)).intValue();
          source.setStartOffset(startOffset);
          content = clone;
          scrollOffset = 0;

        default:
          break;
      }
      laidOut = false;
      refresh();

    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Works like mergeContent, but always glues one full screen of lines (at most the whole current
   * content) instead of pendingCount, and leaves scrolling unchanged.
   */
  public void mergeContentAndReset(ListPair clone, int direction) {
    try {
      scrollOffset = 0;
      pageLines = viewHeight / lineHeight;
      Vector items = content.items;
      Vector offsets = content.offsets;
      if (items.size() <= pageLines)
        pageLines = items.size();
      switch (direction) {
        case 0:
          // 粘贴之前n行至后面，n为当前屏含有的行数
          for (int i = 0; i < pageLines; i++) {
            clone.items.addElement(items.elementAt(i));
          }
          for (int i = 0; i < pageLines; i++) {
            clone.offsets.addElement(offsets.elementAt(i));
          }
          // 标签作为偏移量进行文件访问，不能变
          int lineCount = clone.items.size();
          int lastOffset = ((Integer) clone.offsets.elementAt(lineCount - 1))
              .intValue();
          String rear = (String) clone.items.elementAt(lineCount - 1);
          int length = 0;
          if (source instanceof BookReader) {
            length = rear.getBytes("UTF-16").length;
          } else {
            length = rear.getBytes(source.encoding).length;
          }
          int endOffset = lastOffset + length;
          source.setEndOffset(endOffset);
          content = clone;
          scrollOffset = -(content.items.size() * lineHeight - viewHeight);// WARNING:
                                                                           // are
                                                                           // you
                                                                           // sure
                                                                           // image
                                                                           // can
                                                                           // be
                                                                           // handled
                                                                           // here?
          if (scrollOffset > 0) // all of it fits: it starts at the top
            scrollOffset = 0;
          break;
        case 1:
          for (int i = 0; i < pageLines; i++) {
            clone.items.insertElementAt(items.elementAt(items.size() - 1 - i), 0);
          }
          for (int i = 0; i < pageLines; i++) {
            clone.offsets
                .insertElementAt(offsets.elementAt(offsets.size() - 1 - i), 0);
          }
          int startOffset = ((Integer) clone.offsets.elementAt(0)).intValue();
          source.setStartOffset(startOffset);
          content = clone;
          scrollOffset = 0;

        default:
          break;
      }
      laidOut = false;
      refresh();

    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  protected boolean fireAction(int code) {
    switch (code) {
      // scroll back one line
      case 2:
      case 12:
        // Moving past the top clamps the offset to 0 and, if a controller is set, calls close.
        scrollOffset += lineHeight;
        if (scrollOffset > 0) {
          scrollOffset = 0;

          if (controller != null) {
            controller.close();
          }
        }
        return true;
      // scroll forward one line
      case 3:
      case 18:
        scrollOffset -= lineHeight;
        // Moving past the bottom clamps the offset to viewHeight - contentHeight, or to 0 when
        // everything fits, then calls open.
        if (scrollOffset + (contentHeight - viewHeight) <= 0) {
          if (viewHeight > contentHeight) {
            scrollOffset = 0;
          } else {
            scrollOffset = viewHeight - contentHeight;
          }
          if (controller != null) {
            controller.open();
          }
        }
        return true;
      // scroll back one screen
      case 14:
        scrolling = true;
        pageLines = viewHeight / lineHeight;
        int fi = getFirstVisibleIndex();
        if (simpleMode) {
          // When there is less than one screen of lines above, jump straight to the top rather
          // than overshoot.
          if (fi - pageLines < 0) {
            scrollOffset = 0;
          } else {
            scrollOffset += lineHeight * pageLines;
          }
        } else {// in book
          if (fi - pageLines < 0) {// 头一页
            if (source.isAtStart()) {
              scrollOffset = 0;// 定在上沿
              if (fi == 0) {
                controller.close();
              }
            } else {
              pendingCount = fi;
              controller.close();
            }
          } else {
            scrollOffset += lineHeight * pageLines;
          }
        }
        return true;
      // scroll forward one screen
      case 16:
        scrolling = true;
        pageLines = viewHeight / lineHeight;
        fi = getFirstVisibleIndex();
        if (simpleMode) {
          if (fi + pageLines < content.items.size()) {
            scrollOffset -= lineHeight * pageLines;
          }
        } else {// in book
          // Fewer than two screens remain from fi. For example, 30 lines, pageLines 10 and fi 12
          // give 32 >= 30.
          if (fi + pageLines * 2 >= content.items.size()) {// 尾一页
            if (source.isAtEnd()) {

              // At the book's end, a page press after the final screen is shown calls open; before
              // that it just scrolls.
              if (fi + pageLines >= content.items.size()) {
                controller.open();
              } else {
                scrollOffset -= lineHeight * pageLines;
              }
            } else {// VIOLATION: 应转换到此方法之外...
              pendingCount = content.items.size() - pageLines - fi;
              controller.open();
            }
          } else {
            scrollOffset -= lineHeight * pageLines;
          }
        }

        return true;
      case 20:
        // Simple mode does not handle the toggle code.
        if(simpleMode)
          return false;
        toggled = !toggled;
        controller.setActive(toggled);
        return true;
      case 21:
        controller.reset();
        return true;
      default:
        return false;
    }
  }

  public void setListener(Controllable controller) {
    this.controller = controller;
  }

  public void setBackgroundColor(int backgroundColor) {
    this.backgroundColor = backgroundColor;
  }

  public void setFont(Font font) {
    this.textFont = font;
    // laidOut false makes the next paint recompute contentHeight with the new line height.
    lineHeight = this.textFont.getHeight() + lineSpacing;
    laidOut = false;
  }

  public void setTextColor(int textColor) {

    this.textColor = textColor;

  }

  public void setLineSpacing(int lineSpacing) {
    this.lineSpacing = lineSpacing;
    lineHeight = textFont.getHeight() + lineSpacing;
    laidOut = false;
  }

  /**
   * code is a pixel delta: positive moves back toward the top, negative moves forward. Simple mode
   * clamps at both ends without notifying the controller.
   */
  protected boolean onScroll(int code) {
    if (simpleMode) {
      scrollOffset += code;
      if (scrollOffset > 0) {
        scrollOffset = 0;
      } else if (scrollOffset + (contentHeight - viewHeight) <= 0) {
        if (viewHeight > contentHeight) {
          scrollOffset = 0;
        } else {
          scrollOffset = viewHeight - contentHeight;
        }
      }
      return true;
    }
    // 书已经加载完毕，避免出现未知性错误
    if (!source.layingOut) {
      scrollOffset += code;
      if (code > 0) {
        if (scrollOffset > 0) {
          scrollOffset = 0;

          if (controller != null) {
            controller.close();
          }
        }
      } else {
        if (scrollOffset + (contentHeight - viewHeight) <= 0) {
          if (viewHeight > contentHeight) {
            scrollOffset = 0;
          } else {
            scrollOffset = viewHeight - contentHeight;
          }
          if (controller != null) {
            controller.open();
          }
        }
      }
    }
    return true;
  }

  protected boolean onClick(int x, int y) {
    if (simpleMode)
      return false;
    // The first tap only records its time. A second tap within 500 ms toggles and clears both
    // times, while a slower second tap becomes the new first tap.
    if (lastTapTime == 0) {
      lastTapTime = System.currentTimeMillis();
    } else {
      tapTime = System.currentTimeMillis();
      if (tapTime - lastTapTime <= 500) {
        toggled = !toggled;
        controller.setActive(toggled);
        lastTapTime = 0;
        tapTime = 0;
      } else {
        lastTapTime = System.currentTimeMillis();
        tapTime = 0;
      }
    }
    return true;
  }

  /**
   * Rounds up, so a partly visible top line is skipped. lineHeight 20 and scrollOffset -50 give 3,
   * while paintContent starts drawing at 2.
   */
  public int getFirstVisibleIndex() {
    int fi = Math.abs(scrollOffset) / lineHeight;
    if (fi * lineHeight < Math.abs(scrollOffset)) {
      fi += 1;
    }
    return fi;
  }

}
