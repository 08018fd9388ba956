/*
 * An XML element node that keeps its name, namespace, attribute vector, scope and parent. parse
 * reads a start tag from the parser, lets the superclass read the children, and then demands the
 * matching closing event. writeTo serializes in the same shape: start tag, attributes, children
 * and end. Attribute lookups scan the vector linearly, and element creation is delegated along the
 * parent chain.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

public class Element extends MarkedText {

    protected String namespace;
    protected String name;
    protected Vector attributes;
    protected MarkedText parent;
    protected Scope scope;

    /**
     * Only parent is stored here and the other arguments are ignored; setParent requires the
     * result to be this.
     */
    public Element init(MarkedText parent, String namespace,
            String name, Vector attributes) {
        this.parent = parent;
        return this;
    }

    /**
     * Delegates to the parent when there is one, so creation follows the parent chain; an element
     * without a parent uses the superclass version.
     */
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

    public XmlAttribute getValue(String name) {
        return findAttribute("", name);
    }

    /**
     * A null namespace matches any prefix; otherwise the attribute's prefix must equal it. The
     * first match in vector order wins, and null comes back when nothing matches or there are no
     * attributes.
     */
    public XmlAttribute findAttribute(String namespace, String name) {
        int i = count();
        for (int j = 0; j < i; j++) {
            XmlAttribute attribute = getAttribute(j);
            String attributeName = attribute.getName();
            if (name.equals(attributeName)
                    && (namespace == null || namespace
                            .equals(attribute.getPrefix()))) {
                return attribute;
            }
        }

        return null;
    }

    public int count() {
        // A null attribute vector counts as zero attributes.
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

    public Scope getScope() {
        return scope;
    }

    public String getAttributeValue(String name) {
        XmlAttribute attribute = findAttribute("", name);
        return attribute != null ? attribute.getValue() : null;
    }

    public void parse(Expectation parser) throws IOException {

        // The first event must be a Tag, or the cast throws; the element's name is taken from the
        // tag's prefix.
        Tag tag = (Tag) parser.readEvent();
        name = tag.getPrefix();
        namespace = tag.getNamespace();
        attributes = tag.getAttributes();
        setScope(tag.getScope());
        super.parse(parser);
        // A non-empty tag that produced no children gets one child of type 256 with empty text.
        if (tag != null && !tag.isEmptyTag() && size() == 0) {
            addElement(
                    256, "");
        }
        // After the children, the next event must be type 16 with the same namespace and prefix as
        // the opening tag.
        parser.expect(
                16, tag.getNamespace(),
                tag.getPrefix());
    }

    public void setAttributes(Vector vector) {
        attributes = vector;
    }

    protected void setParent(MarkedText container) {
        parent = container;
        // Subclasses that override init must return this; any other result throws.
        if (init(parent, namespace, name, attributes) != this) {
            throw new RuntimeException("init must return this");
        } else {
            return;
        }
    }

    public void setScope(Scope scope) {
        this.scope = scope;
    }

    public void writeTo(XmlSerializer writer) throws IOException {

        Scope scope = getScope();
        writer.writeQualifiedElement(scope, getNamespace(), getName());
        XmlAttribute attribute;

        // Attributes are written before writeElements because they belong to the start tag.
        for (int i = 0, subCount = count(); i < subCount; i++) {
            attribute = getAttribute(i);
            writer.writeQualifiedAttribute(attribute.getPrefix(), attribute.getName(),
                    attribute.getValue());
        }
        writeElements(writer);
        writer.endElement();
    }
}
