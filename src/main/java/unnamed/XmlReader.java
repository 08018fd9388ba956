/*
 * Pull parser over a Reader with one character and one event of lookahead. peekEvent parses and
 * caches the next event, and readEvent and next return it and clear the cache. Open elements form
 * a stack through current and Tag.parent, so end tags must match by name, and reaching end of
 * input with an element open is an error. Text resolves the five named entities and numeric
 * character references; errors are PositionExceptions carrying the current line.
 */
package unnamed;

import java.io.IOException;
import java.io.Reader;
import java.util.Vector;

/**
 * XML拉式解析器(不处理命名空间). 事件类型: 1 注释, 2 DOCTYPE, 8 文档结束,
 * 16 结束标签, 32 处理指令, 64 开始标签, 128 文本, 256 空白
 */
public class XmlReader extends Expectation {

    /**
     * Name and replacement pairs, searched two at a time: &amp; matches index 4 and becomes the
     * character at index 5.
     */
    private static final String[] ENTITIES = {"lt", "<", "gt", ">", "amp", "&", "quot", "\"", "apos", "'"};

    private Reader reader;
    // 预读的字符, -2 表示没有
    private int peek = -2;
    /**
     * Incremented by readChar for each consumed newline; a peeked newline does not count until it
     * is read.
     */
    private int line = 1;
    // 预读的事件
    private ParseEvent next;
    // 当前打开的元素
    private Tag current;
    // <x/> 之后还要补一个结束标签
    private boolean endPending;

    public XmlReader(Reader reader) {
        this.reader = reader;
    }

    public ParseEvent peekEvent() throws IOException {
        if (next == null) {
            next = parseEvent();
            // Records the line reached after parsing, which is where the event ends.
            next.lineNumber = line;
        }
        return next;
    }

    public ParseEvent readEvent() throws IOException {
        ParseEvent event = peekEvent();
        next = null;
        return event;
    }

    public ParseEvent next() throws IOException {
        return readEvent();
    }

    private ParseEvent parseEvent() throws IOException {
        // The end tag owed for <x/> is returned before any more input is read.
        if (endPending) {
            endPending = false;
            return closeTag(current.name);
        }
        int c = peekChar();
        if (c == -1) {
            if (current != null) {
                throw error("End tag missing: </" + current.name + ">");
            }
            return new ParseEvent(8, null);
        }
        if (c != '<') {
            String text = readText('<');
            // Text with any character above space is type 128; otherwise it is whitespace, type
            // 256.
            for (int i = 0; i < text.length(); i++) {
                if (text.charAt(i) > ' ') {
                    return new ParseEvent(128, text);
                }
            }
            return new ParseEvent(256, text);
        }
        // Consumes '<' and reads the next character to decide which kind of markup follows.
        readChar();
        c = readChar();
        if (c == '/') {
            String name = readName();
            skipWhitespace();
            expect(">");
            return closeTag(name);
        } else if (c == '?') {
            return new ParseEvent(32, readTo("?>"));
        } else if (c == '!') {
            if (peekChar() == '-') {
                expect("--");
                return new ParseEvent(1, readTo("-->"));
            } else if (peekChar() == '[') {
                expect("[CDATA[");
                return new ParseEvent(128, readTo("]]>"));
            }
            expect("DOCTYPE");
            skipWhitespace();
            StringBuffer buf = new StringBuffer();
            // A nested '<' raises the level, so <!DOCTYPE a [<!ELEMENT a ANY>]> ends only at its
            // second '>'.
            for (int level = 1; ; buf.append((char) c)) {
                c = readChar();
                if (c == -1) {
                    throw error("Unexpected EOF");
                } else if (c == '<') {
                    level++;
                } else if (c == '>' && --level == 0) {
                    return new ParseEvent(2, buf.toString());
                }
            }
        }
        // Not markup: the character just read starts the tag name, so it is put back into peek.
        peek = c;
        String name = readName();
        Vector attributes = new Vector();
        // Attributes run until '>' or '/'; each needs a quoted value, which readText reads up to
        // the matching quote and readChar then consumes.
        while (true) {
            skipWhitespace();
            c = peekChar();
            if (c == '>' || c == '/') {
                break;
            }
            String attrName = readName();
            skipWhitespace();
            expect("=");
            skipWhitespace();
            int quote = readChar();
            if (quote != '"' && quote != '\'') {
                throw error("Quote expected after " + attrName + "=");
            }
            attributes.addElement(new XmlAttribute(null, attrName, readText(quote)));
            readChar();
        }
        // A '/' here means <x/>: the '>' must follow, and the end tag is queued for the next
        // parseEvent.
        endPending = readChar() == '/';
        if (endPending) {
            expect(">");
        }
        // The new tag becomes current even when empty; the queued end tag pops it again.
        current = new Tag(64, current, name, attributes, endPending);
        return current;
    }

