/*
 * Records audit events in a per-client b_syslog table and job runs in b_job_log through ExDbUtils,
 * and reads those rows back to answer whether an action or patch was logged. The write methods
 * that take a client id choose the table with reName; the read methods always use
 * GlobalConfig.DEFAULT_CLIENT_ID, which logLoginAction sets, so lookups follow the client of the
 * most recent successful login insert. logAction, getActionLogResult and hasActionLog share a
 * cache key in the default ExCacheUtils cache, so a description just written can be answered
 * without a query. Every database method catches SQLException, logs it and falls back to doing
 * nothing, false, null or "1.0.0". getJobLogger configures a dedicated log file per job instance.
 */
package org.caltadex.common.utils;

import java.io.IOException;
import java.io.Serializable;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.log4j.Level;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.caltadex.common.GlobalConfig;
import org.caltadex.service.dbutils.ExDbUtils;

/**
 * 类说明： <br>
 * 全局共用日志
 */
public class AppLogUtils {

  /**
   * Class-wide logger used by every catch block to report failed SQL or appender setup.
   */
  protected static Logger logger = LoggerFactory.getLogger(AppLogUtils.class);

  /**
   * Builds the physical table name: reName("b_syslog", 7) gives "b_syslog_7", while 0 or -1 leaves
   * "b_syslog" unchanged.
   */
  private static String reName(String table, int clientId) {
    String tableName = table;
    if (clientId > 0) {
      tableName = tableName + "_" + clientId;
    }
    return tableName;
  }

  /**
   * 记录操作，使用系统默认的clientId
   * @param loginId 当前登录人
   * @param action 操作动作
   * @param description 操作动作描述
   * @param tableName 操作动作的业务对象名称
   * @param oId 操作动作的业务对象存储主键ID
   */
  public static void logAction(String loginId, String action, String description, String tableName, Serializable oId) {
    // Passes -1 so reName adds no suffix; this overload always writes to the base table, whatever
    // DEFAULT_CLIENT_ID holds.
    logAction(-1, loginId, action, description, tableName, oId);
  }

  /**
   * 记录操作
   * @param clientId 登录客户
   * @param loginId 当前登录人
   * @param action 操作动作
   * @param description 操作动作描述
   * @param tableName 操作动作的业务对象名称
   * @param oId 操作动作的业务对象存储主键ID
   */
  public static void logAction(int clientId, String loginId, String action, String description, String tableName, Serializable oId) {
    try {
      // Column order here must match the parameter array below, with oId last.
      String sql = "Insert into " + reName("b_syslog", clientId) + "(action,description,actionBy,actionDate, tableName, oId) values(?, ?, ?, ?, ?, ?)";
      ExDbUtils.update(
					sql,
					new Object[] { action, description, loginId, ExDateUtils.getSysDateTime(), tableName, oId });
	    // Same key formula as getActionLogResult and hasActionLog, so tableName "order", action
	    // "审核", oId 12 hashes "order|审核=12". Caching runs only after the insert succeeds, and the
	    // newest logged description replaces any earlier one for that key.
	    String cacheKey = DigestUtils.md5Hex(tableName + "|" + action + "=" + oId);
	    ExCacheUtils.cacheData(cacheKey, description);
    } catch (SQLException e) {
      logger.error(e.getMessage(), e);
    }
  }

  /**
   * Logs a login attempt with a fixed action and "成功" or "失败"; tableName is "UserLogin" and no oId
   * is written.
   */
  public static void logLoginAction(int clientId, String loginId, boolean result) {
    try {
      String sql = "Insert into " + reName("b_syslog", clientId) + "(action, description, actionBy, actionDate, tableName) values(?,?,?,?,?)";
      String action = "登录系统";
      String description = "成功";
      if (!result)
        description = "失败";
      Date today = new Date();
      ExDbUtils.update(sql, new Object[] { action, description, loginId, today,
									"UserLogin" });
      // Set only after the insert succeeds, and even for a failed login; every later read method
      // in this class then targets this client's table.
      GlobalConfig.DEFAULT_CLIENT_ID = clientId;// 设置客户ID
    } catch (SQLException e) {
      logger.error(e.getMessage(), e);
    }
  }

  /**
   * Logs a delete with action "删除了" and description "tableName:oId", e.g. "user:15"; nothing is
   * cached, unlike logAction.
   */
  public static void logDeleteAction(int clientId, String loginId, String tableName, Serializable oId) {
    try {
      String desc = tableName + ":" + oId;
      String sql = "Insert into " + reName("b_syslog", clientId)
          + "(action,description,actionBy,actionDate, tableName, oId) values(?, ?, ?, ?, ?, ?)";
      Date today = new Date();
      ExDbUtils.update(sql, new Object[] { "删除了", desc, loginId, today, tableName, oId });
    } catch (SQLException e) {
      logger.error(e.getMessage(), e);
    }
  }

