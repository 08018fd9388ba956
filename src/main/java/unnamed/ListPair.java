/*
 * Holder of two public Vectors, items and offsets, each created empty.
 */
package unnamed;

import java.util.Vector;

public class ListPair {
    
    /** 项目集合 */
    public Vector items = new Vector();
    /** 偏移集合 */
    public Vector offsets = new Vector();
}
