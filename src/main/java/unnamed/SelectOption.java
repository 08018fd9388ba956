/*
 * One select option; selected is a string, not a boolean.
 */
package unnamed;

public class SelectOption {
    public String text;
    public String value;
    public String selected;
}
