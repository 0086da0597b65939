/*
 * Caches one SpringService for each context name. Each service is built on first request from a
 * classpath XML application context, using the comma-separated file list that SystemConfig holds
 * under "context-<name>". lookupService is synchronized, so concurrent first lookups of a name
 * build only one context.
 */
package org.caltadex.common.spring;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.caltadex.common.spring.impl.SpringServiceImpl;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Spring封装类
 */
public class SpringUtils {
    private static Log log = LogFactory.getLog(SpringUtils.class);

    private static Map<String, SpringService> springServiceMap = new HashMap<String, SpringService>();

    private static ApplicationContext appCtx;


    public static SpringService lookupService() {
        // The default name "root" reads the property "context-root".
        return lookupService("root");
    }

    public static synchronized SpringService lookupService(String contextName) {
        SpringService springService = springServiceMap.get(contextName);
        if (springService == null) {
            springService = initSpringService(contextName);
            // If building the context throws, nothing is cached, so the next lookup of that name
            // tries again.
            springServiceMap.put(contextName, springService);
        }
        return springService;
    }

    private static SpringService initSpringService(String contextName) {
        String cfgFiles = SystemConfig.getInstance().getProperty("context-" + contextName);
        // A value such as "a.xml,b.xml" gives two locations, and pieces are not trimmed; this
        // constructor loads and refreshes the context at once.
        ClassPathXmlApplicationContext subContext = new ClassPathXmlApplicationContext(cfgFiles.split(","));
        SpringServiceImpl springService = new SpringServiceImpl(subContext);
        if (log.isDebugEnabled()) {
            log.debug("inital the spring context,the config files=" + cfgFiles);
        }
        return springService;
    }
    public static void setApplicationContext(ApplicationContext context) throws BeansException {

        appCtx = context;
    }
}
