/*
 * Guava subscriber for DomainEvent. It logs the message source with a timestamp, sleeps one
 * second, then stores "200" as the result on the shared DomainMessage.
 */
package org.caltadex.common.event.guava.listener;

import com.google.common.eventbus.Subscribe;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.caltadex.common.event.DomainEvent;

public class SimpleDomainEventListener {
	private static Log log = LogFactory
			.getLog(SimpleDomainEventListener.class);

	@Subscribe public void handleEvent(DomainEvent domainEvent) { 
		log.info("The 1st value is :" + domainEvent.getDomainMessage().getEventSource() +  ", execute on :" + System.currentTimeMillis());
		try {
			Thread.sleep(1000); //Slow operation
		} catch (InterruptedException e) {
			// On interrupt it prints the trace and goes on to set the result.
			e.printStackTrace();
		} 
		domainEvent.getDomainMessage().setEventResult("200");
	} 
}
