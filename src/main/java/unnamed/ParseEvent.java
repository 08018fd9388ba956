/*
 * A base parse event holding a type code, text and a line number that starts at -1. Attribute
 * access goes through getAttributes, which throws here, so count, find and findIn work only in
 * subclasses that override it. getPrefix and getNamespace return null by default.
 */
package unnamed;

import java.util.Vector;

public class ParseEvent {
    int type;
    String text;
    int lineNumber;

    public ParseEvent(int type, String text) {
        lineNumber = -1;
        this.type = type;
        this.text = text;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    public int getType() {
        return type;
    }

    public XmlAttribute find(String name) {
        return findIn("", name);
    }

    /**
     * A null prefix matches attributes with any prefix; find passes "" rather than null, so it
     * requires that exact prefix.
     */
    public XmlAttribute findIn(String prefix, String name) {
        Vector attributes = getAttributes();
        for (int i = 0, attributeCount = count(); i < attributeCount; i++) {
            XmlAttribute attribute = (XmlAttribute) attributes.elementAt(i);
            String attributeName = attribute.getName();
            if (attributeName.equals(name)
                    && (prefix == null || prefix.equals(attribute.getPrefix()))) {
                return attribute;
            }
        }
        return null;
    }

    public int count() {

        Vector vector = getAttributes();
        return vector == null ? 0 : vector.size();
    }

    public Vector getAttributes() {
        throw new RuntimeException("Method not supported for the given event type!");
    }

    public String getPrefix() {
        return null;
    }

    public String getNamespace() {
        return null;
    }

    public String getText() {
        return text;
    }

    public String toString() {
        return (new StringBuffer("ParseEvent type=")).append(type).append(" text='").append(text).append("'").toString();
    }
}
