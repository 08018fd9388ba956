/*
 * Writes XML text to a Writer. writeElementStart pushes an XmlWriterState onto namespaces and
 * leaves the start tag open. Attributes may be written only while the tag is open, and any
 * content, flush or close writes its '>'. endElement writes " />" if nothing was written inside
 * the element, or else the end tag saved in the state, and then pops the state.
 */
package unnamed;

import java.io.IOException;
import java.io.Writer;

/**
 * 把元素树写成XML文本
 */
public class MarkupWriter extends XmlSerializer {

    protected Writer writer;
    // 开始标签的 '>' 尚未写出
    protected boolean pending;

    public MarkupWriter(Writer writer) {
        this.writer = writer;
    }

    protected void checkPending() throws IOException {
        if (pending) {
            writer.write('>');
            pending = false;
        }
    }

    public void writeAttribute(String name, String value) throws IOException {
        if (!pending) {
            throw new RuntimeException("can't add attributes after start element");
        }
        // Values go through HtmlEscaper mode 1; text in write uses mode 0.
        writer.write(" " + name + "=\"" + HtmlEscaper.escape(value, 1) + "\"");
    }

    protected void writeElementStart(Scope scope, String name) throws IOException {
        namespaces = new XmlWriterState(namespaces, scope, name);
        checkPending();
        writer.write("<" + name);
        pending = true;
    }

    // 结束当前元素
    public void endElement() throws IOException {
        // Fails when no element is open.
        if (namespaces == null) {
            throw new RuntimeException("too many closing tags!");
        }
        if (pending) {
            writer.write(" />");
            pending = false;
        } else {
            writer.write("</" + namespaces.tag + ">");
        }
        namespaces = namespaces.prev;
    }

    /**
     * Type 1 writes a comment, 2 a DOCTYPE and 32 a processing instruction; the text is written
     * unescaped, and any other type writes nothing.
     */
    public void writeCharacterData(int type, String text) throws IOException {
        checkPending();
        if (type == 1) {
            writer.write("<!--" + text + "-->");
        } else if (type == 2) {
            writer.write("<!DOCTYPE " + text + ">");
        } else if (type == 32) {
            writer.write("<?" + text + "?>");
        }
    }

    public void write(char[] buf, int start, int len) throws IOException {
        checkPending();
        writer.write(HtmlEscaper.escape(new String(buf, start, len), 0));
    }

    public void flush() throws IOException {
        checkPending();
        writer.flush();
    }

    public void close() throws IOException {
        // flush runs first so that an open start tag gets its '>'.
        flush();
        writer.close();
    }
}
