/*
 * Reads and deletes role-to-menu assignments as a thin pass-through to the role-menu repository.
 */
package com.peldevia.common.service;

import com.peldevia.common.repository.support.SysRoleMenuRepository;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.caltadex.common.utils.ExStringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("sysAdminService")
public class SysAdminService {
	private static Log log = LogFactory.getLog(SysAdminService.class);
	@Autowired
    private SysRoleMenuRepository roleMenuRepository;

	// 删除角色的全部菜单，返回删除的行数
	public int deleteRoleMenuByRoleId(String roleId) {
		// Returns the row count the repository reports for that role.
		return roleMenuRepository.doDeleteByRoleId(roleId);
	}

	// 角色的菜单(b_rolemenu)
	public List findRoleMenuByRoleId(String roleId) {
		// The repository takes a numeric id; a roleId that cannot be parsed becomes -1.
		return roleMenuRepository.doFindRoleMenuByRoleId(ExStringUtils.parseInt(roleId, -1));
	}
}
