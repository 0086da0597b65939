/*
 * Starts the ScheduleServerStub class on a free port through StandIn and points
 * rest.schedule.server at it. It then checks the JSON answer of ExEventBusUtils.postSchduleTask:
 * result code 0, and the job echoed back with its instance id, job name and due time formatted to
 * the second.
 */
package org.caltadex.common.utils;

import static org.junit.Assert.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.peldevia.test.StandIn;

/** ExEventBusUtils.postSchduleTask against the schedule server stand-in. */
public class ScheduleTaskPostTest {

	@After
	public void clearSettings() {
		System.clearProperty("rest.schedule.server");
	}

	@Test
	public void postedJobIsQueuedAndAnswered() throws Exception {
		int port = StandIn.start("ScheduleServerStub");
		System.setProperty("rest.schedule.server", "http://127.0.0.1:" + port);

		Date due = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2030-01-02 03:04:05");
		Map params = new HashMap();
		params.put("jobName", "清理日志");
		params.put("inputParams", "{\"days\":30}");
		JSONObject answer = JSON.parseObject(ExEventBusUtils.postSchduleTask("http://127.0.0.1/job/run", "job-1", due, params));
		assertEquals(0, answer.getIntValue("resultCode"));
		JSONObject job = answer.getJSONObject("job");
		assertEquals("job-1", job.getString("instanceId"));
		assertEquals("清理日志", job.getString("jobName"));
		// The due time is parsed in the local zone and is expected back in the same pattern, so
		// both sides must use that zone.
		assertEquals("2030-01-02 03:04:05", job.getString("dueExecTime"));

		// without a jobName the job gets the default name
		job = JSON.parseObject(ExEventBusUtils.postSchduleTask("http://127.0.0.1/job/run", "job-2", due, new HashMap()))
				.getJSONObject("job");
		assertEquals("定时任务", job.getString("jobName"));
	}
}
