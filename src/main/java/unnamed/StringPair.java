/*
 * A mutable pair of public strings, one name and one value.
 */
package unnamed;

/**
 * 通用字符串对
 */
public class StringPair {
    public String name;
    public String value;
}
