/*
 * Exercises the static AppLogUtils writers and readers against the live database, then the
 * appLogService bean. The first test logs for client 9707 into its own b_syslog_9707 table, which
 * is created with the same structure as b_syslog. The login log call also makes 9707 the client
 * that later reads use, so the finally block restores GlobalConfig.DEFAULT_CLIENT_ID and drops the
 * table. Job and order ids built from nanoTime keep rows from separate runs apart.
 */
package org.caltadex.common.utils;

import static org.caltadex.common.utils.AppLogUtils.*;

import java.util.Map;

import org.caltadex.common.GlobalConfig;
import org.caltadex.service.SpringServiceFactory;
import org.caltadex.service.dbutils.ExDbUtils;

import com.peldevia.common.service.AppLogService;
import com.peldevia.test.YgTestCase;

public class AppLogUtilsTest extends YgTestCase {

	public void testAppLogUtils() throws Exception {
		int client = 9707, defaultClient = GlobalConfig.DEFAULT_CLIENT_ID; // client 9707 logs into b_syslog_9707, made here
		ExDbUtils.update("CREATE TABLE IF NOT EXISTS b_syslog_9707 LIKE b_syslog", null);
		String job = "job-" + System.nanoTime(), oId = "order-" + System.nanoTime();
		try {
			logLoginAction(client, "testuser", true); // sets the client of the reads
			// With no patch log in the table, 1.0.0 is reported as the maximum.
			assertEquals("1.0.0", getMaxUpdatedPatchNum());
			logUpatePatchAction(client, "testuser", "2.1.0", true);
			assertTrue(hasUpdatePatchLog("2.1.0") && !hasUpdatePatchLog("2.2.0"));
			assertEquals("2.1.0", getMaxUpdatedPatchNum());

			logAction(client, "testuser", "审核", "通过", "test_order", oId);
			logCreateAction(client, "testuser", "test_order", oId);
			logDeleteAction(client, "testuser", "test_order", oId);
			// The create log's result for this table and id is the table name, a colon and the id.
			assertEquals("通过 test_order:" + oId, getActionLogResult("test_order", oId, "审核") + " " + getActionLogResult("test_order", oId, "添加了"));
			assertTrue(hasActionLog("test_order", oId, "删除了") && !hasActionLog("test_order", oId, "修改了"));
			assertNotNull(getMaxActionTime("test_order", "删除了"));

			logJobLog(job, "inst-1", "OK", 1000, 1500, "testuser");
			// timeConsuming is end minus start: 1500 - 1000 = 500, read back as a long.
			assertEquals(500L, ExDbUtils.queryRowData("select * from b_job_log where jobName = ?", new Object[] { job }).get("timeConsuming"));
			// The job logger's name is the job name, an underscore and the given id.
			assertEquals(job + "_7", getJobLogger("7", job).getName());
		} finally {
			GlobalConfig.DEFAULT_CLIENT_ID = defaultClient;
			ExDbUtils.update("DROP TABLE b_syslog_9707", null);
			ExDbUtils.update("delete from b_job_log where jobName = ?", new Object[] { job });
		}
	}

	public void testAppLogService() throws Exception {
		AppLogService service = (AppLogService) SpringServiceFactory.getSpringBean("appLogService");
		// The name is held in an array so it can be passed directly as the single query parameter.
		Object[] name = { "service-" + System.nanoTime() };
		long begin = System.currentTimeMillis();
		try {
			service.logJobLog((String) name[0], "inst-2", "OK", begin, begin + 1500, "testuser");
			assertEquals(1500L, ExDbUtils.queryRowData("select * from b_schedulejob_log where jobName = ?", name).get("timeConsuming"));
			service.logLoginAction((String) name[0], false);
			Map row = ExDbUtils.queryRowData("select * from b_syslog where actionBy = ?", name);
			assertEquals("登录系统 失败 b_user", row.get("action") + " " + row.get("description") + " " + row.get("tableName"));
		} finally {
			ExDbUtils.update("delete from b_schedulejob_log where jobName = ?", name);
			ExDbUtils.update("delete from b_syslog where actionBy = ?", name);
		}
	}
}
