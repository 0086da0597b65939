/*
 * Writes audit records. Each scheduled job run goes to the job log repository and each login
 * attempt to the system log repository, and each record is a map of column values inserted in one
 * call.
 */
package com.peldevia.common.service;

import com.peldevia.common.repository.support.ScheduleJobLogRepository;
import com.peldevia.common.repository.support.SysLogRepository;
import com.peldevia.common.service.base.BaseBizAppService;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.caltadex.common.DataObject;
import org.caltadex.common.utils.ExStringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("appLogService")
public class AppLogService extends BaseBizAppService {
	protected static Logger log = LoggerFactory.getLogger(AppLogService.class);
	@Autowired
	protected ScheduleJobLogRepository scheduleJobLogRepository;
	@Autowired
	protected SysLogRepository sysLogRepository;
	
	public AppLogService() {
		
	}

    /**
     * 记录定时任务执行结果
     */
    public void logJobLog(String jobName, String jobInstanceId, String jobResult, long beginTime, long endTime, String createdBy) {
        // Times are epoch milliseconds; e.g. begin 1000 and end 1750 give 750, and both are also
        // stored as Dates.
        long timeConsuming = endTime - beginTime;
        // created marks when the record is written, not when the job ended.
        Date created = new Date();

        Map dataMap = new HashMap();
        dataMap.put("jobName", jobName);
        dataMap.put("jobInstanceId", jobInstanceId);
        dataMap.put("jobResult", jobResult);
        dataMap.put("timeConsuming", timeConsuming);
        dataMap.put("beginTime", new Date(beginTime));
        dataMap.put("endTime", new Date(endTime));
        dataMap.put("createdBy", createdBy);
        dataMap.put("created", created);

        scheduleJobLogRepository.doInsert(dataMap);
    }

    // 用户登录数据更改日志记录
    public void logLoginAction(String loginId, boolean result) {
    	// The description is the success or failure text, chosen from result.
    	String description = "成功";
    	if(!result){
    		description = "失败";
    	}
    	
    	// A blank login id writes no record, so failed attempts with an empty id leave no trace.
    	if(ExStringUtils.isBlank(loginId)){
    		return;
    	}

        Date today = new Date();
        Map dataMap = new DataObject();
        dataMap.put("action", "登录系统");
        dataMap.put("description", description);
        dataMap.put("actionBy", loginId);
        dataMap.put("actionDate", today);
        // Login records are filed under the fixed table name b_user.
        dataMap.put("tableName", "b_user");

        sysLogRepository.doInsert(dataMap);

    }
}
