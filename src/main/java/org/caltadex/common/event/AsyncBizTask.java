/*
 * Mutable holder that pairs an event topic and a task name with an untyped parameter map; each
 * getter returns the reference last set.
 */
package org.caltadex.common.event;

import java.util.Map;

public class AsyncBizTask {
	private String eventTopic;
	private String taskName;
	private Map paramMap;

	public String getEventTopic() {
		return eventTopic;
	}

	public void setEventTopic(String eventTopic) {
		this.eventTopic = eventTopic;
	}

	public String getTaskName() {
		return taskName;
	}

	public void setTaskName(String taskName) {
		this.taskName = taskName;
	}

	public Map getParamMap() {
		return paramMap;
	}

	public void setParamMap(Map paramMap) {
		this.paramMap = paramMap;
	}

}
