/*
 * Sets up a JDBC repository over b_schedulejob_log, keyed by schedulejobLogId and sorted newest id
 * first; the no-argument form uses client 0 and caller system.
 */
package com.peldevia.common.repository.support;

import com.peldevia.common.repository.DataRepositoryJDBC;

import org.springframework.stereotype.Repository;

@Repository("scheduleJobLogRepository")
public class ScheduleJobLogRepository extends DataRepositoryJDBC {
    public ScheduleJobLogRepository() {
        this(0, "system");
    }

    public ScheduleJobLogRepository(int clientId, String caller) {
        super(clientId, caller);

        this.masterTable = "b_schedulejob_log";
        this.masterTablePK = "schedulejobLogId";

        setUpTableColumns();
        setOrderBy("schedulejobLogId desc");
    }
}
