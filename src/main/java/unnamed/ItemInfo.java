package unnamed;

public class ItemInfo {

	public String title = "";

	public String author = "";

	public String cover = "";
	
	public String path;

	public int kind;

	public int size;

	public String remark = "";

}
