/*
 * Maps the b_rolemenu link table, keyed by rolemenuid, and adds a lookup and a bulk delete by role
 * id for the role-menu rows that SysRoleRepository replaces when saving a role's menus.
 */
package com.peldevia.common.repository.support;

import com.peldevia.common.repository.DataRepositoryJDBC;

import java.io.Serializable;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository("sysRoleMenuRepository")
public class SysRoleMenuRepository extends DataRepositoryJDBC {

    public SysRoleMenuRepository() {
        this(0, "system");
    }

    public SysRoleMenuRepository(int clientId, String caller) {
        super(clientId, caller);
        this.masterTable = "b_rolemenu";
        this.masterTablePK = "rolemenuid";
        setUpTableColumns();
        setOrderBy("roleId desc");
    }

    @Override
    public String getSelectSQL() {
        return super.getSelectSQL();
    }

    public List doFindRoleMenuByRoleId(int roleId) {
        // A null order argument is passed, so no sort column is given for this lookup.
        return queryData("roleId = ?", null, new Object[]{roleId});
    }

    public int doDeleteByRoleId(Serializable roleId) {
        String sql = "delete from " + masterTable;
        sql = sql + " where   roleId = ? ";
        // Returns the number of rows deleted as reported by update; a role with no assigned menus
        // gives 0.
        int result = jdbcTemp.update(sql, new Object[]{roleId});

        log.debug("删除SQL=" + sql + ", 执行结果=" + result);
        return result;
    }
}
