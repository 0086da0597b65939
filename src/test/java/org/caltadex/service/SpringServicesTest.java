/*
 * Checks bean lookup through the static SpringServiceFactory and the root SpringService from
 * SpringUtils. A bean fetched by name must be the same instance as one fetched by type. A child
 * context built on SpringServiceFactory.appContext registers the factory itself, and after refresh
 * the factory's lookups resolve the child's echoService. Beans of the parent context stay
 * reachable and unchanged. The second test covers definitions, singleton registration, a
 * transaction-wrapping proxy, refresh with the cache manager, and a named context whose file comes
 * from a system property.
 */
package org.caltadex.service;

import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.caltadex.common.CommandResult;
import org.caltadex.common.spring.SpringService;
import org.caltadex.common.spring.SpringUtils;
import org.caltadex.common.utils.ExCacheUtils;
import org.caltadex.service.avro.AvroService;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.transaction.support.TransactionSynchronizationManager;

import com.peldevia.profiler.BizService1;
import com.peldevia.test.YgTestCase;

import net.sf.ehcache.Status;

public class SpringServicesTest extends YgTestCase {

	/**
	 * Keeps only its instance name, so the test can see that the lookup sets it to the bean name;
	 * the other methods answer empty values and are not exercised.
	 */
	public static class EchoAvroService implements AvroService {
		private String name;
		public String getInstanceName() { return name; }
		public void setInstanceName(String name) { this.name = name; }
		public Map getHeaderMap() { return null; }
		public void setHeaderMap(Map map) { }
		public CommandResult processEvent(String type, Map auth, String param) { return new CommandResult(); }
		public CommandResult processBatchEvents(String type, Map auth, List<Map> params) { return new CommandResult(); }
	}

	public void testSpringServiceFactory() {
		// Looking the bean up by name and by class must give the identical object.
		Object bean = SpringServiceFactory.getSpringBean("bizService1");
		assertSame(bean, SpringServiceFactory.getSpringBean(BizService1.class));

		// The child has appContext as parent, so beans defined there still resolve through it.
		GenericApplicationContext callers = new GenericApplicationContext(SpringServiceFactory.appContext);
		callers.registerBean("echoService", EchoAvroService.class);
		callers.registerBean(SpringServiceFactory.class); // takes the context on
		// Beans registered on a GenericApplicationContext are only instantiated when refresh runs,
		// and such a context can be refreshed only once.
		callers.refresh();
		// The argument joins bean name and method; the assertions show that the part before the
		// dot selects the echoService bean.
		AvroService service = SpringServiceFactory.getAvroService("echoService.processEvent");
		assertSame(callers.getBean("echoService"), service);
		assertEquals("echoService", service.getInstanceName());
		// After the switch, the parent's bizService1 still comes back as the same instance.
		assertSame(bean, SpringServiceFactory.getSpringBean("bizService1"));
	}

	@SuppressWarnings("unchecked")
	public void testSpringUtilsAndSpringServiceImpl() {
		SpringService root = SpringUtils.lookupService(); // setting context-root
		assertEquals(BizService1.class.getName(), root.getBeanDefinition("bizService1").getBeanClassName());
		// A plain string registered as a bean is readable at once, before any refresh.
		root.registerBean("greeting", "hello");
		assertEquals("hello", root.getBean("greeting"));

		// Reports whether a real transaction is active on the calling thread; called directly it
		// is false.
		Supplier<Boolean> inTransaction = TransactionSynchronizationManager::isActualTransactionActive;
		assertFalse(inTransaction.get());
		// The returned proxy runs get under PROPAGATION_REQUIRED, so a transaction is active
		// inside and the call yields true; the cast is unchecked, hence the suppression above the
		// method.
		assertTrue(((Supplier<Boolean>) root.addTransactionManager(inTransaction, "get", "PROPAGATION_REQUIRED")).get());

		root.refresh();
		// After refresh, the ehcache manager held by ExCacheUtils must be alive.
		assertEquals(Status.STATUS_ALIVE, ExCacheUtils.manager.getStatus());
		assertTrue(root.getBean("bizService1") instanceof BizService1);

		// lookupService("testmsg") takes its configuration file from the property
		// "context-testmsg"; message "greeting" with argument "test" formats to "Hello, test".
		System.setProperty("context-testmsg", "spring/test-messages.xml");
		assertEquals("Hello, test", SpringUtils.lookupService("testmsg").getMessage("greeting", new Object[] { "test" }));
		System.clearProperty("context-testmsg");
	}
}
