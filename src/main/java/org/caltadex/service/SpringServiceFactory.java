/*
 * Gives static access to beans in one shared Spring ApplicationContext. A static initializer
 * builds the context from spring/appContext.xml when the class loads. If Spring later calls
 * setApplicationContext on an instance, that context replaces the static one for all later
 * lookups.
 */
package org.caltadex.service;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.caltadex.service.avro.AvroService;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * 功能说明：获取spring的bean
 */

public class SpringServiceFactory implements ApplicationContextAware {

    public static final Logger log = LoggerFactory.getLogger(SpringServiceFactory.class);
    protected static ApplicationContext appContext = null;

    static {
        //加载Spring的配置文件
        appContext = new ClassPathXmlApplicationContext("spring/appContext.xml");
    }

    /**
     * 
     * 根据注册到Spring中的AvroService的实现类的名称获取AvroService的实现类实例。
     * 如果实现类中的对外方法和表名不一致的情况下，使用：ClassName.MethodName作为serviceName.
     * 例如有服务类：<bean id="testService" class="org.smartplatform.ws.service.GirdTestServiceImpl">
     * 则可以使用: testService 或者实现类中的方法 testService.testGird 获取远程服务的引用。
     * 
     * @param serviceName
     * @return
     */
    public static AvroService getAvroService(String serviceName) {
        String methodName = null;
        // Only the part before the first dot names the bean, so "testService.testGird" looks up
        // bean "testService" and "a.b.c" looks up "a". A name with no dot, or with a dot at index
        // 0, is used whole as the bean name.
        int splitIndex = serviceName.indexOf(".");
        if (splitIndex > 0) {
            methodName = serviceName.substring(splitIndex + 1);
            serviceName = serviceName.substring(0, splitIndex);
        }

        AvroService bizService = (AvroService) appContext.getBean(serviceName);
        // Records the bare bean name, without any method suffix, on the instance that is returned.
        bizService.setInstanceName(serviceName);
        return bizService;
    }

    public static Object getSpringBean(String beanName) {
        Object bizService = appContext.getBean(beanName);
        return bizService;
    }

    public static Object getSpringBean(@SuppressWarnings("rawtypes") Class  beanClass) {
        Object bizBean = appContext.getBean(beanClass);
        return bizBean;
    }

    public void setApplicationContext(ApplicationContext applicationContext)
            throws BeansException {
        SpringServiceFactory.appContext = applicationContext;
    }

}
