/*
 * Mutable record of chapter title, author, link, text, chapter index, offset and date.
 */
package unnamed;

public class Bookmark {

	public String chapterTitle = "";

	public String author = "";

	public String chapterLink = "";
	
	public String text;

	public int chapterIndex;

	public int offset;

	public String date = "";

}
