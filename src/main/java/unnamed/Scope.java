/*
 * A singly linked chain of name/value bindings in which lookups walk from this scope out through
 * its parents. lookupValue finds the nearest binding for a name, and lookupName finds a name bound
 * to a value.
 */
package unnamed;

public class Scope
{
    public static final Scope EMPTY = new Scope(null, "", "");
    
    String name;
    String value;
    Scope parent;
    
    
    public Scope(Scope parent, String key, String value)
    {
        this.parent = parent;
        this.name = key;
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


    public Scope getParent()
    {
        return parent;
    }
    
    
    /**
     * A null name throws NullPointerException.
     */
    public String lookupValue(String name)
    {
        Scope s = this;
        do
        {
            if (name.equals(s.name))
            {
                return s.value;
            }
            s = s.parent;
        }
        while(s != null);
        return null;
    }
    
    
    public String lookupName(String value)
    {
        Scope s = this;
        do
        {
            // A name counts only if it is not shadowed. With outer x="1" and inner x="2",
            // lookupName("1") from the inner scope returns null.
            if (value.equals(s.value) && value.equals(lookupValue(s.name)))
            {
                return s.name;
            }
            s = s.parent;
        }
        while(s != null);
        return null;
    }
    
}
