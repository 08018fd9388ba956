/*
 * Single-method callback interface that is handed a Component through onResult.
 */
package unnamed;

public interface ResultListener {
	public void onResult(Component c);
}
