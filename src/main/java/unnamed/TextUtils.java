/*
 * Static string helpers: a UTF-8 digest rendered as hex, a splitter on a separator string, and
 * word wrapping to a pixel width. wrapText splits text at newlines and passes each line wider than
 * the limit to wrapSegment. wrapSegment appends the broken pieces to a CommandList, which wrapText
 * then copies into an array.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;

public class TextUtils {
   private TextUtils() {
   }

   public static String hashUtf8(String input) {
      String result = "";

      try {
         Base64Codec digest = new Base64Codec(null);
         digest.update(input.getBytes("UTF-8"));
         byte[] hash = digest.digest();
         result = Base64Codec.toHex(hash);
      } catch (Exception e) {
         // On any failure the empty string set above is returned.
         e.printStackTrace();
      }

      return result;
   }

   public static String[] split(String original, String separator) {
      Vector nodes = new Vector();
      int oldIndex = 0;
      int index = original.indexOf(separator);
      int i;
      // Without a separator the whole input comes back as one element; a leading separator or two
      // separators in a row yield empty parts.
      if(index < 0) {
         return new String[]{original};
      } else {
         // index < original.length() holds whenever index is not -1, so the loop runs until no
         // separator remains.
         while(index < original.length() && index != -1) {
            nodes.addElement(original.substring(oldIndex, index));
            oldIndex = index + separator.length();
            index = original.indexOf(separator, index + separator.length());
         }

         // a trailing separator adds no empty last part
         index = original.indexOf(separator, original.length() - separator.length());
         if(index < 0) {
            nodes.addElement(original.substring(oldIndex));
         }

         String[] parts = new String[nodes.size()];

         for(i = 0; i < nodes.size(); ++i) {
            parts[i] = (String)nodes.elementAt(i);
         }

         return parts;
      }
   }

   public static String[] wrapText(String src, Font f, int width) {
      // A width of zero or less turns wrapping off.
      if(width <= 0) {
         return new String[]{src};
      } else {
         boolean has_cr = src.indexOf('\n') != -1;
         int sourceW = f.stringWidth(src);
         // Text that fits and has no newline is returned as a single line.
         if(sourceW > width || has_cr) {
            CommandList lines = new CommandList();
            int start;
            int i;
            String line;
            if(!has_cr) {
               // Without newlines the text is trimmed first, so spaces at the ends take no width.
               wrapSegment(src.trim(), f, sourceW, width, lines, true);
            } else {
               char[] builder = src.toCharArray();
               start = 0;
               char c = ' ';

               for(i = 0; i < builder.length; ++i) {
                  c = builder[i];
                  // Splits at each newline; the last character ends the final line and is kept in
                  // it. For example, "ab\ncd" yields "ab" and "cd".
                  if(c == '\n' || i == builder.length - 1) {
                     if(i == builder.length - 1) {
                        line = new String(builder, start, i + 1 - start);
                     } else {
                        line = new String(builder, start, i - start);
                     }

                     int sourceW1 = f.stringWidth(line);
                     if(sourceW1 <= width) {
                        lines.add(line);
                     } else {
                        wrapSegment(line, f, sourceW1, width, lines, true);
                     }

                     start = i + 1;
                  }
               }

               // Text that ends in a newline gets a trailing empty line.
               if(c == '\n') {
                  lines.add("");
               }
            }

            String[] result = new String[lines.size()];
            result = (String[])lines.toArray(result);
            return result;
         } else {
            return new String[]{src};
         }
      }
   }

   public static void wrapSegment(String src, Font f, int sourceW, int width, CommandList strings, boolean allowCharWrapping) {
      char[] array = src.toCharArray();
      int start = 0;
      int best = -1;
      int bestW = 0;
      int strLength = 0;

      for(int i = 0; i < array.length; ++i) {
         char c = array[i];
         strLength += f.charWidth(c);
         // Measures characters start to i-1, so a break happens once the line before the current
         // character is wider than width; best holds the last space or tab seen.
         if(f.charsWidth(array, start, i - start) > width && i > 0) {
            int i0;
            if(allowCharWrapping) {
               if(best != -1) {
                  strLength -= bestW;
                  // Breaks at the last space, which is dropped because start moves past it. With
                  // 3-pixel characters and width 10, "ab cd ef" gives "ab", "cd", "ef".
                  strings.add(new String(array, start, best - start));
                  start = best + 1;
                  best = -1;
               } else {
                  // With no space, the piece is cut one character earlier while it is still too
                  // wide: with 3-pixel characters and width 10, "abcdef" gives "abc" and "def".
                  if(i - start > 1 && f.stringWidth(new String(array, start, i - start)) > width) {
                     --i;
                  }

                  strings.add(new String(array, start, i - start));
                  start = i;
                  strLength = 0;
               }
            } else if(best != -1) {
               strLength -= bestW;
               strings.add(new String(array, start, best - start));
               start = best + 1;
               best = -1;
            } else {
               --i;
               i0 = i;

               // step back to the last space or bracket, else cut at the width limit
               for(boolean flag = true; flag; --i) {
                  if(i <= 1) {
                     strings.add(new String(array, start, i0 - start));
                     start = i0;
                     strLength = 0;
                     i = i0;
                     break;
                  }

                  if(array[i] == ' ' || array[i] == '(' || array[i] == ')') {
                     strings.add(new String(array, start, i - start));
                     start = i;
                     strLength = 0;
                     break;
                  }
               }
            }
         } else if(c == ' ' || c == '\t') {
            best = i;
            bestW = strLength;
         }
      }

      // The remainder is always added, so an empty src yields one empty line.
      strings.add(new String(array, start, array.length - start));
   }
}
