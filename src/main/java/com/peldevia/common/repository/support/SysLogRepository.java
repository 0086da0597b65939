/*
 * Sets up a JDBC repository over b_syslog keyed by syslogId, sorted by descending id; the
 * no-argument form uses client 0 and caller system.
 */
package com.peldevia.common.repository.support;

import com.peldevia.common.repository.DataRepositoryJDBC;

import org.springframework.stereotype.Repository;

@Repository("sysLogRepository")
public class SysLogRepository extends DataRepositoryJDBC {
	public SysLogRepository() {
		this(0, "system");
	}

	public SysLogRepository(int clientId, String caller) {
		super(clientId, caller);

		this.masterTable = "b_syslog";
		this.masterTablePK = "syslogId";

		setUpTableColumns();
		setOrderBy("sysLogId desc");
	}
}
