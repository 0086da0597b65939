/*
 * Maps the b_user table, keyed by userId, and handles login lookups, role and menu permission
 * checks, and the user-role links. The find methods run a single-row query with a status filter
 * and turn the row into a SysUser through formatData. Insert, update and delete are overridden so
 * that, after the base class writes b_user, the user's b_userrole rows are rebuilt from the
 * comma-separated roleIds value, or removed, through the injected SysUserRoleRepository.
 */
package com.peldevia.common.repository.support;

import com.peldevia.common.model.SysUser;
import com.peldevia.common.repository.DataRepositoryJDBC;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.map.CaseInsensitiveMap;
import org.caltadex.common.DataObject;
import org.caltadex.common.GlobalConfig;
import org.caltadex.common.NamedQuery;
import org.caltadex.common.utils.ExBeanUtils;
import org.caltadex.common.utils.ExStringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository("sysUserRepository")
public class SysUserRepository extends DataRepositoryJDBC {

    /**
     * Injected by Spring only; the constructors leave it unset, and the insert, update and delete
     * overrides all use it.
     */
    @Autowired
    private SysUserRoleRepository userRoleRepos;

    //帐号状态
    private static String UserEnabledStatus = "Enabled";
    /**
     * Values compared with the status column: the login, email and mobile lookups require
     * "Enabled", while the app-account lookup requires "Lock".
     */
    private static String UserDisabledStatus = "Disabled";
    private static String UserLockStatus = "Lock";

    public SysUserRepository() {
        this(0, "system");
    }

    public SysUserRepository(int clientId, String caller) {
        super(clientId, caller);
        this.masterTable = "b_user";
        this.masterTablePK = "userId";
        setUpTableColumns();
        setOrderBy("userId desc");

        NamedQuery namedQuery = new NamedQuery("activedUser", " isActive = 'Y' ");
        this.addNamedQuery(namedQuery);
        
        namedQuery = new NamedQuery("notActivedUser", " isActive is null ");
        this.addNamedQuery(namedQuery);

        namedQuery = new NamedQuery("queryUsersByOrgId", true);
        this.addNamedQuery(namedQuery);

        // The condition registered for "all" is one that no row satisfies.
        namedQuery =  new NamedQuery("all", " 1=0 ");
        this.addNamedQuery(namedQuery);
    }
    
    /**
     * 根据用户ID查找登录用户
     *
     * @return
     */
    public SysUser findByLoginId(String loginId) {
        // queryForMap throws when the query yields no row or more than one, so that case, like any
        // other exception, is logged and turned into a null result.
        try {
            String sql = "select * from " + masterTable + " where status = ? and loginId = ? ";

            return formatData(jdbcTemp.queryForMap(sql, new Object[]{UserEnabledStatus, loginId}));
        } catch (Exception ex) {
            log.error(ex.getMessage());
            return null;
        }
    }

    /**
     * 根据应用ID查找应用账号
     *
     * @return
     */
    public SysUser findByAppId(String appId) {
        // Unlike findByLoginId, this and the following finders let the exception from queryForMap
        // propagate when no single row matches.
        String sql = "select * from " + masterTable + " where status = ? and loginId = ? ";

        return formatData(jdbcTemp.queryForMap(sql, new Object[]{UserLockStatus, appId}));
    }

    /**
     * 根据邮箱查找登录用户
     *
     * @return
     */
    public SysUser findByEmail(String email) {
        String sql = "select * from " + masterTable + " where status = ? and email = ? ";

        return formatData(jdbcTemp.queryForMap(sql, new Object[]{UserEnabledStatus, email}));
    }

    /**
     * 根据手机号查找登录用户
     *
     * @return
     */
    public SysUser findByMobile(String mobile) {
        String sql = "select * from " + masterTable + " where status = ? and loginId = ? ";

        return formatData(jdbcTemp.queryForMap(sql, new Object[]{UserEnabledStatus, mobile}));
    }

    public SysUser formatData(Map inputMap) {
        SysUser bean = new SysUser();
        // The case-insensitive copy lets a column returned as LOGINID or loginid still match the
        // key "loginId".
        Map rowMap = new CaseInsensitiveMap(inputMap);
        bean.setLoginId((String) rowMap.get("loginId"));
        bean.setPassword((String) rowMap.get("password"));
        bean.setUserId(ExBeanUtils.getIntValue(rowMap.get("userId")));
        bean.setUserName((String) rowMap.get("userName"));
        bean.setOrgCode((String) rowMap.get("orgCode"));
        bean.setEmail((String) rowMap.get("email"));
        bean.setMobile((String) rowMap.get("mobile"));
        bean.setRoles((String) rowMap.get("roles"));
        return bean;
    }

