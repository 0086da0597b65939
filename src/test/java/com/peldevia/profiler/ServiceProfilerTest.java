/*
 * Captures DEBUG output of the BizService1 logger to check the profiling lines written around
 * service calls. The first test calls through ServiceFactory and the second through the Spring
 * bean.
 */
package com.peldevia.profiler;

import org.apache.logging.log4j.Level;
import org.caltadex.service.SpringServiceFactory;

import com.peldevia.test.CapturedLog;
import com.peldevia.test.YgTestCase;

public class ServiceProfilerTest extends YgTestCase {

	public void testServiceFactoryProxyLogsArgumentsAndTime() {
		try (CapturedLog log = new CapturedLog(BizService1.class.getName(), Level.DEBUG)) {
			BizService1 service = ServiceFactory.getBizService1();
			assertEquals(0, service.doSomething("order-7"));
			service.sleep(0); // not @ServiceProfiler
			// Only two lines are expected, the input and the output of doSomething; the captured
			// text serves as the failure message.
			assertEquals(log.text(), 2, log.lines.size());
			assertTrue(log.lines.get(0).endsWith(": doSomething的输入参数是:[order-7]"));
			assertTrue(log.lines.get(1).matches(".*: doSomething的输出结果\\(\\d+ms\\):0"));
		}
	}

	public void testAspectOfAppContext() {
		try (CapturedLog log = new CapturedLog(BizService1.class.getName(), Level.DEBUG)) {
			BizService1 service = (BizService1) SpringServiceFactory.getSpringBean("bizService1");
			service.testB(); // sleeps a second
			service.doSomething("order-8");
			assertEquals(log.text(), 4, log.lines.size());
			// Index 1 is the output line of testB, whose elapsed time must be four digits starting
			// with 1, that is 1000 to 1999 ms.
			assertTrue(log.lines.get(1).matches(".*: testB方法的输出结果\\(1\\d{3}ms\\):null"));
			assertTrue(log.lines.get(2).endsWith(": doSomething方法的输入参数:[order-8]"));
		}
	}
}
