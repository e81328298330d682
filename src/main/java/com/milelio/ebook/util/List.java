/*
 * A singly linked list of objects with a movable cursor, currNode. The insert, delete and lookup
 * methods all update firstNode, lastNode and elementCount, and most of them also reposition the
 * cursor. Callers walk the list by calling firstElement or lastElement to place the cursor, then
 * getNext repeatedly until it returns null.
 */
package com.milelio.ebook.util;

public class List {

	// List的索引是从0索引开始

	// ListNode数量
	private int elementCount = 0;

	/**
	 * The cursor used by getNext; firstElement, lastElement, indexOf and the add and delete
	 * methods move it.
	 */
	private ListNode currNode = null;

	private ListNode lastNode = null;

	private ListNode firstNode = null;

	// ListNode内部类
	class ListNode {
		Object data;

		ListNode next;

		ListNode(Object o) {
			data = o;
			next = null;
		}

		ListNode(Object o, ListNode nextNode) {
			data = o;
			next = nextNode;
		}
	}

	/**
	 * 在List首部添加元素
	 * 
	 * @param insertItem
	 */
	public void insertAtFront(Object insertItem) {
		if (firstNode == null) {
			// In an empty list the new node is first, last and current at once, so later appends
			// and getNext have a start point.
			firstNode = lastNode = currNode = new ListNode(insertItem);
		} else {
			firstNode = new ListNode(insertItem, firstNode);
		}
		elementCount++;
	}

	/**
	 * 在List尾部添加元素
	 * 
	 * @param insertItem
	 */
	public void addElement(Object insertItem) {
		if (firstNode == null) {
			lastNode = firstNode = currNode = new ListNode(insertItem);
		} else {
			// Links the new node after the old tail and makes it the tail in one chained
			// assignment; the cursor moves to it.
			lastNode = lastNode.next = new ListNode(insertItem);
			currNode = lastNode;
		}
		elementCount++;
	}

	/**
	 * 从List首部删除元素
	 * 
	 * @return Object
	 */
	public Object delFromFront() {
		Object removeItem = null;
		if (firstNode != null) {
			removeItem = firstNode.data;
			// With one node left, both ends must be cleared so that isEmpty and later inserts see
			// an empty list.
			if (firstNode.equals(lastNode)) {
				firstNode = lastNode = null;
			} else {
				firstNode = firstNode.next;
			}
			elementCount--;
			currNode = firstNode;
		}
		return removeItem;
	}

	/**
	 * 从List尾部删除元素
	 * 
	 * @return Object
	 */
	public Object delFromBack() {
		Object removeItem = null;
		if (firstNode != null) {
			removeItem = lastNode.data;
			if (firstNode.equals(lastNode)) {
				firstNode = lastNode = currNode = null;
			} else {
				// 找到next是lastNode的movePoObject为前一个点
				ListNode movePoObject = firstNode;
				while (movePoObject.next != lastNode) {
					movePoObject = movePoObject.next;
				}
				lastNode = movePoObject;
				movePoObject.next = null;// 重点,需要手动设null
				currNode = lastNode;
			}
			elementCount--;
		}
		return removeItem;
	}

	/**
	 * 判断List元素是否为空
	 * 
	 * @return boolean
	 */
	public boolean isEmpty() {
		return firstNode == null;
	}

	/**
	 * 删除List中所有元素
	 * 
	 */
	public void removeAllElements() {
		while (firstNode != null)
			delFromFront();
		elementCount = 0;
	}

	/**
	 * 获取List中最后一个元素
	 * 
	 * @return Object
	 */
	public Object lastElement() {
		Object c = null;
		if (lastNode == null) {
			c = null;
		} else {
			currNode = lastNode;
			c = currNode.data;
		}

		return c;
	}

	/**
	 * 获取List中第一个元素
	 * 
	 * @return Object
	 */
	public Object firstElement() {
		Object c = null;
		if (firstNode == null) {
			c = null;
		} else {
			currNode = firstNode;
			c = currNode.data;
		}

		return c;
	}

	/**
	 * 获取当前元素的下一个元素
	 * 
	 * @return Object
	 */
	public Object getNext() {
		Object obj;

		// Returns null both for an empty list and when the cursor is on the last node, so null
		// also means the end of a walk.
		if (firstNode == null)
			obj = null;
		else if (currNode.next == null)
			obj = null;
		else {
			currNode = currNode.next;
			obj = currNode.data;
		}
		return obj;
	}

	/**
	 * 从List中删除指定元素
	 * 
	 * @return true or false
	 */
	public boolean removeElement(Object obj) {
		boolean ret = false;
		if (firstNode == null) {
			return ret;
		}
		// 保存当前结点指针
		ListNode tmpListNode = currNode;
		// 指向查找前向结点的指针
		ListNode pNode = firstNode;
		if (obj.equals(pNode.data)) {
			if (firstNode.equals(lastNode)) {
				firstNode = lastNode = null;
			} else {
				firstNode = firstNode.next;
			}
			currNode = firstNode;
			ret = true;
		} else {
			while (pNode != null && pNode.next != null) {
				if (obj.equals(pNode.next.data)) {
					// Unlinks the match by skipping over it; if it was the tail, the node before
					// it becomes the new lastNode.
					pNode.next = pNode.next.next;
					if (pNode.next == null) {
						lastNode = pNode;
					}
					ret = true;
					break;
				}
				pNode = pNode.next;
			}
			if (ret) {
				currNode = pNode;
			} else {
				currNode = tmpListNode;
			}
		}

		if (ret) {
			elementCount--;
		}

		return ret;
	}

	/**
	 * 获取Object在List中的索引
	 * 
	 * @param data
	 * @return int 不存在时返回-1
	 */
	public int indexOf(Object data) {
		int index = -1;

		if (firstNode != null) {
			currNode = firstNode;

			while (currNode != null) {
				index++;

				if (currNode.data.equals(data)) {
					break;
				}

				currNode = currNode.next;
			}

			if (currNode == null) {
				index = -1;
			}
		}

		return index;
	}

	/**
	 * 在指定索引位置插入元素
	 * 
	 * @param data
	 * @param index
	 * @return void
	 */
	public void insert(Object data, int index) {
		ListNode mTmpListNode = firstNode;
		int moveIndex = 0;
		// 遍历List Nodem,找到结尾或跳到指定位置结束
		while (mTmpListNode != null && moveIndex < index - 1) {
			mTmpListNode = mTmpListNode.next;
			moveIndex++;
		}

		// mTmpListNode==null不能插入,如果是空List,则可插入
		if (mTmpListNode == null && firstNode != null) {
			return;
		}

		ListNode newInsertNode = new ListNode(data);

		// Index 0 and the empty list both put the new node at the head, whatever index was given.
		if (firstNode == null || index == 0) {// 空List或在开头插入
			newInsertNode.next = firstNode;
			if (firstNode == null) {
				lastNode = currNode = newInsertNode;
			}
			firstNode = newInsertNode;
		} else {
			newInsertNode.next = mTmpListNode.next;
			// 在最后一个位置插入
			if (mTmpListNode.next == null) {
				lastNode = newInsertNode;
			}
			mTmpListNode.next = newInsertNode;
		}
		elementCount++;
	}

}
