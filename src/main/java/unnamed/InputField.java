/*
 * Mutable record of public string fields with no behaviour of its own.
 */
package unnamed;

public class InputField {
	public String title, name, value, type, maxLength, minLength, tips;
}
