/*
 * Abstract base for reading events from a stream of parse events. Subclasses supply peekEvent and
 * readEvent, and expect peeks first, consuming the event only when it matches. On a mismatch it
 * throws a PositionException carrying the peeked event's line number.
 */
package unnamed;

import java.io.IOException;

public abstract class Expectation {

    protected boolean enabled = true;

    public ParseEvent expect(int wanted,String ns,String name)throws IOException{
             if (matches(wanted,ns,name)) {
                    return (readEvent());
                }
                else{
                    throw(new PositionException("unexpected: "+ peekEvent(),null,peekEvent().getLineNumber(),-1));
                }

    }

    abstract public ParseEvent peekEvent()throws IOException;

    abstract public ParseEvent readEvent()throws IOException;
    /**
     * Checks whether the next event has the wanted type and, when given,
     * the wanted namespace and name.
     */
    public boolean matches(int wanted,String ns,String name)throws IOException{
        ParseEvent event=peekEvent();
        // A null ns or name matches anything. The name is compared against the event's getPrefix
        // value.
        return event.getType()==wanted&&(ns==null||ns.equals(event.getNamespace()))&&(name==null||name.equals(event.getPrefix()));
    }


}
