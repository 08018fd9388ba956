/*
 * A start (64) or end (16) tag event created by XmlReader. For a start tag, parent is the
 * enclosing open tag, so the chain of parents forms the stack of open elements. degenerated marks
 * <x/>, after which the reader produces a matching end tag. The namespace accessors return fixed
 * empty values.
 */
package unnamed;

import java.util.Vector;

/**
 * 开始标签(64)或结束标签(16)事件; 不处理命名空间
 */
public class Tag extends ParseEvent {
    Tag parent;
    String name;
    Vector attributes;
    boolean degenerated;

    public Tag(int type, Tag parent, String name, Vector attributes, boolean degenerated) {
        super(type, name);
        this.parent = parent;
        this.name = name;
        this.attributes = attributes;
        this.degenerated = degenerated;
    }

    public String getPrefix() {
        return name;
    }

    public String getNamespace() {
        return "";
    }

    public Vector getAttributes() {
        return attributes;
    }

    public boolean isEmptyTag() {
        return degenerated;
    }

    public Scope getScope() {
        return Scope.EMPTY;
    }
}
