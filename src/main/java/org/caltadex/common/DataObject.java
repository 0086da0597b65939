/*
 * A HashMap from String keys to arbitrary values, used for data rows and parameters.
 */
package org.caltadex.common;

import java.util.HashMap;

/**
 * 数据行及参数对象
 */
public class DataObject extends HashMap<String, Object> {
	private static final long serialVersionUID = 1L;
}
