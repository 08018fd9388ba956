/*
 * Holds the name, value and optional prefix of one XML attribute; a null prefix is stored as
 * empty.
 */
package unnamed;

public class XmlAttribute {
    String name;
    String value;
    String prefix;

    public XmlAttribute(String prefix, String name, String value){
		this.prefix = prefix == null ? "" : prefix;
		this.name = name;
		this.value = value;
    }

    public String getValue()
    {
		return value;
    }
    
    public String getName()
    {
		return name;
    }

    public String getPrefix()
    {
		return prefix;
    }

    /**
     * Prefix "a", name "b" and value "c" give {a}b="c"; with an empty prefix, b="c".
     */
    public String toString()
    {
		return (!prefix.equals("") ? "{" + prefix + "}" + name : name) + "=\"" + value + "\"";
    }
}