  /**
   * Same shape as logDeleteAction but with action "添加了"; also not cached.
   */
  public static void logCreateAction(int clientId, String loginId, String tableName, Serializable oId) {
    try {
      String desc = tableName + ":" + oId;
      String sql = "Insert into " + reName("b_syslog", clientId)
          + "(action,description,actionBy,actionDate, tableName, oId) values(?, ?, ?, ?, ?, ?)";
      Date today = new Date();
      ExDbUtils.update(sql, new Object[] { "添加了", desc, loginId, today, tableName, oId });
    } catch (SQLException e) {
      logger.error(e.getMessage(), e);
    }
  }

  /**
   * Stores the patch version in oId under tableName "UpatePatch"; hasUpdatePatchLog and
   * getMaxUpdatedPatchNum find these rows by the exact action text, so the string must stay
   * identical in all three places.
   */
  public static void logUpatePatchAction(int clientId, String loginId, String ver, boolean result) {
    try {
      String sql = "Insert into " + reName("b_syslog", clientId) + "(action, description, actionBy, actionDate, tableName, oId) values(?,?,?,?,?,?)";
      String action = "更新系统配置数据";
      String description = "成功";
      if (!result)
        description = "失败";
      Date today = new Date();
      ExDbUtils.update(sql, new Object[] { action, description, loginId, today,
									"UpatePatch", ver });
    } catch (SQLException e) {
      logger.error(e.getMessage(), e);
    }
  }

  /**
   * True as soon as at least one row matches the version; an empty result, a null list or an SQL
   * error all give false.
   */
  public static boolean hasUpdatePatchLog(String ver) {
    try {
      String sql = "select syslogId from " + reName("b_syslog", GlobalConfig.DEFAULT_CLIENT_ID)
          + " where action='更新系统配置数据' and oId = ?";
      List resultList = ExDbUtils.query(sql, new Object[] { ver });
      if ((resultList != null) && (resultList.size() > 0)) {
        return true;
      } else {
        return false;
      }
    } catch (SQLException sqle) {
      logger.error("{}", sqle);
    }
    return false;
  }

  /**
   * Returns the largest stored patch value as the database orders the oId column, falling back to
   * "1.0.0" when no row, a null maximum or an error occurs; the cast expects the driver to return
   * a String.
   */
  public static String getMaxUpdatedPatchNum() {
    try {
      String sql = "select max(oId) as patchNum from " + reName("b_syslog", GlobalConfig.DEFAULT_CLIENT_ID)
          + " where action='更新系统配置数据'";
      Map rowData = ExDbUtils.queryRowData(sql);
      if ((rowData != null) && (rowData.get("patchNum") != null)) {
        return (String) rowData.get("patchNum");
      } else {
        return "1.0.0";
      }
    } catch (SQLException sqle) {
      logger.error("{}", sqle);
    }
    return "1.0.0";
  }

  /**
   * 获取业务对象最近一次操作日志的描述
   * @param tableName 表名
   * @param oId OID值
   * @param action 操作动作
   * @return 操作日志的描述，没有记录时返回null
   */
  public static String getActionLogResult(String tableName, String oId, String action) {
    try {
    	
      // Built exactly as in logAction, so a description cached there is returned here without
      // touching the database.
      String cacheKey = DigestUtils.md5Hex(tableName + "|" + action + "=" + oId);
      //先到缓存里取数据
      String description = (String) ExCacheUtils.getData(cacheKey);
      if(description != null) {
      	return description; //取到数据直接返回
      }
      
      
      // Sorting by syslogId descending makes row 0 the one with the highest id among matches.
      String sql = "select syslogId, description from " + reName("b_syslog", GlobalConfig.DEFAULT_CLIENT_ID) +
          " where tableName = ?  and  oId = ? and action = ? order by syslogId desc";
      List resultList = ExDbUtils.query(sql, new Object[] { tableName, oId, action });
      if(resultList == null || resultList.size() <= 0) {
      	return null;
      }
      //取最新的第一行记录
      Map rowData = (Map) resultList.get(0);
      if(rowData == null){                  
      	return null;
      }
      //缓存日志结果描述，防止频繁访问数据库
      ExCacheUtils.cacheData(cacheKey, rowData.get("description"));
      return (String) rowData.get("description");
    } catch (SQLException sqle) {
      logger.error("{}", sqle);
    }
    return null;
  }
  
