package unnamed;

/**
 * 书籍信息
 */
public class BookInfo {
	public String id;
	public String name;
	public String authorName;
	public String coverUrl;
	public String summary;
}
