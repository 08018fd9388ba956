/*
 * Paging info kept as strings; none of the numbers are parsed here.
 */
package unnamed;

public class PageInfo {
	public String type, pageIndex, pageCount, totalCount, position, center, autoHide;
}
