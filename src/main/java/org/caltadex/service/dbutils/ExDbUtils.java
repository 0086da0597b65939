/*
 * Lazily builds a single shared DataSource from the jdbc.* configuration values. Each call runs
 * its SQL through a new commons-dbutils QueryRunner on that source and turns result rows into
 * column-name maps.
 */
package org.caltadex.service.dbutils;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.handlers.MapHandler;
import org.apache.commons.dbutils.handlers.MapListHandler;
import org.caltadex.common.GlobalConfig;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * 数据库访问工具类，持有程序唯一的数据源（配置项jdbc.*）
 */
public class ExDbUtils {

	private static DataSource dataSource;

	/**
	 * Synchronized so that threads arriving together on first use don't each build a source.
	 * Configuration is read only on the first call, and later calls return the cached instance.
	 */
	public static synchronized DataSource getDataSource() {
		if (dataSource == null) {
			DriverManagerDataSource ds = new DriverManagerDataSource(GlobalConfig.getConfigValue("jdbc.url"),
					GlobalConfig.getConfigValue("jdbc.username"), GlobalConfig.getConfigValue("jdbc.password"));
			ds.setDriverClassName(GlobalConfig.getConfigValue("jdbc.driver"));
			dataSource = ds;
		}
		return dataSource;
	}

	private static QueryRunner getQueryRunner() {
		// Passing true tells the runner not to query parameter metadata, so null parameters are
		// bound with a fixed SQL type.
		return new QueryRunner(getDataSource(), true);
	}

	public static int update(String sql, Object[] params) throws SQLException {
		return getQueryRunner().update(sql, params);
	}

	public static List<Map<String, Object>> query(String sql, Object[] params) throws SQLException {
		return getQueryRunner().query(sql, new MapListHandler(), params);
	}

	public static Map<String, Object> queryRowData(String sql) throws SQLException {
		return queryRowData(sql, new Object[0]);
	}

	public static Map<String, Object> queryRowData(String sql, Object[] params) throws SQLException {
		Map<String, Object> row = getQueryRunner().query(sql, new MapHandler(), params);
		// MapHandler answers null when no row matches, which becomes an empty map so callers can
		// read keys without a null check. Beyond the first row, extra rows are ignored.
		return row == null ? new HashMap<String, Object>() : row;
	}
}
