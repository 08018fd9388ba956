/*
 * Pairs a name, offset and length with the RmsSqlEngine passed at construction.
 */
package unnamed;

class Entry  {
    public String   name;                     
    public int     offset;                    
    public int     length;                   
    private final RmsSqlEngine engine;
	  
	  Entry(RmsSqlEngine engine){
		this.engine = engine;
	  }
}
