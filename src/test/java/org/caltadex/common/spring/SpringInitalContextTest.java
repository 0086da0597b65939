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
		bindings.put("i7/jdbc/peldevia", dataSource);
		bindings.put("i7/mail/smtp/host", "localhost");
		SpringInitalContext springContext = new SpringInitalContext();
		springContext.setBindings(bindings);

		Context jndi = new InitialContext();
		assertSame(dataSource, jndi.lookup("i7/jdbc/peldevia"));
		assertEquals("localhost", ((Context) jndi.lookup("i7/mail")).lookup("smtp/host"));
		springContext.setBindings(Collections.singletonMap("i7/mail/smtp/host", "smtp.local"));
		assertEquals("smtp.local", new InitialContext().lookup("i7/mail/smtp/host"));
	}
}
