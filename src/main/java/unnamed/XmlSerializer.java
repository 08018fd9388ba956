/*
 * Adds namespace prefix handling to a Writer; subclasses supply raw attribute, element start, end
 * and text output. namespaces.scope is the chain of prefix-to-URI bindings in force, and both
 * qualified methods resolve prefixes through it. Attributes in an unbound namespace get a new p0,
 * p1, ... prefix declared on the spot. Elements are opened and then given xmlns declarations for
 * bindings added beyond the current scope.
 */
package unnamed;

import java.io.IOException;
import java.io.Writer;

public abstract class XmlSerializer extends Writer {

    protected XmlWriterState namespaces = new XmlWriterState(null, Scope.EMPTY, null);

    public abstract void writeAttribute(String key, String value) throws IOException;

    public void writeQualifiedAttribute(String namespace, String key, String value) throws IOException {
        if (namespace == null || "".equals(namespace)) {
            writeAttribute(key, value);
        } else {
            String prefix = namespaces.scope.lookupName(namespace);
            // An empty prefix counts as unbound because an unprefixed attribute is in no namespace
            // under XML namespace rules.
            if (prefix == null || prefix.equals("")) {
                // generate the first unused prefix p0, p1, ...
                for (int index = 0; ; ) {
                    // If p0 is already bound, index runs 0 then 1 and the prefix becomes p1.
                    prefix = new StringBuffer().append("p").append(index++).toString();
                    if (namespaces.scope.lookupValue(prefix) == null) break;
                }
                // Pushed onto the shared scope, so later attributes in the same namespace reuse
                // the prefix.
                namespaces.scope = new Scope(namespaces.scope, prefix, namespace);
                writeAttribute(new StringBuffer().append("xmlns:").append(prefix).toString(), namespace);
            }
            writeAttribute(new StringBuffer().append(prefix).append(":").append(key).toString(), value);
        }
    }

    public void writeQualifiedElement(Scope outer, String namespace, String local) throws IOException {
        if (outer == null) {
            outer = namespaces.scope;
        }
        if (namespace == null) {
            namespace = "";
        }
        String prefix = outer.lookupName(namespace);
        // An unbound namespace becomes the default: an empty-prefix binding is pushed onto the
        // local chain only, not the shared scope.
        if (prefix == null) {
            prefix = "";
            outer = new Scope(outer, prefix, namespace);
        }
        String name = prefix.length() == 0 ? local : new StringBuffer().append(prefix).append(':').append(local).toString();
        // Taken before writeElementStart so the loop compares against the bindings in force before
        // this element.
        Scope oldScope = namespaces.scope;
        writeElementStart(outer, name);
        if (outer != oldScope) {
            // declare every namespace binding added since the old scope
            Scope current = outer;
            for (; ; ) {
                String currentName = current.getName();
                String currentValue = current.getValue();
                // Declared only if this binding is not shadowed in outer and differs from
                // oldScope's: default urn:a over an old default urn:b writes xmlns="urn:a".
                if (outer.lookupValue(currentName).equals(currentValue)) {
                    if (!currentValue.equals(oldScope.lookupValue(currentName))) {
                        writeAttribute(currentName.equals("") ? "xmlns" : new StringBuffer().append("xmlns:").append(currentName).toString(), currentValue);
                    }
                }
                current = current.getParent();
                // Walks from outer toward the root and stops at oldScope; if oldScope is not an
                // ancestor, it walks the whole chain.
                if (current == null || current == oldScope) break;
            }
        }
    }

    protected abstract void writeElementStart(Scope outer, String name) throws IOException;

    public abstract void endElement() throws IOException;

    public abstract void writeCharacterData(int type, String text) throws IOException;

}
