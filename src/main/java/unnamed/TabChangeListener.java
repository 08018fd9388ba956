/*
 * Callbacks before and after a tab switch, given both indexes.
 */
package unnamed;

public interface TabChangeListener {

	public abstract boolean beforeTabChange(final int currentIndex, final int newIndex);

	public abstract void afterTabChanged(final int oldIndex, final int newIndex);
}
