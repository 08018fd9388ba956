/*
 * Declares read access to the four integer edges of a rectangle.
 */
package unnamed;

public  interface  Bounds {
 
	public int  getLeft();
	public int  getTop();
	public int  getRight();
	public int getBottom();
	
}
