/*
 * Pairs a topic string with its DomainMessage payload; both are set only in the constructor and
 * have no setters.
 */
package org.caltadex.common.event;

/**
 * 领域事件：主题及其消息
 */
public class DomainEvent {
	private String topic;
	private DomainMessage domainMessage;

	public DomainEvent(String topic, DomainMessage domainMessage) {
		this.topic = topic;
		this.domainMessage = domainMessage;
	}

	public String getTopic() {
		return topic;
	}

	public DomainMessage getDomainMessage() {
		return domainMessage;
	}
}
