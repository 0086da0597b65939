package com.peldevia.common.service;

import com.peldevia.common.repository.support.SysRoleMenuRepository;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("sysAdminService")
public class SysAdminService {
	private static Log log = LogFactory.getLog(SysAdminService.class);
	@Autowired
    private SysRoleMenuRepository roleMenuRepository;

}
