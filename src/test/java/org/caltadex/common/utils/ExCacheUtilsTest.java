/*
 * Tests ExCacheUtils put, get, update, remove, default-value and clear calls on bizDataCache
 * through the IControllerTest insert, update and delete hooks. It then runs ExCacheUtils.main in a
 * child JVM against a disk store that an earlier CacheManager filled, and checks the printed
 * report.
 */
package org.caltadex.common.utils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import com.peldevia.test.IControllerTest;
import com.peldevia.test.YgTestCase;

import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;
import net.sf.ehcache.config.Configuration;
import net.sf.ehcache.config.ConfigurationFactory;

public class ExCacheUtilsTest extends YgTestCase implements IControllerTest {
	private static final String CACHE = "bizDataCache";

	public long doInsert() {
		long id = System.nanoTime();
		ExCacheUtils.cacheData(CACHE, id, "created");
		return id;
	}

	public int doUpdate(long id) {
		ExCacheUtils.cacheData(CACHE, id, "updated");
		return "updated".equals(ExCacheUtils.getData(CACHE, id)) ? 1 : 0;
	}

	public int doDelete(long id) {
		ExCacheUtils.removeCache(CACHE, String.valueOf(id));
		return ExCacheUtils.getData(CACHE, id) == null ? 1 : 0;
	}

	public void testCreateAndUpdateAndDelete() {
		long id = doInsert();
		assertEquals("created", ExCacheUtils.getData(CACHE, id));
		assertEquals(1, doUpdate(id));
		assertEquals(1, doDelete(id));

		String key = "temp-" + id; // TempDataCache
		assertEquals(Long.valueOf(5), ExCacheUtils.getLong(key, 5));
		// getLong keeps the first value stored for a key, so a second call with default 9 still
		// returns 5.
		assertEquals(Long.valueOf(5), ExCacheUtils.getLong(key, 9));
		ExCacheUtils.flush(CACHE);
		ExCacheUtils.clearAll(CACHE);
		assertTrue(ExCacheUtils.getKeyList(CACHE).isEmpty());
	}

	public void testMainFindsKey1PutByAnEarlierRun() throws Exception {
		File tmp = Files.createTempDirectory("cache-test").toFile();
		Configuration config = ConfigurationFactory.parseConfiguration().name("earlierRun"); // ehcache.xml
		// The disk store goes under tmp, and the child JVM is started with tmp as java.io.tmpdir,
		// so the test expects the child to find this store.
		config.getDiskStoreConfiguration().setPath(tmp + "/peldevia-ehcache");
		CacheManager earlierRun = new CacheManager(config);
		earlierRun.getCache(CACHE).put(new Element("key1", "value1"));
		// The manager is shut down before the child starts, so the element is written out and the
		// store is released.
		earlierRun.shutdown();

		Process main = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.io.tmpdir=" + tmp, "-Dfile.encoding=UTF-8",
				"-cp", System.getProperty("java.class.path"), ExCacheUtils.class.getName()).redirectErrorStream(true).start();
		String out = IOUtils.toString(main.getInputStream(), StandardCharsets.UTF_8);
		// The exit code must be 0, and the whole output serves as the failure message; stderr is
		// merged into it, so errors are shown as well.
		assertEquals(out, 0, main.waitFor());
		// The report must list five cache entries, show value1 as the deserialised value and a
		// count of 1, then name bizDataCache and report two hits.
		assertTrue(out, out.matches("(?s).*读取的缓存列表为：\n(-- \\d \\w+\n){5}未序列化的值为：value1\n得到缓存的对象数量：1\n.*"));
		assertTrue(out, out.contains(" bizDataCache\n") && out.contains("得到缓存读取的命中次数：2\n"));
		FileUtils.deleteDirectory(tmp);
	}
}