    public String[] getUserRoles(String loginId) {
        // reName is applied to each table name before it goes into the join.
        String sql = "Select appRole.* from " + reName("b_user") + " appuser ";
        sql = sql + " inner join " + reName("b_userrole") + " userRole on appuser.userId = userRole.userId ";
        sql = sql + " inner join " + reName("b_role") + " appRole on appRole.roleId = userRole.roleId ";
        sql = sql + " where appuser.loginId =  ? ";
        List dataList = jdbcTemp.queryForList(sql, new Object[]{loginId});
        // One entry per joined role row, taken from its "role" column; a login with no roles gives
        // an empty array.
        String[] roleArray = new String[dataList.size()];
        for (int i = 0; i < dataList.size(); i++) {
            Map rowItem = (Map) dataList.get(i);
            roleArray[i] = (String) rowItem.get("role");
        }
        return roleArray;
    }

    public boolean isSuperAdmin(String loginUser) {
        // The login name itself is the configuration key; any value containing "Super"
        // (case-sensitive), such as "SuperAdmin", makes the user a super admin.
        String role = GlobalConfig.getConfigValue(loginUser);
        if (role != null && role.contains("Super")) {
            return true;
        }
        return false;
    }

    public boolean hasMenuRight(String menuUrl, String loginId) {
        // Super admins pass without a database query.
        if (isSuperAdmin(loginId) == true) {
            return true;
        }

        String sql = "Select distinct a.menuId from b_menu a inner join " + reName("b_rolemenu") + " b on a.menuId = b.menuId ";
        sql = sql + " inner join " + reName("b_userrole") + " d on b.roleId = d.roleId ";
        sql = sql + " inner join " + reName("b_user") + " e on e.userid = d.userid ";
        sql = sql + " where a.menuUrl = ? and loginId = ?";
        List list = jdbcTemp.queryForList(sql, new Object[]{menuUrl, loginId});

        // Any matching row grants access.
        if (list != null && list.size() > 0) {
            return true;
        }
        return false;
    }
    
    
    public List queryUsersByOrgId(Map paramMap){
        String orgId = (String)paramMap.get("orgId");
        String sql = "select user.*, org.orgName from b_user user, b_organization org where user.orgCode = org.orgCode and org.orgId = ?" ;
        List userList = super.queryDataBySQL(sql,  new Object[]{orgId});
        return userList;
    }

    @Override
    public Serializable doInsert(Map dataMap) {
        Serializable userId = super.doInsert(dataMap);
        // A null key from the base insert skips the role step; otherwise the key is converted to
        // int for the link rows.
        if(userId != null){
            this.doProcessUserRoleData(ExStringUtils.getIntValue(userId), (String)dataMap.get("roleIds"));
        }
        return userId;
    }

    @Override
    public int doUpdate(Serializable rowId, Map dataMap) {
        int result = super.doUpdate(rowId, dataMap);
        // A result of 0, meaning no row was updated, still passes this check, so the roles are
        // rewritten for that id.
        if(result >= 0){
            doProcessUserRoleData( ExStringUtils.getIntValue(rowId), (String)dataMap.get("roleIds"));
        }
        return result;
    }

    @Override
    public int doDelete(Serializable rowId) {
        int result = super.doDelete(rowId);
        if(result >= 0){
            // Removes every user-role row of the deleted user.
            userRoleRepos.doDeleteAllByUserId( ExStringUtils.getIntValue(rowId));
        }
        return result;
    }

    protected int doProcessUserRoleData(int userId, final String roleIds){
        int result = 0;
        // Existing links are removed first, so a blank roleIds clears all of the user's roles;
        // userId 12 with "1,4" ends with exactly two rows, roles "1" and "4", each with status 1.
        userRoleRepos.doDeleteAllByUserId(userId);
        if(ExStringUtils.isNotBlank(roleIds)){
            String[] roleIdArray = ExStringUtils.split(roleIds, ",");
            for(String roleId : roleIdArray){
                Map newUserRole = new DataObject();
                newUserRole.put("roleId", roleId);
                newUserRole.put("userId", userId);
                newUserRole.put("status", 1);
                userRoleRepos.doInsert(newUserRole);
            }
        }
        return result;
    }

}
