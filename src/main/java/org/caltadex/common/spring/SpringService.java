/*
 * Contract for one named Spring context: bean lookup and registration, bean definitions, message
 * lookup, refresh, and wrapping a bean in a transactional proxy for one method.
 */
package org.caltadex.common.spring;

import java.util.Locale;

import org.springframework.beans.factory.config.BeanDefinition;

public interface SpringService {

    public Object getBean(String beanName);

    public BeanDefinition getBeanDefinition(String beanName);

    public String getMessage(String key, Object[] arg, Locale l);

    public String getMessage(String key, Object[] arg);

    public void refresh();

    public Object addTransactionManager(Object targetBean, String methodName, String level);

    public void registerBean(String beanName, Object singletonObject);
}
