/*
 * Maps the b_organization table, keyed by orgId, onto the shared JDBC repository base and
 * registers two named queries that share their names with public methods here. queryOrgTree loads
 * every organization row and passes it to buildOrgTree, which links the rows into TreeNode parents
 * and children under a synthetic root with id "0". queryChildren returns one page of the direct
 * children of a given org.
 */
package com.peldevia.common.repository.support;

import com.peldevia.common.repository.DataRepositoryJDBC;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.caltadex.common.NamedQuery;
import org.caltadex.common.TreeNode;
import org.caltadex.common.utils.ExBeanUtils;
import org.caltadex.common.utils.ExStringUtils;
import org.springframework.stereotype.Repository;

@Repository("sysOrganizationRepository")
public class SysOrganizationRepository extends DataRepositoryJDBC {

    /**
     * The no-argument form, used when Spring creates the bean, passes client 0 and caller
     * "system".
     */
    public SysOrganizationRepository(){
        this(0, "system");
    }

    public SysOrganizationRepository(int clientId, String caller) {
        super(clientId, caller);
        this.masterTable = "b_organization";
        this.masterTablePK = "orgId";
        setUpTableColumns();
        setOrderBy("orgId desc");
        
        NamedQuery namedQuery = new NamedQuery("queryOrgTree", true);
        this.addNamedQuery(namedQuery);
        namedQuery = new NamedQuery("queryChildren", true);
        this.addNamedQuery(namedQuery);
    }

    /**
     * 将组织数据转换成树形结构， nodeList中的元素必须含有 orgId, orgName 和parentId 字段
     *
     */
    public void buildOrgTree( TreeNode rootNode, List<Map> nodeList) {
        // Index of nodes by id, seeded with the root so that rows whose parentId equals the root
        // id attach directly to it.
        Map<String,TreeNode> nodeMap = new HashMap<>(); 
        nodeMap.put(rootNode.getNodeId(), rootNode);
        for (Map row : nodeList) {
            String nodeText  = (String)row.get("orgName");
            String nodeId  = String.valueOf(ExBeanUtils.getIntValue(row.get("orgId")));
            String parentId = String.valueOf(ExBeanUtils.getIntValue(row.get("parentId")));

            TreeNode node = new TreeNode();
            node.setName(nodeText);
            node.setNodeId(nodeId);
            if(rootNode.getUrl() != null){
                // Each node's link is the root url plus its own id, so with root url "#" the org 5
                // gets "#5".
                node.setUrl(rootNode.getUrl() + nodeId);
                node.setTarget(rootNode.getTarget());
            }

            // A row whose id equals the root id, ignoring case, is skipped and never added to the
            // index.
            if (rootNode.getNodeId().equalsIgnoreCase(nodeId) == false) {
                nodeMap.put(nodeId, node);
                
                // A parent is found only if its row came earlier in nodeList: for rows orgId 5
                // (parent 0) then orgId 7 (parent 5), 7 attaches under 5, but in the reverse order
                // 7 is left out of the tree.
                if(nodeMap.get(parentId)!= null)
                    nodeMap.get(parentId).addChildNode(node);               
            }
        }
    }

    public List queryChildren(Map paramMap) {
        // Each parameter value must be a String or null, or the cast throws ClassCastException; 0
        // and 10 are passed as the second argument when pageIndex and pageSize are parsed.
        String orgId = (String) paramMap.get("orgId");
        int pageIndex = ExStringUtils.parseInt((String) paramMap.get("pageIndex"), 0);
        int pageSize = ExStringUtils.parseInt((String) paramMap.get("pageSize"), 10);

        List dataList = queryDataByPage("parentId = ?", "orgId", pageIndex, pageSize, new Object[]{orgId});
        return dataList;
    }

    public List queryOrgTree(Map paramMap) {
        // The empty where clause and empty parameter array load every organization row, with
        // "orgId" as the order argument.
        List nodeList = queryData("", "orgId", new Object[]{});
        TreeNode rootNode = new TreeNode();
        rootNode.setNodeId("0");
        rootNode.setUrl("#");
        rootNode.setTarget("_self");

        buildOrgTree(rootNode, nodeList);

        // Only the root's children are returned; the synthetic root itself is not part of the
        // result.
        return rootNode.getChildren();
    }
    
}
