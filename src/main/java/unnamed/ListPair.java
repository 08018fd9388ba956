package unnamed;

import java.util.Vector;

public class ListPair {
    
    /** 项目集合 */
    public Vector items = new Vector();
    /** 标签集合 */
    public Vector labels = new Vector();
}
