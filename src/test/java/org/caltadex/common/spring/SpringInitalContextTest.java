/*
 * Checks that setBindings makes slash-separated names resolvable through a plain InitialContext,
 * including the intermediate subcontexts. It also checks that a later call rebinds an existing
 * name to a new value.
 */
package org.caltadex.common.spring;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.naming.Context;
import javax.naming.InitialContext;

import com.peldevia.test.YgTestCase;

public class SpringInitalContextTest extends YgTestCase {

	public void testSetBindingsMakesSubContexts() throws Exception {
		Object dataSource = new Object();
		Map<String, Object> bindings = new HashMap<>();
		bindings.put("test/jdbc/peldevia", dataSource);
		bindings.put("test/mail/smtp/host", "localhost");
		SpringInitalContext springContext = new SpringInitalContext();
		springContext.setBindings(bindings);

		Context jndi = new InitialContext();
		assertSame(dataSource, jndi.lookup("test/jdbc/peldevia"));
		// test/mail resolves to a Context itself, so the rest of the name can be looked up
		// relative to it.
		assertEquals("localhost", ((Context) jndi.lookup("test/mail")).lookup("smtp/host"));
		springContext.setBindings(Collections.singletonMap("test/mail/smtp/host", "smtp.local"));
		assertEquals("smtp.local", new InitialContext().lookup("test/mail/smtp/host"));
	}
}
