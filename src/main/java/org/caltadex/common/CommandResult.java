package org.caltadex.common;

/**
 * AvroService的返回结果
 */
public class CommandResult {
}
