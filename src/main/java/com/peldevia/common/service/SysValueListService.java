/*
 * Returns value-list rows for a type name from the repository, cached in TempDataCache with the
 * type name as key.
 */
package com.peldevia.common.service;

import com.peldevia.common.repository.support.SysValueListRepository;
import com.peldevia.common.service.base.BaseBizAppService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Service;

@Service("sysValueListService")
public class SysValueListService extends BaseBizAppService {
	@Autowired
	protected SysValueListRepository sysValueListRepos;
	
	@Cacheable("TempDataCache")
	public List getDataList(String typeName) {
		// This line logs only on a cache miss, since a cache hit skips the method body.
		log.info("run it again.");
		List dataList = sysValueListRepos.getDataList(typeName);
		return dataList;
	}


}
