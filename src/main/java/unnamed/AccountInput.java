/*
 * Holds one form input's settings; length limits are kept as strings.
 */
package unnamed;

/**
 * 帐户充值表单的输入框
 */
public class AccountInput {
	public String name;
	public String label;
	public String type;
	public String maxLength;
	public String minLength;
}
