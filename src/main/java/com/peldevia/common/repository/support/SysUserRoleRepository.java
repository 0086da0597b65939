/*
 * Maps the b_userrole link table between users and roles, keyed by userRoleId, and offers a bulk
 * delete of all links for one user, which SysUserRepository calls when it rewrites a user's roles
 * or deletes a user.
 */
package com.peldevia.common.repository.support;

import com.peldevia.common.repository.DataRepositoryJDBC;

import org.caltadex.common.NamedQuery;
import org.springframework.stereotype.Repository;

@Repository("sysUserRoleRepository")
public class SysUserRoleRepository extends DataRepositoryJDBC {

    public SysUserRoleRepository() {
        this(0, "system");
    }

    public SysUserRoleRepository(int clientId, String caller) {
        super(clientId, caller);
        this.masterTable = "b_userrole";
        this.masterTablePK = "userRoleId";
        setUpTableColumns();
        setOrderBy("userRoleId desc");

        // Unlike the other repositories here, "all" uses a condition that every row satisfies.
        NamedQuery namedQuery = new NamedQuery("all", " 1=1 ");
        this.addNamedQuery(namedQuery);
    }

    public int doDeleteAllByUserId(int userId){
        String sql = "delete from " + masterTable + " where userId = ?" ;
        // Returns the number of rows deleted, 0 when the user had no roles.
        int result = this.getJdbcTemplate().update(sql,  new Object[]{userId});
        return result;
    }
}
