package unnamed;

import java.util.Vector;

public class ParseEvent {
    int type;
    String text;
    int index;

    public ParseEvent(int type, String text) {
        index = -1;
        this.type = type;
        this.text = text;
    }

    public int getIndex() {
        return index;
    }

    public int getType() {
        return type;
    }

    public XmlAttribute find(String name) {
        return findIn("", name);
    }

    public XmlAttribute findIn(String prefix, String name) {
        Vector attributes = getChildren();
        for (int i = 0, attributeCount = count(); i < attributeCount; i++) {
            XmlAttribute attribute1 = (XmlAttribute) attributes.elementAt(i);
            String attributeName = attribute1.getName();
            if (attributeName.equals(name)
                    && (prefix == null || prefix.equals(attribute1.getPrefix()))) {
                return attribute1;
            }
        }
        return null;
    }

    public int count() {

        Vector vector = getChildren();
        return vector == null ? 0 : vector.size();
    }

    public Vector getChildren() {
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
