/*
 * Escapes text for HTML: '>', '<' and '&' always, '"' only when flag bit 1 is set, and characters
 * from 0x80 up as decimal references when NON_ASCII_FLAG (2) is set.
 */
package unnamed;

public class HtmlEscaper
{
    public static int NON_ASCII_FLAG = 0x02;

    public static String escape(String s, int flags)
    {
        int i = 0;
        int len = s.length();
        char ch = 0;
        StringBuffer buf = new StringBuffer(s.length());
        for (i = 0; i < len; i++)
        {
            ch = s.charAt(i);
            switch(ch)
            {
                case '>':
                    buf.append("&gt;");
                    break;
                case '<':
                    buf.append("&lt;");
                    break;
                case '&':
                    buf.append("&amp;");
                    break;
                case '"':
                    if ((flags & 1) != 0)
                    {
                        buf.append("&quot;");
                    }
                    else
                    {
                        buf.append('"');
                    }
                    break;
                default:
                    // With flags 3, "a\"é" becomes a&quot;&#233;; with flags 0 only the three
                    // always-escaped characters change.
                    if (ch >= 0x80 && (flags & NON_ASCII_FLAG) != 0)
                    {
                        buf.append("&#" + (int)ch + ";");
                    }
                    else
                    {
                        buf.append(ch);
                    }
                    break;
            }
        }
        return buf.toString();
    }


}
