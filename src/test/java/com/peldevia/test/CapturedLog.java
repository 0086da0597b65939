/*
 * A log4j2 appender that, while open, attaches itself to one logger, sets that logger to the
 * requested level and records each event as the thread name plus the formatted message. close
 * detaches the appender and restores the saved level, so callers open it in try-with-resources to
 * keep other tests unaffected.
 */
package com.peldevia.test;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.Property;

/** Collects "thread: message" lines of a log4j2 logger set to a level, until closed. */
public class CapturedLog extends AbstractAppender implements AutoCloseable {
	/**
	 * CopyOnWriteArrayList lets pool threads append events while the test thread reads or joins
	 * the lines.
	 */
	public final List<String> lines = new CopyOnWriteArrayList<>();
	private final Logger logger;
	private final Level before;

	public CapturedLog(String loggerName, Level level) {
		super(loggerName, null, null, true, Property.EMPTY_ARRAY);
		start();
		logger = (Logger) LogManager.getLogger(loggerName);
		before = logger.getLevel();
		Configurator.setLevel(loggerName, level);
		logger.addAppender(this);
	}

	public void append(LogEvent event) {
		lines.add(event.getThreadName() + ": " + event.getMessage().getFormattedMessage());
	}

	public String text() {
		return String.join("\n", lines);
	}

	public void close() {
		logger.removeAppender(this);
		Configurator.setLevel(logger.getName(), before);
	}
}
