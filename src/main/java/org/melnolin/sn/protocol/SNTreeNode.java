package org.melnolin.sn.protocol;

import java.util.ArrayList;
import java.util.List;

import org.melnolin.sn.protocol.message.Variable;

/**
 * A node of the tree of {@link Variable}s that a message description builds: each node holds one variable
 * and the nodes of the variables nested in it (lists, data structures).
 */
public class SNTreeNode {

	private Variable userObject;
	private SNTreeNode parent;
	private final List<SNTreeNode> children = new ArrayList<>();
	/**
	 * Fixed at creation; the public constructors always allow children.
	 */
	private final boolean allowsChildren;

	public SNTreeNode() {
		this(null);
	}

	public SNTreeNode(Variable userObject) {
		this(userObject, true);
	}

	protected SNTreeNode(Variable userObject, boolean allowsChildren) {
		this.userObject = userObject;
		this.allowsChildren = allowsChildren;
	}

	public Variable getUserObject() {
		return userObject;
	}

	public void setUserObject(Variable userObject) {
		this.userObject = userObject;
	}

	public SNTreeNode getParent() {
		return parent;
	}

	/**
	 * Appends a child, removing it from its former parent first.
	 * @param child the node to append
	 */
	public void add(SNTreeNode child) {
		if (!allowsChildren)
			throw new IllegalStateException("node does not allow children");
		// A node has one parent at most: it is detached first, so it never sits in two child
		// lists. Adding a child to its own parent moves it to the end.
		if (child.parent != null)
			child.parent.remove(child);
		child.parent = this;
		children.add(child);
	}

	public void remove(SNTreeNode child) {
		// The parent link is cleared only if the child was in this node's list.
		if (children.remove(child))
			child.parent = null;
	}

	public SNTreeNode getChildAt(int index) {
		return children.get(index);
	}

	public int getChildCount() {
		return children.size();
	}

	/**
	 * @return the children of this node, in order
	 */
	public List<SNTreeNode> children() {
		// Returns the live list; adding to it directly does not set the child's parent.
		return children;
	}
}
