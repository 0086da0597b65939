/*
 * Builds event bus subscriptions from eventbus.properties. Each key is a topic and each value is a
 * comma-separated list of listener class names. Each class is created through its no-arg
 * constructor and registered on ExEventBusUtils. Keys that start with "async" go to the
 * asynchronous registration.
 */
package org.caltadex.common.event.guava;

import java.util.Enumeration;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.caltadex.common.GlobalConfig;
import org.caltadex.common.utils.ExEventBusUtils;
import org.caltadex.common.utils.ExStringUtils;

public class EventBusConfig {
	private static Log log = LogFactory.getLog(EventBusConfig.class);

	public static void loadAllEventListener() {
		Properties properties = new Properties();

		GlobalConfig.loadProperties(properties, "eventbus.properties");

		Enumeration e = properties.keys();
		while (e.hasMoreElements()) {
			String topic = (String) e.nextElement();
			String[] classNames = ExStringUtils.split(
					properties.getProperty(topic), ",");

			addListener(topic, classNames);
		}
	}

	private static void addListener(String topic, String[] classNames) {
		if (ExStringUtils.isBlank(topic)) {
			return;
		}
		// A null list from the split means nothing to register for this topic.
		if (classNames == null) {
			return;
		}

		boolean isAsync = topic.startsWith("async");
		if (isAsync) {
			// Drops six characters, "async" plus one separator, so "async.order" becomes topic
			// "order".
			topic = topic.substring(6);
		}

		for (String className : classNames) {
			try {
				Object eventListener = Class.forName(className).newInstance();
				//使用EventBus
				if (isAsync) {
					ExEventBusUtils.registerAsync(topic, eventListener);
				} else {
					ExEventBusUtils.register(topic, eventListener);
				}
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		}
	}
}