    private Tag closeTag(String name) throws IOException {
        // Only the innermost open element may close; a mismatch or a stray end tag throws.
        if (current == null || !current.name.equals(name)) {
            throw error("Unexpected end tag </" + name + ">");
        }
        current = current.parent;
        // The end tag's parent is the element that is open after the pop.
        return new Tag(16, current, name, null, false);
    }

    private String readName() throws IOException {
        StringBuffer buf = new StringBuffer();
        // A name stops at whitespace, control characters, EOF (-1), quotes, or any of < > / = ? !;
        // an empty name is an error.
        for (int c = peekChar(); c > ' ' && "<>/=?!\"'".indexOf(c) == -1; c = peekChar()) {
            buf.append((char) readChar());
        }
        if (buf.length() == 0) {
            throw error("Name expected");
        }
        return buf.toString();
    }

    // 读到分隔符(不读入)为止, 并解析实体
    private String readText(int delimiter) throws IOException {
        StringBuffer buf = new StringBuffer();
        for (int c = peekChar(); c != delimiter; c = peekChar()) {
            if (c == -1) {
                // EOF ends text content normally but is an error inside an attribute value.
                if (delimiter == '<') {
                    break;
                }
                throw error("Unexpected EOF");
            }
            readChar();
            if (c == '&') {
                // The reference runs to the next ';'; #65 and #x41 both yield 'A', and non-numeric
                // digits throw NumberFormatException.
                String code = readTo(";");
                if (code.startsWith("#x")) {
                    c = Integer.parseInt(code.substring(2), 16);
                } else if (code.startsWith("#")) {
                    c = Integer.parseInt(code.substring(1));
                } else {
                    int i = 0;
                    while (i < ENTITIES.length && !ENTITIES[i].equals(code)) {
                        i += 2;
                    }
                    if (i == ENTITIES.length) {
                        throw error("Unresolved entity &" + code + ";");
                    }
                    c = ENTITIES[i + 1].charAt(0);
                }
            }
            buf.append((char) c);
        }
        return buf.toString();
    }

    // 读到结束串为止, 返回其前的内容
    private String readTo(String end) throws IOException {
        StringBuffer buf = new StringBuffer();
        int n = end.length();
        for (int i = 0; i < n; ) {
            // Compares the last n buffered characters with the terminator, where i counts how many
            // already match; any mismatch resets i and reads another character. For "-->", the
            // buffer ab--> matches and becomes ab.
            if (buf.length() >= n && buf.charAt(buf.length() - n + i) == end.charAt(i)) {
                i++;
                continue;
            }
            i = 0;
            int c = readChar();
            if (c == -1) {
                throw error("Unexpected EOF");
            }
            buf.append((char) c);
        }
        buf.setLength(buf.length() - n);
        return buf.toString();
    }

    private void expect(String s) throws IOException {
        for (int i = 0; i < s.length(); i++) {
            if (readChar() != s.charAt(i)) {
                throw error("'" + s + "' expected");
            }
        }
    }

    private void skipWhitespace() throws IOException {
        // Every character up to and including space counts as whitespace.
        while (peekChar() != -1 && peekChar() <= ' ') {
            readChar();
        }
    }

    private int peekChar() throws IOException {
        // -2 marks an empty slot, because -1 is the Reader's EOF value.
        if (peek == -2) {
            peek = reader.read();
        }
        return peek;
    }

    private int readChar() throws IOException {
        int c = peekChar();
        peek = -2;
        if (c == '\n') {
            line++;
        }
        return c;
    }

    private PositionException error(String msg) {
        // The column is passed as -1; only lines are tracked.
        return new PositionException(msg, null, line, -1);
    }
}
