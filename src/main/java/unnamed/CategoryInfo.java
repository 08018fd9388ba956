/*
 * Holds a category's label, link, type and an entries Vector created empty.
 */
package unnamed;

import java.util.Vector;

public class CategoryInfo {
    public String label;
    public String link;
    public String type;
    public Vector entries;

    public CategoryInfo() {
        entries = new Vector();
    }
}
