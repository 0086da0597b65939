/*
 * A generic repository over one master table, using Spring's JdbcTemplate. A subclass sets
 * masterTable, masterTablePK and optionally orderBy, then calls setUpTableColumns so that inserts,
 * updates and clearRowMetaData know which map keys are real columns. Reads build SQL from
 * getSelectSQL plus a where clause and an order, with positional parameters. Writes build insert,
 * update or delete statements from the filtered column list. doAction dispatches the "command"
 * parameter by reflection to a public do<Command>(Map) method on the concrete class.
 */
package com.peldevia.common.repository;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.PreparedStatement;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.caltadex.common.DataObject;
import org.caltadex.common.DataRepository;
import org.caltadex.common.NamedQuery;
import org.caltadex.common.OperationException;
import org.caltadex.common.utils.ExStringUtils;
import org.caltadex.service.dbutils.ExDbUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;

/**
 * 基于JdbcTemplate的数据仓库：主表的增删改查及命名查询
 */
public class DataRepositoryJDBC implements DataRepository {
	protected final Logger log = LoggerFactory.getLogger(getClass());

	protected int clientId;
	protected String caller;
	protected String masterTable;
	protected String masterTablePK;
	protected String orderBy;
	protected JdbcTemplate jdbcTemp;

	// 主表字段名（不区分大小写 -> 实际字段名）
	private Map<String, String> tableColumns = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
	/**
	 * Named queries are keyed by exact name; adding a second query with the same name replaces the
	 * first.
	 */
	private Map<String, NamedQuery> namedQueries = new HashMap<String, NamedQuery>();

	public DataRepositoryJDBC(int clientId, String caller) {
		this.clientId = clientId;
		this.caller = caller;
		// Each instance builds its own JdbcTemplate over the data source that
		// ExDbUtils.getDataSource() returns. The "all" query has an empty where clause, which
		// buildSQL and countData treat as no filter.
		this.jdbcTemp = new JdbcTemplate(ExDbUtils.getDataSource());
		// 缺省查询"all"为主表全部数据，仓库可重新定义
		addNamedQuery(new NamedQuery("all", ""));
	}

	public JdbcTemplate getJdbcTemplate() {
		return jdbcTemp;
	}

	/**
	 * Run this after masterTable is set and before any write. Until then tableColumns is empty, so
	 * inserts get an empty column list, updates return 0 and clearRowMetaData removes every key.
	 */
	protected void setUpTableColumns() {
		tableColumns.clear();
		// The 1=0 condition returns no rows but still yields result-set metadata, so column names
		// are read without fetching data.
		jdbcTemp.query("select * from " + masterTable + " where 1=0", rs -> {
			ResultSetMetaData meta = rs.getMetaData();
			for (int i = 1; i <= meta.getColumnCount(); i++) {
				// Key and value are the same database name. Because the TreeMap ignores case, map
				// keys "USER_ID" and "user_id" both resolve to the stored spelling.
				tableColumns.put(meta.getColumnName(i), meta.getColumnName(i));
			}
			return null;
		});
	}

	protected void setOrderBy(String orderBy) {
		this.orderBy = orderBy;
	}

	protected void addNamedQuery(NamedQuery namedQuery) {
		namedQueries.put(namedQuery.getName(), namedQuery);
	}

	@Override
	public NamedQuery getNamedQuery(String name) {
		return namedQueries.get(name);
	}

	/**
	 * For example, clientId 3 turns "orders" into "orders_3". A clientId of 0 or below, such as
	 * GlobalConfig.DEFAULT_CLIENT_ID (-1), leaves the name unchanged.
	 */
	protected String reName(String table) {
		return clientId > 0 ? table + "_" + clientId : table;
	}

	@Override
	public void setCaller(String caller) {
		this.caller = caller;
	}

	/**
	 * Returns the caller string passed to the constructor or to setCaller.
	 */
	public String getLoginUserId() {
		return caller;
	}

	@Override
	public String getMasterTablePK() {
		return masterTablePK;
	}

	public String getSelectSQL() {
		return "select * from " + masterTable;
	}

	/**
	 * The where clause and order are inserted into the SQL text as given; only the values in
	 * params are bound.
	 */
	private String buildSQL(String whereClause, String aOrderBy) {
		String sql = getSelectSQL();
		if (ExStringUtils.isNotBlank(whereClause)) {
			sql += " where " + whereClause;
		}
		// A null aOrderBy falls back to the repository default orderBy. An empty or blank string
		// suppresses ordering entirely.
		String order = aOrderBy == null ? orderBy : aOrderBy;
		if (ExStringUtils.isNotBlank(order)) {
			sql += " order by " + order;
		}
		return sql;
	}

	public List queryData(String whereClause, String aOrderBy, Object[] params) {
		return jdbcTemp.queryForList(buildSQL(whereClause, aOrderBy), params);
	}

	@Override
	public List queryDataByPage(String whereClause, String aOrderBy, int pageIndex, int pageSize, Object[] params) {
		// Paging values go after the caller's parameters because limit and offset come last in the
		// SQL. pageIndex is zero-based: pageIndex 2 with pageSize 10 binds limit 10 offset 20,
		// which is rows 21–30.
		List<Object> pageParams = new ArrayList<Object>(java.util.Arrays.asList(params));
		pageParams.add(pageSize);
		pageParams.add(pageIndex * pageSize);
		return jdbcTemp.queryForList(buildSQL(whereClause, aOrderBy) + " limit ? offset ?", pageParams.toArray());
	}

