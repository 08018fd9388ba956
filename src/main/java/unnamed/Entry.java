package unnamed;

class Entry  {
    public String   label;                    
    public int     level;                    
    public int     position;                 
    private final RmsSqlEngine engine;
	  
	  Entry(RmsSqlEngine engine){
		this.engine = engine;
	  }
}
