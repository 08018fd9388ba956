/*
 * Plain holder pairing a name with its value as two public strings.
 */
package unnamed;

public class AboutInfo {
	public String name;
	public String value;
}
