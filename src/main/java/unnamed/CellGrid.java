package unnamed;

public interface CellGrid {

	public abstract boolean isAvailable(final int x, final int y);

	public abstract void markAvailable(final int x, final int y);
}
