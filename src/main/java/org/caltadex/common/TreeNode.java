/*
 * A tree node holding an id, name, URL, target, parent id, sort index and a list of children.
 * getXStream returns an XStream instance set up to read and write nodes under the element name
 * "node".
 */
package org.caltadex.common;

import java.util.ArrayList;
import java.util.List;

import com.thoughtworks.xstream.XStream;

/**
 * 树节点（菜单树、组织树），可由XStream从/menu/tree_*.xml读入
 */
public class TreeNode {
	private String nodeId;
	private String name;
	private String url;
	private String target;
	private String parentId;
	private int sortIndex;
	private List<TreeNode> children;

	/**
	 * Builds a fresh instance on each call, so configuring one does not affect another.
	 */
	public static XStream getXStream() {
		XStream xstream = new XStream();
		xstream.alias("node", TreeNode.class);
		// Permits TreeNode under XStream's type security so that XML naming this type can be
		// deserialized.
		xstream.allowTypes(new Class[] { TreeNode.class });
		return xstream;
	}

	public void addChildNode(TreeNode node) {
		getChildren().add(node);
	}

	/**
	 * The list is created lazily, so getChildren never returns null, even after setChildren(null)
	 * or XML input that has no children.
	 */
	public List<TreeNode> getChildren() {
		if (children == null) {
			children = new ArrayList<TreeNode>();
		}
		return children;
	}

	public void setChildren(List<TreeNode> children) {
		this.children = children;
	}

	public String getNodeId() {
		return nodeId;
	}

	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public int getSortIndex() {
		return sortIndex;
	}

	public void setSortIndex(int sortIndex) {
		this.sortIndex = sortIndex;
	}
}
