/*
 * Reads and maintains menus in b_menu. It builds per-user menu lists and trees from role links,
 * answers whether a URL is public, and handles a batch-delete command. buildMenuTree links an
 * already ordered list in one pass, while loadChildrenNodes queries each node's children
 * recursively. Role checks join b_menu through b_rolemenu and b_userrole to b_user by login id.
 */
package com.peldevia.common.repository.support;

import com.peldevia.common.repository.DataRepositoryJDBC;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.caltadex.common.DataObject;
import org.caltadex.common.GlobalConfig;
import org.caltadex.common.NamedQuery;
import org.caltadex.common.OperationException;
import org.caltadex.common.TreeNode;
import org.caltadex.common.utils.ExBeanUtils;
import org.caltadex.common.utils.ExCacheUtils;
import org.caltadex.common.utils.ExStringUtils;
import org.springframework.stereotype.Repository;

@Repository("sysMenuRepository")
public class SysMenuRepository extends DataRepositoryJDBC 
{
	public SysMenuRepository()
	{
		this(0, "system");
	}

	public SysMenuRepository(int clientId, String loginUserId) 
	{
		super(clientId, loginUserId);

		this.masterTable = "b_menu";
		this.masterTablePK = "menuId";

		setUpTableColumns();
		setOrderBy("menuId desc");
		NamedQuery namedQuery = new NamedQuery("queryMenuTree", true);
		addNamedQuery(namedQuery);

		namedQuery = new NamedQuery("queryMenuItemTree", true);
		addNamedQuery(namedQuery);

		// The all filter uses the condition 1=0, which is false for every row.
		namedQuery = new NamedQuery("all", "1=0");
		addNamedQuery(namedQuery);
	}

	/**
	 * Returns menu rows keyed by menuUrl from the DataDictCache entry MenuData. When that entry is
	 * absent, it reads every row and builds the map, skipping rows without a URL; a later row
	 * replaces an earlier one with the same URL.
	 */
	public Map getMenuUrlCacheData() 
	{
		Map menuCacheMap = (Map) ExCacheUtils.getData("DataDictCache",
				"MenuData");
		if (menuCacheMap == null)
		{
			menuCacheMap = new DataObject();
			String sql = "Select * from " + this.masterTable;
			List<Map<String, Object>> rowList = this.jdbcTemp
					.queryForList(sql);
			for (Map row : rowList) 
			{
				String menuUrl = (String) row.get("menuUrl");
				if (menuUrl != null) 
				{
					menuCacheMap.put(menuUrl, row);
				}
			}
		}

		return menuCacheMap;
	}

