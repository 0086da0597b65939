/*
 * An unchecked exception for failed business operations, built from either a message or a wrapped
 * exception.
 */
package org.caltadex.common;

/**
 * 业务操作异常
 */
public class OperationException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	/**
	 * No constructor or setter changes this field, so getErrorCode returns -1.
	 */
	private int errorCode = -1;

	public OperationException(String message) {
		super(message);
	}

	public OperationException(Exception ex) {
		super(ex);
	}

	public int getErrorCode() {
		return errorCode;
	}
}
