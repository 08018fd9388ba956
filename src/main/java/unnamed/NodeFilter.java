/*
 * Returns a new Vector holding, in order, only those children of an Element that are themselves
 * Element instances; other nodes are dropped.
 */
package unnamed;

import java.util.Vector;

/**
 * 节点过滤工具 - 只保留元素类型的子节点
 */
public class NodeFilter {

    /**
     * 获取元素的所有子元素
     */
    public static Vector childElements(Element elem) {
        Vector result = new Vector();
        int count = elem.size();
        for (int i = 0; i < count; i++) {
            Object node = elem.elementAt(i);
            if (node instanceof Element) {
                result.addElement(node);
            }
        }
        return result;
    }
}
