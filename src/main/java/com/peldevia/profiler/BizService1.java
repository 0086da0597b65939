/*
 * Sample service whose annotated methods either return at once or sleep 1, 2 or 3 seconds, so the
 * profiling proxy logs differing durations.
 */
package com.peldevia.profiler;

/**
 * 业务入口1
 */

public class BizService1 {

    @ServiceProfiler
    public int doSomething(String input){
        return 0;
    }


    @ServiceProfiler
    public void testA() {
        sleep(2);
    }

    @ServiceProfiler
    public void testB() {
        sleep(1);
    }

    @ServiceProfiler
    public void testC() {
        sleep(3);
    }

    /**
     * An interrupt ends the sleep early and is swallowed, so the caller gets no sign of it.
     */
    public void sleep(long seconds) {
        try{
            Thread.sleep(1000 * seconds);
        }catch (InterruptedException e) {
        }
    }

}
