/*
 * Plain holder of a rectangle's position and size.
 */
package unnamed;

/** 维护一个矩形结构. */
public class Rect {
    int x;
    int y;
    int width;
    int height;
}