	/**
	 * 根据Url判断是否为公共目录
	 */
	public boolean isPublicMenu(String requestUrl) 
	{
		// A URL counts as public unless its row has isPublic equal to N in any case; an unknown
		// URL or a null flag also counts as public.
		Map menuUrlCacheMap = getMenuUrlCacheData();
		Map menuData = (Map) menuUrlCacheMap.get(requestUrl);
		if (menuData != null) 
		{
			String isPublic = (String) menuData.get("isPublic");
			if ((isPublic != null) && ("N".equalsIgnoreCase(isPublic))) 
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns false here, so this class does not pick the whole-subsystem query below.
	 */
	protected boolean isSuperAdmin(String loginId) 
	{
		return false;
	}

	/**
	 * 根据登录Id获取指定角色的可供菜单操作
	 */
	public List getMenuItemListByRole(String subSystem, String loginId) 
	{
		Object[] params = null;
		// distinct drops repeats when several of a user's roles grant the same menu.
		String sql = new StringBuilder()
				.append("Select distinct a.menuId, a.menuName, a.menuUrl, a.target, a.menutype, a.seqno, a.subSystem from ")
				.append(this.masterTable).append(" a inner join ")
				.append(reName("b_rolemenu"))
				.append(" b on a.menuId = b.menuId ").append(" inner join ")
				.append(reName("b_userrole"))
				.append(" d on b.roleId = d.roleId ").append(" inner join ")
				.append(reName("b_user"))
				.append(" e on e.userid = d.userid ")
				.append(" where loginId = ? and a.subsystem= ? order by a.seqno ")
				.toString();
		params = new Object[] { loginId, subSystem };

		if (isSuperAdmin(loginId)) 
		{
			sql = "Select distinct a.menuId, a.menuName, a.menuUrl, a.target, a.menutype, a.seqno, a.subSystem from "
					+ this.masterTable
					+ " a where subsystem = ? order by a.seqno ";
			params = new Object[] { subSystem };
		}
		// With both arguments null, every menu is returned regardless of role.
		if ((subSystem == null) && (loginId == null)) 
		{
			sql = "Select distinct a.menuId, a.menuName, a.menuUrl, a.target, a.menutype, a.seqno, a.subSystem from "
					+ this.masterTable
					+ " a where 1=1 order by a.seqno ";
			params = new Object[] {};
		}
		List list = queryDataBySQL(sql, params);
		return list;
	}

	/**
	 * 获取指定父节点的菜单选项
	 */
	public List getMenuItemListByParentId(int parentId, String loginId) 
	{
		Object[] params = null;
		String sql = new StringBuilder()
				.append("Select distinct a.menuId, a.menuName, a.menuUrl, a.target, a.menutype, a.seqno, a.subSystem, a.parentId from ")
				.append(this.masterTable).append(" a inner join ")
				.append(reName("b_rolemenu"))
				.append(" b on a.menuId = b.menuId ").append(" inner join ")
				.append(reName("b_userrole"))
				.append(" d on b.roleId = d.roleId ").append(" inner join ")
				.append(reName("b_user"))
				.append(" e on e.userid = d.userid ")
				.append(" where loginId = ? and a.parentId = ? order by a.seqno ")
				.toString();

		params = new Object[] { loginId, parentId };

		// The configuration value keyed by the login id is read as a role string; if it contains
		// Super, the role joins are dropped and every child of the parent is returned.
		String role = GlobalConfig.getConfigValue(loginId);
		if ((role != null) && (role.contains("Super"))) 
		{
			sql = "Select a.menuId, a.menuName, a.menuUrl, a.target, a.menutype, a.seqno, a.subSystem, a.parentId from "
					+ this.masterTable
					+ " a where parentId = ? order by a.seqno ";
			params = new Object[] { parentId };
		}
		List list = queryDataBySQL(sql, params);
		return list;
	}

	public int findMenuIdByUrl(String url) 
	{
		Map rowData = findOne("menuUrl = ?", new Object[] { url });
		if (rowData.get("menuId") != null)
			return ExStringUtils.getIntValue(rowData.get("menuId"));
		return -1;
	}

	/**
	 * The root menu id comes from a numeric parentId, else from the menu whose URL is # plus
	 * treeName, else 0. For parentId abc with no matching #treeName menu, both steps give -1 and
	 * the root becomes 0. Children then load recursively under a root with target mainFrame and no
	 * URL.
	 */
	public TreeNode getMenuTreeByRole(String treeName, String parentId,
                                         String userId) {
		TreeNode rootNode = new TreeNode();
		rootNode.setNodeId("0");
		rootNode.setTarget("mainFrame");

		int menuId = -1;
		if (parentId != null) {
			menuId = ExStringUtils.parseInt(parentId, -1);
		}
		if (menuId < 0) {
			menuId = findMenuIdByUrl("#" + treeName);
		}
		if (menuId < 0) {
			menuId = 0;
		}
		if (menuId >= 0) {
			rootNode.setNodeId(String.valueOf(menuId));
			loadChildrenNodes(rootNode, userId);
		}

		return rootNode;
	}

	/**
	 * A row is attached only if its parent, or the root, appeared earlier in the list, so parents
	 * must come first; rows whose parent appears later are left out. When the root has a URL, each
	 * node's URL is root URL plus id, such as # and 7 giving #7, and menuUrl is ignored.
	 */
	public void buildMenuTree(TreeNode rootNode, List<Map> nodeList) {
		Map<String, TreeNode> nodeMap = new HashMap();
		nodeMap.put(rootNode.getNodeId(), rootNode);
		for (Map row : nodeList) {
			String nodeText = (String) row.get("menuName");
			String nodeUrl = (String) row.get("menuUrl");
			String nodeId = String.valueOf(ExBeanUtils.getIntValue(row
					.get("menuId")));
			int sortIndex = ExBeanUtils.getIntValue(row.get("seqno"));
			String parentId = String.valueOf(ExBeanUtils.getIntValue(row
					.get("parentId")));

			TreeNode node = new TreeNode();
			node.setName(nodeText);
			node.setNodeId(nodeId);
			node.setSortIndex(sortIndex);
			node.setParentId(parentId);
			if (rootNode.getUrl() != null) {
				node.setUrl(rootNode.getUrl() + nodeId);
				node.setTarget(rootNode.getTarget());
			} else {
				node.setUrl(nodeUrl);
				node.setTarget(rootNode.getTarget());
			}

			if (!rootNode.getNodeId().equalsIgnoreCase(nodeId)) {
				nodeMap.put(nodeId, node);
				if (nodeMap.get(parentId) != null) {
					nodeMap.get(parentId).addChildNode(node);
				}
			}
		}
	}

	/**
	 * Works depth-first, with one query per node: it fetches the children of parentNode for the
	 * login, attaches each one, then recurses into it. A child without menuUrl under a parent that
	 * has a URL gets parent URL plus its id, and every child inherits the parent's target.
	 */
	public void loadChildrenNodes(TreeNode parentNode, String loginId) 
	{
		Map<String, TreeNode> nodeMap = new HashMap<>();
		nodeMap.put(parentNode.getNodeId(), parentNode);
		int parentNodeId = ExStringUtils.parseInt(parentNode.getNodeId(), -1);

		List<Map> nodeList = getMenuItemListByParentId(parentNodeId, loginId);
		for (Map row : nodeList) 
		{
			String nodeText = (String) row.get("menuName");
			String nodeUrl = (String) row.get("menuUrl");
			String nodeId = String.valueOf(ExBeanUtils.getIntValue(row.get("menuId")));
			int sortIndex = ExBeanUtils.getIntValue(row.get("seqno"));
			String parentId = String.valueOf(ExBeanUtils.getIntValue(row
					.get("parentId")));

			TreeNode node = new TreeNode();
			node.setName(nodeText);
			node.setNodeId(nodeId);
			node.setSortIndex(sortIndex);
			node.setParentId(parentId);
			if (nodeUrl == null && parentNode.getUrl() != null) {
				node.setUrl(parentNode.getUrl() + nodeId);
				node.setTarget(parentNode.getTarget());
			} else {
				node.setUrl(nodeUrl);
				node.setTarget(parentNode.getTarget());
			}

			if (!parentNode.getNodeId().equalsIgnoreCase(nodeId)) {
				nodeMap.put(nodeId, node);
				if (nodeMap.get(parentId) != null) {
					nodeMap.get(parentId).addChildNode(node);
				}
			}

			loadChildrenNodes(node, loginId);
		}
	}

	/**
	 * Builds the tree from menuType F rows, limited to subsystem treeName when given, and returns
	 * only the top-level nodes. The menuId order is what buildMenuTree's single pass relies on.
	 */
	public List queryMenuTree(Map paramMap) {
		String subSystem = (String) paramMap.get("treeName");
		List menuNodeList = null;
		if (subSystem == null) {
			menuNodeList = queryData("menuType = 'F'", "menuId",
					new Object[0]);
		} else {
			menuNodeList = queryData(
					"menuType = 'F' and subSystem = ?", "menuId",
					new Object[] { subSystem });
		}

		TreeNode rootNode = new TreeNode();
		rootNode.setNodeId("0");
		rootNode.setUrl("#");
		rootNode.setTarget("_self");
		buildMenuTree(rootNode, menuNodeList);

		return rootNode.getChildren();
	}

	public List queryMenuItemTree(Map paramMap) 
	{
		// An empty condition loads all menu rows into the same tree shape.
		List menuNodeList = queryData("", "menuId", new Object[0]);
		TreeNode rootNode = new TreeNode();
		rootNode.setNodeId("0");
		rootNode.setUrl("#");
		rootNode.setTarget("_self");
		buildMenuTree(rootNode, menuNodeList);

		return rootNode.getChildren();
	}

	@Override
	public String doAction(String oId, Map parameters)
			throws OperationException {
		// Only batchDelete is handled: rowIds is split on commas and each id is deleted in turn,
		// and the same success message is returned whatever the deletes return. Any other command
		// gets the unimplemented message.
		String command = (String) parameters.get("command");

		if ("batchDelete".equalsIgnoreCase(command)) {
			String rowIds = (String) parameters.get("rowIds");
			String[] rowIdArray = ExStringUtils.split(rowIds, ",");
			int deleteRows = 0;
			for (String rowId : rowIdArray) {
				int result = doDelete(rowId);
				deleteRows += result;
			}
			return "删除目录成功";
		}

		return "未实现的指令";
	}
}
