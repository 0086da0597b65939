/*
 * getBizService1 returns a cglib subclass of BizService1 whose every method call passes through
 * ServiceProfilerProxy.intercept. getInstance ignores its argument and returns a plain, unproxied
 * BizService1.
 */
package com.peldevia.profiler;

import net.sf.cglib.proxy.Callback;
import net.sf.cglib.proxy.Enhancer;

/**
 * 服务工厂
 */

public class ServiceFactory {

    public static BizService1 getBizService1() {
        Enhancer enhancer=new Enhancer();
        enhancer.setSuperclass(BizService1.class);
        Callback proxy=new ServiceProfilerProxy();
        enhancer.setCallback(proxy);
        return (BizService1) enhancer.create();
    }

    public static Object getInstance(String className) {
        return new BizService1();
    }

}
