/*
 * Runtime-retained marker that ServiceProfilerProxy reads by reflection and matches with its
 * AspectJ pointcut to pick the calls to log; description is read by getServiceMthodDescription.
 */
package com.peldevia.profiler;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 服务监控标记
 */
@Target({ElementType.PARAMETER, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface ServiceProfiler {

    String value() default "";

    String description() default "";

}
