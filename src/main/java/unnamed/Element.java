package unnamed;

import java.io.IOException;
import java.util.Vector;

public class Element extends MarkedText {

    protected String namespace;
    protected String name;
    protected Vector attributes;
    protected MarkedText parent;
    protected Scope style;

    public Element init(MarkedText parent, String namespace,
            String name, Vector attributes) {
        this.parent = parent;
        return this;
    }

    public Element createElement(String namespace, String name) {

        if (parent == null) {
            return super.createElement(namespace, name);
        }

        return parent.createElement(namespace,
                name);
    }

    public XmlAttribute getAttribute(int i) {

        return (XmlAttribute) this.attributes.elementAt(i);
    }

    public XmlAttribute getValue(String s) {
        return findAttribute("", s);
    }

    public XmlAttribute findAttribute(String s, String s1) {
        int i = count();
        for (int j = 0; j < i; j++) {
            XmlAttribute attribute = getAttribute(j);
            String s2 = attribute.getName();
            if (s1.equals(s2)
                    && (s == null || s
                            .equals(attribute.getPrefix()))) {
                return attribute;
            }
        }

        return null;
    }

    public int count() {
        return attributes != null ? attributes.size() : 0;
    }

    public Vector getAttributes() {
        return attributes;
    }

    public String getName() {
        return name;
    }

    public String getNamespace() {
        return namespace;
    }

    public Scope getStyle() {
        return style;
    }

    public String getAttributeValue(String s) {
        XmlAttribute attribute = findAttribute("", s);
        return attribute != null ? attribute.getValue() : null;
    }

    public void parse(Expectation e) throws IOException {

        Tag tag = (Tag) e.receiveResponse();
        name = tag.getPrefix();
        namespace = tag.getNamespace();
        attributes = tag.getChildren();
        setStyle(tag.getScope());
        super.parse(e);
        if (tag != null && !tag.isEmptyTag() && size() == 0) {
            addElement(
                    256, "");
        }
        e.expect(
                16, tag.getNamespace(),
                tag.getPrefix());
    }

    public void setAttributes(Vector vector) {
        attributes = vector;
    }

    protected void setParent(MarkedText markeditems) {
        parent = markeditems;
        if (init(parent, namespace, name, attributes) != this) {
            throw new RuntimeException("init must return this");
        } else {
            return;
        }
    }

    public void setStyle(Scope scope) {
        style = scope;
    }

    public void writeTo(XmlSerializer writer) throws IOException {

        Scope scope = getStyle();
        writer.writeQualifiedElement(scope, getNamespace(), getName());
        XmlAttribute attribute;

        for (int i = 0, subCount = count(); i < subCount; i++) {
            attribute = getAttribute(i);
            writer.writeQualifiedAttribute(attribute.getPrefix(), attribute.getName(),
                    attribute.getValue());
        }
        writeElements(writer);
        writer.finishDocument();
    }
}
