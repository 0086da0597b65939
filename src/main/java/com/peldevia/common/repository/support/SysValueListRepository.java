/*
 * Serves dictionary entries stored by typeName and keyName in a table whose name can be replaced
 * through configuration. Lookups return one entry's text, a whole type's entries, or the entries
 * whose key matches a prefix; type names beginning with CommonValueList are instead filled by
 * running an SQL template stored in b_valueListTable. queryTypeTree lists the distinct type names,
 * and buildTypeTree hangs them all under one group node below a root with id "0".
 */
package com.peldevia.common.repository.support;

import com.peldevia.common.repository.DataRepositoryJDBC;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.caltadex.common.GlobalConfig;
import org.caltadex.common.NamedQuery;
import org.caltadex.common.TreeNode;
import org.springframework.stereotype.Repository;

@Repository("sysValueListRepository")
public class SysValueListRepository extends DataRepositoryJDBC {

    public SysValueListRepository() {
        this(0, "system");
    }

    public SysValueListRepository(int clientId, String caller) {
        super(clientId, caller);
        this.masterTable = "b_valuelist";
        this.masterTablePK = "valueListID";
        // The configured table name replaces the default before setUpTableColumns runs, so the
        // final name is already set when that call is made.
        if (GlobalConfig.getConfigValue("sysconfig.valuelistTable") != null) {
            this.masterTable = GlobalConfig.getConfigValue("sysconfig.valuelistTable");
        }

        setOrderBy("typeName, seqno");
        setUpTableColumns();
        NamedQuery namedQuery = new NamedQuery("byType", " typeName = ? ");
        namedQuery.setParamNames(new String[]{"typename"});
        this.addNamedQuery(namedQuery);

        namedQuery = new NamedQuery("queryTypeTree", true);
        this.addNamedQuery(namedQuery);

        namedQuery =  new NamedQuery("all", " 1=0 ");
        this.addNamedQuery(namedQuery);
    }

    public String getCodeName(String typeName, String filter) {
        String whereClause = " typeName = ? and keyName = ?";

        List dataList = queryData(whereClause, null, new Object[]{typeName, filter});
        // The first matching row wins; when none match, the key passed in is returned unchanged,
        // so an unknown code displays as itself.
        if (dataList.size() > 0) {
            Map map = (Map) dataList.get(0);
            return map.get("VALUETEXT").toString();
        } else {
            return filter;
        }
    }

    public List getDataList(String typeName) {
        List dataList = new ArrayList();

        // Names beginning with "CommonValueList" run their stored SQL template instead; if the
        // template is null, the empty list created above is returned.
        if (typeName != null && typeName.startsWith("CommonValueList")) {
            String sqlTemplate = getSqlTemplate(typeName);
            if (sqlTemplate != null) {
                dataList = queryDataBySQL(sqlTemplate, new Object[]{});
            }
        } else {
            String whereClause = " typeName = ?";
            String aOrderBy = "seqno, valueText";

            dataList = queryData(whereClause, aOrderBy, new Object[]{typeName});
        }
        return dataList;
    }

    /**
     * 根据字典类型，内码的开头，获取关联的名称列表
     *
     * @param typeName
     * @param filter
     * @return
     */
    public List getDataList(String typeName, String filter, String aOrderBy) {
        String whereClause = " typeName = ? and keyName like ?";
        // Codes ending in zeros become prefix patterns: for "city", "110000" becomes "11%", and
        // for "district", "110100" becomes "1101%". Any other filter goes to LIKE as given, and
        // filter must not be null for these two types.
        if ("city".equalsIgnoreCase(typeName) && filter.endsWith("0000")) {
            filter = filter.substring(0, 2) + "%";
        }
        if ("district".equalsIgnoreCase(typeName) && filter.endsWith("00")) {
            filter = filter.substring(0, 4) + "%";
        }

        List dataList = queryData(whereClause, aOrderBy, new Object[]{typeName, filter});

        return dataList;
    }

    public Map getValue(String typeName, String keyName) {
        String whereClause = " typeName = ? and keyName = ?";

        Map dataRow = findOne(whereClause, new Object[]{typeName, keyName});

        return dataRow;
    }

    public List queryTypeTree(Map paramMap) {
        String sql = "select distinct typename  from " + this.masterTable;
        List nodeList = queryDataBySQL(sql, new Object[]{});
        TreeNode rootNode = new TreeNode();
        rootNode.setNodeId("0");
        rootNode.setUrl("#");
        rootNode.setTarget("_self");

        buildTypeTree(rootNode, nodeList);

        return rootNode.getChildren();
    }

    public String getSqlTemplate(String valueListKey) {
        String sqlTemplate = "";
        String sql = "select * from b_valueListTable where valueListName = ?";
        Map rowData = this.findOneBySQL(sql, new Object[]{valueListKey});
        sqlTemplate = (String) rowData.get("sqlTpl");
        return sqlTemplate;
    }

    /**
     * 将字典数据转换成树形结构， nodeList中的元素必须含有 typeName 字段
     *
     */
    public void buildTypeTree(TreeNode rootNode, List<Map> nodeList) {
        Map<String, TreeNode> nodeMap = new HashMap();
        nodeMap.put(rootNode.getNodeId(), rootNode);
        // Name and id of the single group node that every type node is placed under.
        String rootType = "字典项";

        for (Map row : nodeList) {
            String nodeText = (String) row.get("typeName");
            String nodeId = String.valueOf(row.get("typeName"));

            TreeNode node = new TreeNode();
            node.setName(nodeText);
            node.setNodeId(nodeId);
            if (rootNode.getUrl() != null) {
                node.setUrl(rootNode.getUrl() + nodeId);
                node.setTarget(rootNode.getTarget());
            }

            // A type whose name equals the root id "0", ignoring case, is skipped.
            if (rootNode.getNodeId().equalsIgnoreCase(nodeId) == false) {
                nodeMap.put(nodeId, node);
                // The group node is created on the first accepted row and attached to the root, so
                // the root gets at most one child: for types "city" and "district" the tree is
                // root, then the group node, then the two types with urls "#city" and "#district".
                if (nodeMap.get(rootType) == null) {
                    TreeNode typeNode = new TreeNode();
                    typeNode.setName(rootType);
                    typeNode.setNodeId(rootType);
                    rootNode.addChildNode(typeNode);
                    nodeMap.put(rootType, typeNode);
                }
                nodeMap.get(rootType).addChildNode(node);
            }

        }
    }

}
