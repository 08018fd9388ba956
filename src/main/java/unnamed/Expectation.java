package unnamed;

import java.io.IOException;

public abstract class Expectation {

    protected boolean enabled = true;

    public ParseEvent expect(int wanted,String ns,String name)throws IOException{
             if (matches(wanted,ns,name)) {
                    return (receiveResponse());
                }
                else{
                    throw(new PositionException("unexpected: "+ peekResponse(),null,peekResponse().getIndex(),-1));
                }

    }

    abstract public ParseEvent peekResponse()throws IOException;

    abstract public ParseEvent receiveResponse()throws IOException;
    /**
     * Checks whether the next event has the wanted type and, when given,
     * the wanted namespace and name.
     */
    public boolean matches(int wanted,String ns,String name)throws IOException{
        ParseEvent response=peekResponse();
        return response.getType()==wanted&&(ns==null||ns.equals(response.getNamespace()))&&(name==null||name.equals(response.getPrefix()));
    }


}
