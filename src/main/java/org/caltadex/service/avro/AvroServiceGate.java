/*
 * An Avro IPC protocol for a service gateway with a single message, invokeMethod. It sends a
 * client id, service name, message text, timestamp, nonce, signature and access token, and returns
 * a string.
 */
package org.caltadex.service.avro;

import org.apache.avro.AvroRemoteException;
import org.apache.avro.Protocol;

/**
 * Avro服务网关的IPC协议接口
 */
public interface AvroServiceGate {
	/**
	 * The field names, order and types in this schema must match the Java method's parameters,
	 * with timeStamp and nonce as long and the rest as strings.
	 */
	Protocol PROTOCOL = Protocol.parse("{\"protocol\":\"AvroServiceGate\",\"namespace\":\"org.caltadex.service.avro\","
			+ "\"types\":[],\"messages\":{\"invokeMethod\":{\"request\":["
			+ "{\"name\":\"clientId\",\"type\":\"string\"},{\"name\":\"serviceName\",\"type\":\"string\"},"
			+ "{\"name\":\"message\",\"type\":\"string\"},{\"name\":\"timeStamp\",\"type\":\"long\"},"
			+ "{\"name\":\"nonce\",\"type\":\"long\"},{\"name\":\"sign\",\"type\":\"string\"},"
			+ "{\"name\":\"accessToken\",\"type\":\"string\"}],\"response\":\"string\"}}}");

	CharSequence invokeMethod(CharSequence clientId, CharSequence serviceName, CharSequence message, long timeStamp,
			long nonce, CharSequence sign, CharSequence accessToken) throws AvroRemoteException;
}
