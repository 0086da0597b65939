/*
 * Implements SpringService over a ClassPathXmlApplicationContext, passing bean, bean definition,
 * message and refresh calls straight to it. The no-argument constructor leaves the context null,
 * so the one-argument form is needed before any method is called. Registration, refresh,
 * bean-definition and bean lookups synchronize on the instance. The message methods do not, and
 * addTransactionManager takes the lock only through getBean.
 */
package org.caltadex.common.spring.impl;

import java.util.Locale;
import java.util.Properties;

import javax.sql.DataSource;

import org.caltadex.common.spring.SpringService;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.interceptor.TransactionProxyFactoryBean;

public class SpringServiceImpl implements SpringService {

    private ClassPathXmlApplicationContext context;

    public SpringServiceImpl() {

    }

    public SpringServiceImpl(ClassPathXmlApplicationContext context) {
        this.context = context;
    }

    @Override
    public synchronized void registerBean(String beanName, Object singletonObject) {
        // Spring's registerSingleton throws IllegalStateException when the name is already bound
        // in this factory.
        context.getBeanFactory().registerSingleton(beanName, singletonObject);
    }

    public synchronized void registerDataSource(String beanName, DataSource singletonDataSource) {
        context.getBeanFactory().registerSingleton(beanName, singletonDataSource);
    }

    @Override
    public synchronized void refresh() {
        // Refreshing this context type builds a new bean factory, so singletons added earlier
        // through registerBean are not carried over.
        context.refresh();
    }

    @Override
    public synchronized BeanDefinition getBeanDefinition(String beanName) {
        return context.getBeanFactory().getBeanDefinition(beanName);
    }

    @Override
    public synchronized Object getBean(String beanName) {
        return context.getBean(beanName);
    }

    @Override
    public String getMessage(String key, Object[] arg, Locale l) {
        return context.getMessage(key, arg, l);
    }

    @Override
    public String getMessage(String key, Object[] arg) {
        // Uses the JVM's default locale.
        return context.getMessage(key, arg, Locale.getDefault());
    }

    @Override
    public Object addTransactionManager(Object targetBean, String methodName, String level) {
        TransactionProxyFactoryBean factory = new TransactionProxyFactoryBean();
        factory.setTarget(targetBean);

        // The context must hold a PlatformTransactionManager bean named exactly
        // "transactionManager".
        PlatformTransactionManager transactionManager = (PlatformTransactionManager) getBean("transactionManager");
        factory.setTransactionManager(transactionManager);

        Properties props = new Properties();
        // The method name maps to a Spring transaction attribute string, for example
        // "PROPAGATION_REQUIRED,readOnly".
        props.setProperty(methodName, level);
        factory.setTransactionAttributes(props);
        factory.setBeanFactory(context);
        // afterPropertiesSet must run before getObject, because it creates the proxy that
        // getObject returns.
        factory.afterPropertiesSet();
        return factory.getObject();
    }
}
