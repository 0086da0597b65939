package com.peldevia.common.controller;

import com.peldevia.common.service.SysAdminService;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.caltadex.common.utils.ExRequestUtils;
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
		ExRequestUtils.buildParametersMap(request);

		Map resultMap = new HashMap();
		return resultMap;
	}

	@RequestMapping(value = {"/roleMenu/findByRoleId"}, produces = {"application/json"})
	public Object doFindByRoleId(HttpServletRequest request) throws IOException {
		ExRequestUtils.buildParametersMap(request);

		Map resultMap = new HashMap();
		return resultMap;
	}
}
