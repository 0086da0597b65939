/*
 * Declares the query contract for pass records: lists filtered by kakou codes, optionally narrowed
 * by hphms, within a start and end time; two paged variants that return a Map; and a single-record
 * lookup by table name, org code, key column and value. Query timeouts and connection failures are
 * signalled through checked exceptions.
 */
package com.peldevia.api;

import java.beans.IntrospectionException;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.net.ConnectException;
import java.sql.SQLTimeoutException;
import java.util.Date;
import java.util.List;
import java.util.Map;

public interface VehiclePassDataAPI {


    List queryDataByKakou(String kakouCodes, Date startTime, Date endTime) throws SQLTimeoutException, ConnectException;

    Map findOne(String tablename,
                Serializable orgCode,
                String keyClumn,
                String ddbh) throws SQLTimeoutException, ConnectException, IllegalAccessException, InvocationTargetException, IntrospectionException;


    Map getDataByPage(int pageNumber, int pageSize, String kakous,List<String> hphms, Date startTime, Date endTime) throws SQLTimeoutException, ConnectException;


    List queryDataByKakouAndHphm(String kakouCodes,List<String> hphms, Date startTime, Date endTime) throws SQLTimeoutException, ConnectException;


    /**
     * Unlike getDataByPage, this takes kakous as a list, takes the time bounds as strings, and
     * puts hphms last.
     */
    Map getAnalysisDataByPage(int pageNumber, int pageSize, List<String> kakous, String startTime, String endTime, List<String> hphms) throws SQLTimeoutException, ConnectException, IllegalAccessException, InvocationTargetException, IntrospectionException;

}
