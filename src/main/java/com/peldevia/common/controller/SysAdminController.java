/*
 * Exposes two JSON endpoints for role-menu links, both reading the roleId request parameter and
 * delegating to SysAdminService. They reply with an OK message plus the deleted count under result
 * or the found rows under rows.
 */
package com.peldevia.common.controller;

import com.peldevia.common.service.SysAdminService;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.caltadex.common.utils.ExRequestUtils;
import org.caltadex.common.utils.ExStringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("/api/service/app")
public class SysAdminController {

	@Autowired
	private SysAdminService sysAdminService;

	@RequestMapping(value = {"/roleMenu/deleteByRoleId"}, produces = {"application/json"})
	public Object doDeleteByRoleId(HttpServletRequest request) throws IOException {
		Map paramMap = ExRequestUtils.buildParametersMap(request);
		int result = sysAdminService.deleteRoleMenuByRoleId((String) paramMap.get("roleId"));

		// The reply is code 0 with OK whatever count the service returns, so callers read result
		// for the outcome.
		Map resultMap = ExStringUtils.buildResultMessage(0, "OK");
		resultMap.put("result", result);
		return resultMap;
	}

	@RequestMapping(value = {"/roleMenu/findByRoleId"}, produces = {"application/json"})
	public Object doFindByRoleId(HttpServletRequest request) throws IOException {
		Map paramMap = ExRequestUtils.buildParametersMap(request);
		List rows = sysAdminService.findRoleMenuByRoleId((String) paramMap.get("roleId"));

		Map resultMap = ExStringUtils.buildResultMessage(0, "OK");
		resultMap.put("rows", rows);
		return resultMap;
	}
}