  /**
   * 获取业务对象是否有操作日志
   * @param tableName 表名
   * @param oId OID值
   * @param action 操作动作
   * @return 是否存在执行的操作动作
   */
  public static boolean hasActionLog(String tableName, String oId, String action) {
    // Any non-null cached value under the shared key counts as proof the action exists.
    try {
      String cacheKey = DigestUtils.md5Hex(tableName + "|" + action + "=" + oId);
      //先到缓存里取数据
      String description = (String) ExCacheUtils.getData(cacheKey);
      if(description != null) {
        return true; //取到数据直接返回
      }
      
      // A single matching row is enough; ordering does not change the boolean result.
      String sql = "select syslogId from " + reName("b_syslog", GlobalConfig.DEFAULT_CLIENT_ID) +
          " where tableName = ?  and  oId = ? and action = ? order by syslogId desc";
      List resultList = ExDbUtils.query(sql, new Object[] { tableName, oId, action });
      if(resultList == null || resultList.size() <= 0) {
        return false;
      }
      //取最新的第一行记录
      Map rowData = (Map) resultList.get(0);
      //缓存日志结果描述，防止频繁访问数据库
      ExCacheUtils.cacheData(cacheKey, rowData.get("description"));
      return true;
    } catch (SQLException sqle) {
      logger.error("{}", sqle);
    }
    return false;
  }
  
  /**
   * 获取表实体的某动作类型的最后操作时间
   * @param tableName 实体对应的数据库表名
   * @param actionName 操作的类型
   * @return 返回操作的时间
   */
  public static Date getMaxActionTime(String tableName, String actionName) {
    try {
      // Reads only lastActionDate from the single aggregate row; null comes back when the row is
      // missing or empty, when no row matches and the maximum is null, or on an SQL error.
      String sql = "select max(oId) as patchNum, max(actionDate) as lastActionDate from " + reName("b_syslog", GlobalConfig.DEFAULT_CLIENT_ID) + " where tableName = ? and action=? ";
      Map rowData = ExDbUtils.queryRowData(sql, new Object[] { tableName, actionName });
      if ((rowData != null) && (!rowData.isEmpty())) {
        return (Date) rowData.get("lastActionDate");
      } else {
        return null;
      }
    } catch (SQLException sqle) {
      logger.error("{}", sqle);
    }
    return null;
  }

  /**
   * Writes to b_job_log with no client suffix; timeConsuming is endTime minus beginTime, so begin
   * 1000 and end 3500 store 2500 in the same unit as the inputs.
   */
  public static void logJobLog(String jobName, String jobInstanceId, String jobResult, long beginTime, long endTime, String createdBy) {
    try {
      String sql = "Insert into b_job_log (jobName, jobInstanceId, jobResult, timeConsuming, beginTime, endTime, created, createdBy) values(?,?,?,?,?,?,?,?)";
      long timeConsuming = endTime - beginTime;
      Date created = new Date();
      ExDbUtils.update(
					sql,
					new Object[] { jobName, jobInstanceId, jobResult,
													timeConsuming, beginTime, endTime, created, createdBy });
    } catch (SQLException e) {
      logger.error(e.getMessage(), e);
    }
  }

  /**
   * 获取工作日志实例同时创建日志对象.
   */
  public static Logger getJobLogger(String jobId, String jobName) {
    // Joins name and id, e.g. "sync" and "42" give "sync_42", which becomes both logger name and
    // log file name.
    return getJobLogger(jobName + "_" + jobId);
  }

  /**
   * Only when the SLF4J logger is a log4j Logger is a file appender attached; otherwise the logger
   * is returned unchanged with no file.
   */
  public static Logger getJobLogger(String jobInstanceId) {
    Logger log = LoggerFactory.getLogger(jobInstanceId);
    try {
      if (log instanceof org.apache.log4j.Logger) {
        org.apache.log4j.Logger logger = (org.apache.log4j.Logger) log;
        String logFileName = "../logs/" + jobInstanceId + ".log";
        // Clearing appenders first means calling this again for the same id replaces the file
        // appender instead of adding a second one.
        logger.removeAllAppenders();
        // With additivity off, job lines go only to the job file and not to parent loggers.
        logger.setAdditivity(false);// 不向上级日志传递
        logger.setLevel(Level.DEBUG);// 日志级别设为DEBUG

        PatternLayout layout = new PatternLayout();
        layout.setConversionPattern("%d{yyyy-MM-dd HH:mm:ss.SSS} [%-5p] : %m %n");
        // Append flag false truncates any existing file; the path is relative to the process
        // working directory.
        RollingFileAppender fileAppender = new RollingFileAppender(layout, logFileName, false);
        fileAppender.setName("F1");
        fileAppender.setEncoding("UTF-8");
        // Opens the file; the threshold set just after still applies to later events.
        fileAppender.activateOptions();
        fileAppender.setThreshold(Level.DEBUG);
        logger.addAppender(fileAppender);
      }

    } catch (IOException e) {
      // Refers to the class field, since the local log4j logger exists only inside the if block;
      // the logger is returned even when the file could not be opened.
      logger.error(e.getMessage(), e);
    }
    return log;
  }

}
