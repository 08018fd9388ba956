/*
 * The constructor stores the three values as given; each node's prev links it to the one created
 * before it.
 */
package unnamed;

/**
 * 输出器的元素栈: 上一层, 命名空间作用域, 元素名
 */
public class XmlWriterState {
    XmlWriterState prev;
    Scope scope;
    String tag;

    public XmlWriterState(XmlWriterState prev, Scope scope, String tag) {
        this.prev = prev;
        this.scope = scope;
        this.tag = tag;
    }
}
