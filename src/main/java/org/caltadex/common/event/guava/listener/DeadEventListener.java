/*
 * Guava EventBus subscriber for DeadEvent, which the bus posts when an event has no subscriber. It
 * records that fact and then throws.
 */
package org.caltadex.common.event.guava.listener;

import com.google.common.eventbus.DeadEvent;
import com.google.common.eventbus.Subscribe;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.caltadex.common.OperationException;

public class DeadEventListener {
	private static Log log = LogFactory.getLog(DeadEventListener.class);

	/**
	 * Set on the first dead event and never reset afterwards.
	 */
	boolean notDelivered = false;

	//用于接收到无人订阅的topic发来的event后，执行方法
	@Subscribe
	public void listen(DeadEvent event) {
		notDelivered = true;

		log.info("DeadEvent:" + event.getEvent());
		// Throwing after logging makes each undelivered event an error, not just a log line.
		throw new OperationException("DeadEvent was occured. ["
				+ event.getEvent() + "]");
	}

	public boolean isNotDelivered() {
		return notDelivered;
	}
}
