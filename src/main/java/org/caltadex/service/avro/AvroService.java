package org.caltadex.service.avro;

import java.util.List;
import java.util.Map;

import org.caltadex.common.CommandResult;

/**
 * 功能说明：服务实现类需要实现的接口。
 */

public interface AvroService {
 
    /**
     * getAvroService sets this to the bean name used for the lookup, without any ".method" suffix.
     */
    String getInstanceName();
    void setInstanceName(String instanceName);
    
    /**
     * The map is raw, so no key or value types are enforced.
     */
    public Map getHeaderMap();
    public void setHeaderMap(Map headerMap);
    /**
     * 
     * 
     * @param eventType  事件类型，如AccessToken或add , del等。
     * @param authParam   权限验证参数。required:true时需要输入，否则可以为空。
     * @param serviceParam 服务参数。required:true时需要输入，否则可以为空。
     * 
     * 设计注意点：服务必须支持并发，不能保存中间状态
     * 
     * @return  返回数据（json）
     */
    CommandResult processEvent(String eventType, Map authParam, String serviceParam);
    
    /**
     * 
     * 
     * @param eventType  事件类型，如AccessToken或add , del等。
     * @param authParam   权限验证参数。required:true时需要输入，否则可以为空。
     * @param serviceParamList 服务参数。required:true时需要输入，否则可以为空。
     * 
     * 
     * 
     * @return  返回数据（json）
     */
    CommandResult processBatchEvents(String eventType, Map authParam, List<Map> serviceParamList);
    
    
}
