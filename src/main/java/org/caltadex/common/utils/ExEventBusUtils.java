/*
 * Keeps one Guava EventBus per topic name in a shared map, creates it on first use and registers a
 * DeadEventListener on it, then lets callers register listeners and post DomainEvent objects to
 * the bus for a topic. The synchronous and asynchronous helpers read and fill the same map, so
 * whichever helper first touches a topic decides whether that topic's bus is a plain EventBus or
 * an AsyncEventBus. postSchduleTask does not use the buses at all; it sends a job description as
 * JSON to a schedule server over REST.
 */
package org.caltadex.common.utils;

import com.alibaba.fastjson.JSONObject;
import com.google.common.eventbus.AsyncEventBus;
import com.google.common.eventbus.EventBus;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.caltadex.common.GlobalConfig;
import org.caltadex.common.event.DomainEvent;
import org.caltadex.common.event.DomainMessage;
import org.caltadex.common.event.guava.EventBusConfig;
import org.caltadex.common.event.guava.listener.DeadEventListener;

public class ExEventBusUtils {

	protected final static Logger log = LoggerFactory.getLogger(ExEventBusUtils.class);

	/**
	 * Topic name to EventBus or AsyncEventBus. Every access goes through the two synchronized
	 * getters, which lock on the class, so lookup and insert are one step.
	 */
	private static Map eventBusCacheMap = new HashMap();

	static {
		// Runs once, when the class is first initialised, before any bus is asked for.
		EventBusConfig config = new EventBusConfig();
		config.loadAllEventListener();
	}

	private static synchronized EventBus getEventBus(String topic) {
		EventBus eventBus = (EventBus) eventBusCacheMap.get(topic);
		if (eventBus == null) {
			eventBus = new EventBus(topic);
			eventBusCacheMap.put(topic, eventBus);
			// Guava wraps an event that no subscriber accepts in a DeadEvent, so this listener
			// receives those events for the topic.
			DeadEventListener deadEventListener = new DeadEventListener();
			eventBus.register(deadEventListener);
		}
		return eventBus;
	}

	private static synchronized EventBus getAsyncEventBus(String topic) {
		// A topic that already has a synchronous bus gets that bus back here, and posts to it then
		// run on the posting thread.
		EventBus eventBus = (EventBus) eventBusCacheMap.get(topic);
		if (eventBus == null) {
			// Each new asynchronous topic gets its own pool of three threads, which is never shut
			// down by this class.
			eventBus = new AsyncEventBus(topic, Executors.newFixedThreadPool(3));
			eventBusCacheMap.put(topic, eventBus);
			DeadEventListener deadEventListener = new DeadEventListener();
			eventBus.register(deadEventListener);
		}
		return eventBus;
	}

	public static void register(String topic, Object eventListener) {
		getEventBus(topic).register(eventListener);
	}

	public static void registerAsync(String topic, Object eventListener) {
		getAsyncEventBus(topic).register(eventListener);
	}

	public static void postAsyncTask(String topic, Map paramMap) {
		DomainMessage message = new DomainMessage(paramMap);
		DomainEvent event = new DomainEvent(topic, message);
		// The bus is chosen by the event's topic, which is the topic passed in.
		getAsyncEventBus(event.getTopic()).post(event);
	}

	public static void postSyncTask(String topic, Map paramMap) {
		DomainMessage message = new DomainMessage(paramMap);
		DomainEvent event = new DomainEvent(topic, message);
		getEventBus(event.getTopic()).post(event);
	}

	public static void postDomainEvent(String topic, DomainMessage message) {
		DomainEvent event = new DomainEvent(topic, message);
		getEventBus(event.getTopic()).post(event);
	}

	public static void postEvent(DomainEvent event) {
		getEventBus(event.getTopic()).post(event);
	}

	public static void asyncPostEvent(DomainEvent event) {
		getAsyncEventBus(event.getTopic()).post(event);
	}

	public static void sleep(int time) {
		try {
			Thread.sleep(time);
		} catch (Exception ex) {
			// Other exceptions are ignored. An interrupt is flagged again on the thread so that
			// callers further up can still see it.
			if (ex instanceof InterruptedException) {
				Thread.currentThread().interrupt();
			}
		}
	}

	public static String postSchduleTask(String serviceUrl, String instanceId, Date dueExecTime, Map paramMap) {
		JSONObject jsonParams = new JSONObject();
		jsonParams.put("serviceUrl", serviceUrl);
		jsonParams.put("dueExecTime", dueExecTime);
		jsonParams.put("instanceId", instanceId);
		jsonParams.put("jobName", paramMap.get("jobName"));
		// A missing jobName is replaced with a fixed default name, so the scheduler always
		// receives one.
		if (paramMap.get("jobName") == null) {
			jsonParams.put("jobName", "定时任务");
		}
		jsonParams.put("inputParams", paramMap.get("inputParams"));
		// The server base comes from the "rest.schedule.server" setting. The method returns
		// whatever callRESTfulPost returns for this request.
		String scheduleServiceUrl = GlobalConfig.getConfigValue("rest.schedule.server") + "/job/add";
		String jsonResult = ExHttpClientUtils.callRESTfulPost(scheduleServiceUrl, jsonParams.toJSONString());
		return jsonResult;
	}
}
