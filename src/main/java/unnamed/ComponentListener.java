package unnamed;

public interface ComponentListener {
	public void onResult(Component c);
}
