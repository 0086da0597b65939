package org.caltadex.common.event;

public class DomainMessage {

	protected Object eventSource;
	protected Object eventResult; //执行结果

	public DomainMessage() {
	}

	/**
	 * 构造方法
	 */
	public DomainMessage(Object eventSource) {
		this.eventSource = eventSource;
	}

	/**
	 * constructors
	 * 
	 */
	public DomainMessage(Object eventSource, int timeoutforeturnResult) {
		// The timeout argument is not kept; this behaves like the one-argument constructor.
		this.eventSource = eventSource;
	}

	/**
	 * get source
	 * 
	 */
	public Object getEventSource() {
		return eventSource;
	}

	/**
	 * Returns the event result.
	 * 
	 * @return Object
	 */
	public Object getEventResult() {
		return this.eventResult;
	}

	/**
	 * Returns the event result.
	 * 
	 * @return Object
	 */
	public Object getBlockEventResult() {

		// Returns the same field as getEventResult without waiting, so it stays null until a
		// listener calls setEventResult.
		return this.eventResult;
	}

	/**
	 * set result
	 * 
	 * @param eventResultValue
	 */
	public void setEventResult(Object eventResultValue) {

		this.eventResult = eventResultValue;
	}

	/**
	 * Sets the source.
	 * 
	 * @param eventSource
	 *            The source to set
	 */
	public void setEventSource(Object eventSource) {
		this.eventSource = eventSource;
	}

}
