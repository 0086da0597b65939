/*
 * Posts events and tasks through ExEventBusUtils while capturing INFO logs of the listener
 * package, whose lines start with the thread name. Synchronous posts must be handled on the
 * caller's thread before the post returns. Asynchronous posts are handled later on pool threads.
 * An event that no listener takes shows up as a DeadEvent log line.
 */
package org.caltadex.common.utils;

import java.util.Collections;

import org.apache.logging.log4j.Level;
import org.caltadex.common.event.DomainEvent;
import org.caltadex.common.event.DomainMessage;

import com.peldevia.test.CapturedLog;
import com.peldevia.test.YgTestCase;

public class ExEventBusUtilsTest extends YgTestCase {

	public void testSyncAsyncAndDeadEvents() throws Exception {
		try (CapturedLog log = new CapturedLog("org.caltadex.common.event.guava.listener", Level.INFO)) {
			DomainMessage message = new DomainMessage("order-1");
			ExEventBusUtils.postDomainEvent("domainEvent", message);
			assertEquals("200", message.getEventResult());
			ExEventBusUtils.postSyncTask("domainEvent", Collections.singletonMap("id", "sync"));
			// caller is the test thread's line prefix, which proves that the synchronous listeners
			// ran on that thread.
			String text = log.text(), caller = Thread.currentThread().getName() + ": The ";
			assertTrue(text.contains(caller + "1st value is :{id=sync}") && text.contains(caller + "2nd value is :{id=sync}"));

			DomainMessage async = new DomainMessage("order-2");
			ExEventBusUtils.asyncPostEvent(new DomainEvent("asyncEvent", async));
			ExEventBusUtils.postAsyncTask("asyncEvent", Collections.singletonMap("id", "async"));
			assertNull(async.getEventResult()); // the listeners take a second, on the pool
			// Polls at most 50 times with 100 ms sleeps, five seconds in all, until eight lines
			// are logged, then asserts on whatever has arrived.
			for (int i = 0; i < 50 && log.lines.size() < 8; i++) {
				Thread.sleep(100);
			}
			assertEquals("200", async.getEventResult());
			for (String value : new String[] { "1st value is :order-2", "2nd value is :order-2", "1st value is :\\{id=async", "2nd value is :\\{id=async" }) {
				assertTrue(log.text(), log.text().matches("(?s).*pool-\\d+-thread-\\d+: The " + value + ".*"));
			}
			DomainMessage onSyncTopic = new DomainMessage("order-3");
			ExEventBusUtils.asyncPostEvent(new DomainEvent("domainEvent", onSyncTopic)); // its bus is the synchronous one
			assertEquals("200", onSyncTopic.getEventResult());

			ExEventBusUtils.postSyncTask("test.nobodyListens", Collections.singletonMap("id", "dead"));
			assertTrue(log.text(), log.text().contains(": DeadEvent:org.caltadex.common.event.DomainEvent@"));
		}
	}
}
