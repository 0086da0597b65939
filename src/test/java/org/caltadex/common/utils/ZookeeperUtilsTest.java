package org.caltadex.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** ZookeeperUtils against a real ZooKeeper server started in-process on a free loopback port. */
public class ZookeeperUtilsTest {
	private static File dataDir;
	private static ServerCnxnFactory factory;
	private static String hosts;

	@BeforeClass
	public static void startZooKeeper() throws Exception {
		dataDir = Files.createTempDirectory("zk-test").toFile();
		// Port 0 lets the operating system pick a free port; 10 is the limit on client connections
		// per address.
		factory = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 0), 10);
		// The same temporary directory holds both snapshots and the transaction log; the tick time
		// is 2000 ms.
		factory.startup(new ZooKeeperServer(dataDir, dataDir, 2000));
		// getLocalPort reads the port actually bound after startup, so the connect string carries
		// the one the OS chose.
		hosts = "127.0.0.1:" + factory.getLocalPort();
	}

	@AfterClass
	public static void stopZooKeeper() throws Exception {
		// The client for hosts is closed while the server still answers, then the server stops and
		// its files are deleted without failing on errors.
		ZookeeperUtils.getZookeeper(hosts).close();
		factory.shutdown();
		FileUtils.deleteQuietly(dataDir);
	}

	@Test
	public void nodeDataAndChildren() throws Exception {
		// The parent is written before its children, the order plain ZooKeeper node creation
		// needs.
		ZookeeperUtils.setNodeData(hosts, "/peldevia", "root");
		ZookeeperUtils.setNodeData(hosts, "/peldevia/job1", "v1");
		ZookeeperUtils.setNodeData(hosts, "/peldevia/job1", "v2");
		ZookeeperUtils.setNodeData(hosts, "/peldevia/job2", "x");
		assertEquals("v2", ZookeeperUtils.getNodeData(hosts, "/peldevia/job1"));
		// exists gives the node's Stat; the test requires version 2 after the two setNodeData
		// calls on job1.
		assertEquals(2, ZookeeperUtils.exists(hosts, "/peldevia/job1").getVersion());
		// ZooKeeper lists children as bare names in no guaranteed order, so they are sorted before
		// comparing.
		assertEquals(Arrays.asList("job1", "job2"), ZookeeperUtils.getChildren(hosts, "/peldevia").stream().sorted().toList());
	}

	@Test
	public void clientStillConnectingIsKept() throws Exception {
		String otherHosts = "localhost:" + factory.getLocalPort();
		ZooKeeper connecting = ZookeeperUtils.getZookeeper(otherHosts);
		try {
			assertSame(connecting, ZookeeperUtils.getZookeeper(otherHosts));
		} finally {
			connecting.close();
		}
	}

	@Test
	public void missingNodeAnswersNull() throws Exception {
		// An absent path answers null from all three helpers rather than throwing, while the root
		// path always exists.
		assertNull(ZookeeperUtils.getNodeData(hosts, "/missing"));
		assertNull(ZookeeperUtils.exists(hosts, "/missing"));
		assertNull(ZookeeperUtils.getChildren(hosts, "/missing"));
		assertNotNull(ZookeeperUtils.exists(hosts, "/"));
	}
}
