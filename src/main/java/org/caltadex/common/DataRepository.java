/*
 * The contract a controller uses against one table's data. It covers named queries with paging and
 * counting, single-row loads and writes keyed by the primary key, and a string-command hook.
 * DataRepositoryJDBC implements it.
 */
package org.caltadex.common;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * 数据仓库接口，由DataRepositoryJDBC实现
 */
public interface DataRepository {

	String getMasterTablePK();

	void setCaller(String caller);

	NamedQuery getNamedQuery(String name);

	List queryDataByPage(String whereClause, String orderBy, int pageIndex, int pageSize, Object[] params);

	int countData(String whereClause, Object[] params);

	Map doLoad(Serializable oId);

	Map createNewRow();

	Serializable doInsert(Map dataMap);

	int doUpdate(Serializable rowId, Map dataMap);

	int doDelete(Serializable rowId);

	String doAction(String oId, Map parameters) throws OperationException;

	void clearRowMetaData(Map dataMap);
}
