/*
 * Logs the calls of methods that carry ServiceProfiler, in two ways. As a cglib interceptor
 * installed by ServiceFactory, it sees every method of the proxy but logs only annotated ones: the
 * arguments at info level, and the result with the elapsed milliseconds at debug level. As AspectJ
 * around advice, it runs only on annotated methods and logs both at debug level. The static helper
 * finds an annotation's description by matching the method name and the argument count.
 */
package com.peldevia.profiler;

import java.lang.reflect.Method;
import java.util.Arrays;

import net.sf.cglib.proxy.Callback;
import net.sf.cglib.proxy.MethodInterceptor;
import net.sf.cglib.proxy.MethodProxy;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 服务监控代理
 */
@Aspect
public class ServiceProfilerProxy implements MethodInterceptor,Callback {

    @Override
    public Object intercept(Object obj, Method method, Object[] args, MethodProxy proxy) throws Throwable {
        // 方法是否需要访问记录
        boolean needProfiler = method.getAnnotation(ServiceProfiler.class) != null;

        // 获取方法名称
        String methodName = method.getName();
        // 获取类的对应的Log对象
        Logger log = LoggerFactory.getLogger(method.getDeclaringClass());

        if( needProfiler ) {
            log.info(methodName+"的输入参数是:"+Arrays.toString(args));
        }
        long t1 = System.currentTimeMillis()  ;
        //对原有类的调用，代理对象的说调用父类对应的方法。
        Object resultObj =  proxy.invokeSuper(obj, args);
        if( needProfiler ) {
            // If the method throws, this log is skipped and the exception propagates; a testA call
            // logs about 2000ms.
            log.debug(methodName+"的输出结果("+(System.currentTimeMillis()-t1)+"ms):"+resultObj);
        }
        return resultObj;
    }

    @Pointcut("@annotation(com.peldevia.profiler.ServiceProfiler)")
    public void serviceProfilerAspect() {}

    @Around("serviceProfilerAspect()")
    public Object around(ProceedingJoinPoint proceedingJoinPoint) throws Throwable {
        // 通过JoinPoint获取类名;
        String targetName = proceedingJoinPoint.getTarget().getClass().getName();
        // 获取切入点的方法名
        String methodName = proceedingJoinPoint.getSignature().getName();
        // 获取类的对应的Log对象
        Logger log = LoggerFactory.getLogger(targetName);

        long t1 = System.currentTimeMillis()  ;
        log.debug(methodName+"方法的输入参数:"+Arrays.toString(proceedingJoinPoint.getArgs()));
        // The original method runs here, and an exception from it skips the output log and reaches
        // the caller.
        Object returnObj = proceedingJoinPoint.proceed();
        log.debug(methodName+"方法的输出结果("+(System.currentTimeMillis()-t1)+"ms):"+returnObj);
        return returnObj;
    }

    /**
     * 获取方法的注释说明
     * @param joinPoint
     * @return
     * @throws Exception
     */
    public static String getServiceMthodDescription(JoinPoint joinPoint) throws Exception {
        // 通过JoinPoint获取类名;
        String targetName = joinPoint.getTarget().getClass().getName();
        // 获取切入点的方法名
        String methodName = joinPoint.getSignature().getName();
        //获取切入点方法中的所有参数
        Object[] arguments = joinPoint.getArgs();
        //加载目标类
        Class targetClass = Class.forName(targetName);
        //获取该类所有的公共方法
        Method[] methods = targetClass.getMethods();
        //循环类中的所有方法
        String description = "";
        // The first public method, inherited ones included, with the same name and the same
        // parameter count wins, so overloads with equal counts are not told apart; "" is returned
        // when no method matches.
        for (Method method : methods) {
            if (method.getName().equals(methodName)) {
                //获取该方法中的所有参数
                Class[] clazzs = method.getParameterTypes();
                //如果方法中参数的个数与切入点参数的个数相等
                if (clazzs.length == arguments.length) {
                    description = method.getAnnotation(ServiceProfiler.class).description();
                    return description;
                }
            }
        }
        return description;
    }

}
