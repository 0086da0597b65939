/*
 * JUnit 3 test base class whose logger is named after the runtime subclass, because it is built
 * from getClass().
 */
package com.peldevia.test;

import junit.framework.TestCase;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class YgTestCase extends TestCase {

	protected final Logger log = LoggerFactory.getLogger(getClass());

}
