/*
 * Holds one mutable String so a callee can pass a string back.
 */
package unnamed;

public class StringHolder {
    public String value;
}
