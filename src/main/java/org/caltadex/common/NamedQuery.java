/*
 * Describes a named query in one of two forms. A method query is served by the repository's public
 * method of the same name. A where-clause query filters the master table, with values bound from
 * paramNames in order.
 */
package org.caltadex.common;

/**
 * 命名查询：方法查询（由仓库中同名的公共方法提供）或主表的where条件查询
 */
public class NamedQuery {
	private String name;
	private boolean methodQuery;
	private String whereClause;
	/**
	 * Starts as an empty array, so a where-clause query without parameters binds nothing instead
	 * of hitting a null array.
	 */
	private String[] paramNames = new String[0];

	/**
	 * Method queries leave whereClause null.
	 */
	public NamedQuery(String name, boolean methodQuery) {
		this.name = name;
		this.methodQuery = methodQuery;
	}

	public NamedQuery(String name, String whereClause) {
		this.name = name;
		this.whereClause = whereClause;
	}

	public String getName() {
		return name;
	}

	public boolean isMethodQuery() {
		return methodQuery;
	}

	public String getWhereClause() {
		return whereClause;
	}

	public String[] getParamNames() {
		return paramNames;
	}

	public void setParamNames(String[] paramNames) {
		this.paramNames = paramNames;
	}
}
