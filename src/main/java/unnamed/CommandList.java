/*
 * Gives a CLDC Vector collection-style add, get, remove, append and insert methods, each
 * forwarding to the matching Vector element method.
 */
package unnamed;

import java.util.Vector;

/**
 * 命令/组件/字符串列表（CLDC 的 Vector 没有 add/get/remove 等方法）
 */
public class CommandList extends Vector {

	public boolean add(Object o) {
		addElement(o);
		return true;
	}

	public Object get(int index) {
		return elementAt(index);
	}

	public Object remove(int index) {
		Object o = elementAt(index);
		removeElementAt(index);
		return o;
	}

	public boolean remove(Object o) {
		return removeElement(o);
	}

	public void append(Object o) {
		addElement(o);
	}

	public void insert(int index, Object o) {
		insertElementAt(o, index);
	}

	/**
	 * copyInto writes into the given array, so it must hold at least size() elements; no larger
	 * array is made.
	 */
	public Object[] toArray(Object[] a) {
		copyInto(a);
		return a;
	}
}
