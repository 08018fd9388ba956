/*
 * Plain public holder for a label, its value and a hint.
 */
package unnamed;

public class TextEntry {
    public String label;
    public String value;
    public String hint;
    
}
