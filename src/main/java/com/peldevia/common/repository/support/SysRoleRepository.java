/*
 * Maps the b_role table, keyed by roleId, and registers named queries that filter roles by
 * roleType or share their names with public methods here. Role members and menu ids are read
 * straight from the b_userrole and b_rolemenu link tables. doSaveRoleMenus replaces a role's whole
 * menu set through the injected SysRoleMenuRepository: it first deletes every existing row for the
 * role, then inserts one row per menu id.
 */
package com.peldevia.common.repository.support;

import com.peldevia.common.repository.DataRepositoryJDBC;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.caltadex.common.NamedQuery;
import org.caltadex.common.utils.ExStringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository("sysRoleRepository")
public class SysRoleRepository extends DataRepositoryJDBC {
    /**
     * Filled by Spring injection only; neither constructor assigns it, so doSaveRoleMenus needs a
     * Spring-managed instance.
     */
    @Autowired
    private SysRoleMenuRepository roleMenuRepos;

    public SysRoleRepository() {
        this(0, "system");
    }

    public SysRoleRepository(int clientId, String caller) {
        super(clientId, caller);
        this.masterTable = "b_role";
        this.masterTablePK = "roleId";
        setUpTableColumns();
        setOrderBy("roleId desc");

        NamedQuery namedQuery = new NamedQuery("menuTree", " roleType = 'MenuTree' ");
        this.addNamedQuery(namedQuery);
        namedQuery = new NamedQuery("dmsTree", " roleType = 'DmsTree' ");
        this.addNamedQuery(namedQuery);

        namedQuery = new NamedQuery("queryRoleList", true);
        this.addNamedQuery(namedQuery);

        namedQuery = new NamedQuery("queryUsersByRole", true);
        this.addNamedQuery(namedQuery);
        
        namedQuery = new NamedQuery("queryMenusByRole", true);
        this.addNamedQuery(namedQuery);
        
        namedQuery =  new NamedQuery("all", " 1=0 ");
        this.addNamedQuery(namedQuery);
    }

    public List queryRoleList(Map paramMap) {
        List nodeList = queryData("", "roleType, roleName", new Object[]{});
        return nodeList;
    }

    public List queryUsersByRole(Map paramMap){
        // roleId must be a String or null, or the cast throws ClassCastException.
        String roleId = (String)paramMap.get("roleId");
        String sql = "select * from b_userrole where roleId = ?" ;
        List userList = super.queryDataBySQL(sql,  new Object[]{roleId});
        return userList;
    }

    public List queryMenusByRole(Map paramMap){
        String roleId = (String)paramMap.get("roleId");
        String sql = "select menuId from b_rolemenu where roleId = ?" ;
        List menuList = super.queryDataBySQL(sql,  new Object[]{roleId});
        return menuList;
    }

    public String doSaveRoleMenus(Map parameters ){
        String roleId = (String)parameters.get("roleId");
        String menuIds = (String)parameters.get("menuIds");
        String[] rowIdArray = ExStringUtils.split(menuIds, ",");
        log.debug("roleId=" + roleId +", menuIds=" + menuIds);
        // Deleting before inserting makes the save a full replacement: roleId "2" with menuIds
        // "3,7" leaves exactly the rows (2,3) and (2,7), whatever role 2 had before.
        roleMenuRepos.doDeleteByRoleId(roleId);

        for(String rowId : rowIdArray){
            Map dataMap = new HashMap<>();
            dataMap.put("roleId", roleId);
            dataMap.put("menuId", rowId);
            // Blank entries are skipped rather than inserted.
            if(ExStringUtils.isNotBlank(rowId)){
                roleMenuRepos.doInsert(dataMap);
            }
        }
        return "保存角色的菜单成功";
        
    }
}
