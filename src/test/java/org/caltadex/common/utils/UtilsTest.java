/*
 * Checks ExBeanUtils mapping of database-style rows onto beans, ExFolderUtils path handling and
 * AESUtils round trips. Row keys in snake case or upper case are mapped to bean properties, and
 * numbers and timestamps are converted. The third populateBean argument decides whether properties
 * absent from the row keep their value (true) or are reset (false).
 */
package org.caltadex.common.utils;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.caltadex.common.OperationException;
import org.caltadex.common.crypt.AESUtils;

import com.peldevia.common.model.LoginUserBean;
import com.peldevia.common.model.SysUser;
import com.peldevia.test.YgTestCase;

public class UtilsTest extends YgTestCase {

	public void testExBeanUtils() {
		Map<String, Object> row = new HashMap<>();
		row.put("user_id", new BigDecimal("7"));
		row.put("LOGINID", "testuser");
		// A Timestamp put into the string property homeUrl comes out with its fraction dropped:
		// 07:08:09.5 becomes 07:08:09.
		row.put("home_url", Timestamp.valueOf("2024-05-06 07:08:09.5"));
		row.put("clientId", null);
		LoginUserBean user = new LoginUserBean();
		user.setNickName("kept");
		ExBeanUtils.populateBean(user, row, true);
		assertEquals("7 testuser 2024-05-06 07:08:09 kept", user.getUserId() + " " + user.getLoginId() + " " + user.getHomeUrl() + " " + user.getNickName());
		ExBeanUtils.populateBean(user, row, false);
		assertNull(user.getNickName());

		SysUser other = new SysUser();
		ExBeanUtils.copyTo(other, user, true);
		assertEquals("testuser", ExBeanUtils.describeBean(other).get("loginId"));
		ExBeanUtils.setPropertyValue(other, "user_name", "Test Name");
		assertEquals("Test Name", ExBeanUtils.getPropertyValue(other, "user_name"));

		// getLongValue truncates 3.9 to 3, getIntValue gives -1 for a blank string, and
		// getDoubleValue parses 2.5.
		assertEquals("3 -1 2.5", ExBeanUtils.getLongValue(new BigDecimal("3.9")) + " " + ExBeanUtils.getIntValue(" ") + " " + ExBeanUtils.getDoubleValue("2.5"));
	}

	public void testExFolderUtils() throws Exception {
		File tmp = Files.createTempDirectory("test dir").toFile();
		// isExists returns the path with a trailing slash and creates the folder when it is
		// missing, as the next check confirms.
		assertEquals(tmp + "/reports/", ExFolderUtils.isExists(tmp + "/reports"));
		// %20 stands for the space in the temporary path, and backslashes are accepted as
		// separators.
		assertTrue(ExFolderUtils.createSubFolder(tmp.getPath().replace(" ", "%20") + "\\a\\b"));
		assertTrue(new File(tmp, "reports").isDirectory() && new File(tmp, "a/b").isDirectory());
		FileUtils.deleteDirectory(tmp);
		assertTrue(ExFolderUtils.createSubFolder("target\\test-sub\\a")); // a relative path stays relative
		assertTrue(new File("target/test-sub/a").isDirectory());
		FileUtils.deleteDirectory(new File("target/test-sub"));

		assertTrue(new File(ExFolderUtils.getFile("/config.properties")).isFile());
		String folder = ExFolderUtils.createFolder("/test-dir"); // under the classpath root
		assertTrue(folder, new File(folder).isDirectory());
		new File(folder).delete();
		assertTrue(ExFolderUtils.getTempFileName("rpt", "pdf").matches("rpt-?\\d+\\.pdf"));
	}

	public void testAESUtils() {
		String key = "0123456789abcdef", text = "peldevia-order-3001:amount=42.00"; // 16 bytes; 2 blocks
		String encrypted = AESUtils.encrypt(key, text);
		assertEquals(text, AESUtils.decrypt(key, encrypted));
		assertEquals("ordinary text", AESUtils.decrypt(key, AESUtils.encrypt(key, "ordinary text"))); // 13 bytes
		assertEquals(text, AESUtils.decrypt(key, "hdDxghBatWTl3BD9m2lEkIne1hGvw7mw44LVw5HpXB0=")); // unpadded, as encrypted before
		// A key of the wrong length makes both encrypt and decrypt throw OperationException.
		for (Runnable bad : new Runnable[] { () -> AESUtils.encrypt("bad-key", text), () -> AESUtils.decrypt("bad-key", encrypted) }) {
			try {
				bad.run();
				fail();
			} catch (OperationException expected) {
			}
		}
	}
}