	@Override
	public int countData(String whereClause, Object[] params) {
		// Counts against masterTable directly rather than getSelectSQL, and applies no ordering.
		String sql = "select count(*) from " + masterTable;
		if (ExStringUtils.isNotBlank(whereClause)) {
			sql += " where " + whereClause;
		}
		return jdbcTemp.queryForObject(sql, Integer.class, params);
	}

	public List queryDataBySQL(String sql, Object[] params) {
		return jdbcTemp.queryForList(sql, params);
	}

	public Map findOne(String whereClause, Object[] params) {
		return firstRow(queryData(whereClause, null, params));
	}

	public Map findOneBySQL(String sql, Object[] params) {
		return firstRow(queryDataBySQL(sql, params));
	}

	/**
	 * An empty result gives an empty DataObject rather than null, so callers detect a missing row
	 * by checking for emptiness.
	 */
	private Map firstRow(List rows) {
		return rows.isEmpty() ? new DataObject() : (Map) rows.get(0);
	}

	@Override
	public Map doLoad(Serializable oId) {
		return findOne(masterTablePK + " = ?", new Object[] { oId });
	}

	@Override
	public Map createNewRow() {
		return new DataObject();
	}

	@Override
	public Serializable doInsert(Map dataMap) {
		List<String> columns = new ArrayList<String>();
		List<Object> values = new ArrayList<Object>();
		for (Object key : dataMap.keySet()) {
			if (tableColumns.containsKey(String.valueOf(key))) {
				columns.add(tableColumns.get(String.valueOf(key)));
				values.add(dataMap.get(key));
			}
		}
		String sql = "insert into " + masterTable + " (" + String.join(",", columns) + ") values ("
				+ String.join(",", java.util.Collections.nCopies(columns.size(), "?")) + ")";
		KeyHolder keyHolder = new GeneratedKeyHolder();
		try {
			jdbcTemp.update(conn -> {
				// RETURN_GENERATED_KEYS asks the driver for database-generated keys, which are
				// collected in keyHolder.
				PreparedStatement ps = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
				for (int i = 0; i < values.size(); i++) {
					ps.setObject(i + 1, values.get(i));
				}
				return ps;
			}, keyHolder);
		} catch (DataAccessException ex) {
			// Spring data-access exceptions are wrapped in the unchecked OperationException.
			throw new OperationException(ex);
		}
		List<Map<String, Object>> keys = keyHolder.getKeyList();
		// If a generated key came back, the first value of the first key row is returned as a
		// Long. Otherwise the primary-key value supplied in dataMap is returned, and that may be
		// null.
		if (!keys.isEmpty() && !keys.get(0).isEmpty()) {
			return ((Number) keys.get(0).values().iterator().next()).longValue();
		}
		return (Serializable) dataMap.get(masterTablePK);
	}

	@Override
	public int doUpdate(Serializable rowId, Map dataMap) {
		List<String> columns = new ArrayList<String>();
		List<Object> values = new ArrayList<Object>();
		for (Object key : dataMap.keySet()) {
			String column = tableColumns.get(String.valueOf(key));
			if (column != null && !column.equalsIgnoreCase(masterTablePK)) {
				columns.add(column + " = ?");
				values.add(dataMap.get(key));
			}
		}
		// With no matching columns there is nothing to set, so no statement is sent.
		if (columns.isEmpty()) {
			return 0;
		}
		// rowId is added last so it matches the trailing where placeholder.
		values.add(rowId);
		String sql = "update " + masterTable + " set " + String.join(",", columns) + " where " + masterTablePK + " = ?";
		try {
			return jdbcTemp.update(sql, values.toArray());
		} catch (DataAccessException ex) {
			throw new OperationException(ex);
		}
	}

	@Override
	public int doDelete(Serializable rowId) {
		// Returns the affected row count. Unlike insert and update, a DataAccessException
		// propagates here without wrapping.
		return jdbcTemp.update("delete from " + masterTable + " where " + masterTablePK + " = ?", rowId);
	}

	@Override
	public void clearRowMetaData(Map dataMap) {
		// Removes in place every key that is not a column, reducing a map to table data.
		dataMap.keySet().removeIf(key -> !tableColumns.containsKey(String.valueOf(key)));
	}

	/**
	 * 执行参数command指定的指令：调用仓库中的方法 "do" + Command(Map)
	 */
	@Override
	public String doAction(String oId, Map parameters) throws OperationException {
		String command = (String) parameters.get("command");
		Method method;
		try {
			// For example, command "approve" looks up a public doApprove(Map), including inherited
			// ones. If no such method exists, the result is an OperationException naming the
			// command.
			method = getClass().getMethod("do" + ExStringUtils.firstCharToUpper(command), Map.class);
		} catch (NoSuchMethodException | RuntimeException ex) {
			throw new OperationException("未定义的指令:" + command);
		}
		try {
			// The return value goes through String.valueOf, so a void method or a null result
			// yields "null".
			return String.valueOf(method.invoke(this, parameters));
		} catch (InvocationTargetException ex) {
			// Unchecked exceptions thrown inside the command are rethrown unchanged; checked ones
			// are wrapped.
			if (ex.getCause() instanceof RuntimeException) {
				throw (RuntimeException) ex.getCause();
			}
			throw new OperationException(ex);
		} catch (IllegalAccessException ex) {
			throw new OperationException(ex);
		}
	}
}
