/*
 * Caches one ZooKeeper client per connection string and hands it to small helpers that write node
 * data, read node data, check whether a node exists and list a node's children. getZookeeper is
 * synchronized on the class. It replaces a cached client whose state is no longer alive, so later
 * calls recover after a closed or failed session. The read helpers log failures and return null,
 * while setNodeData throws OperationException.
 */
package org.caltadex.common.utils;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.data.Stat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.caltadex.common.OperationException;

public class ZookeeperUtils {

	private final static Logger log = LoggerFactory.getLogger(ZookeeperUtils.class);

	/**
	 * Session timeout in milliseconds, which is 30 seconds, passed to the ZooKeeper constructor.
	 */
	private static final int SESSION_TIMEOUT = 30000;

	private static Map cacheMap = new HashMap();

	public static synchronized ZooKeeper getZookeeper(String zkHosts) {
		ZooKeeper zooKeeper = (ZooKeeper) cacheMap.get(zkHosts);
		// A state that is not alive means the session is closed or authentication failed. Such a
		// client is closed and dropped so that a new one is built below.
		if (zooKeeper != null && zooKeeper.getState() != null && !zooKeeper.getState().isAlive()) {
			try {
				zooKeeper.close();
				zooKeeper = null;
			} catch (InterruptedException e) {
				zooKeeper = null;
			} finally {
				zooKeeper = null;
			}
		}

		if (zooKeeper == null) {
			try {
				Watcher watcher = new Watcher() {
					public void process(WatchedEvent event) {
						log.info("process : " + event.getType());
					}
				};
				// The constructor returns before the session is established, because the
				// connection is made in the background. The log line below therefore only means
				// the client was created.
				zooKeeper = new ZooKeeper(zkHosts, SESSION_TIMEOUT, watcher);
				log.info("Zookeeper connected ok, " + zkHosts);
			} catch (IOException ex) {
				log.error(ex.getMessage(), ex);
			}
			// If construction failed, null is stored, so the next call tries to connect again.
			cacheMap.put(zkHosts, zooKeeper);
		}
		return zooKeeper;
	}

	public static void setNodeData(String zkHost, String path, String value) {
		ZooKeeper zooKeeper = getZookeeper(zkHost);
		if (zooKeeper == null) {
			throw new OperationException("the zookeeper connect failed.");
		}

		try {
			Stat stat = zooKeeper.exists(path, false);
			// ZooKeeper does not create parent nodes, so a missing parent ends in NoNodeException,
			// which is rethrown as OperationException. A new node is persistent and has an open
			// ACL.
			if (stat == null) {
				zooKeeper.create(path, value.getBytes(), ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
			}
			// Version -1 matches any version, so the write always replaces the current data, even
			// right after the create.
			stat = zooKeeper.setData(path, value.getBytes(), -1);
		} catch (Exception ex) {
			log.error(ex.getMessage(), ex);
			throw new OperationException(ex);
		}
	}

	public static String getNodeData(String zkHost, String path) {
		ZooKeeper zooKeeper = getZookeeper(zkHost);
		if (zooKeeper == null) {
			return null;
		}
		try {

			// The bytes are decoded with the platform default charset, the same one getBytes uses
			// when the data is written.
			String value = new String(zooKeeper.getData(path, null, null));
			return value;
		} catch (KeeperException.ConnectionLossException ex) {
			log.warn(ex.getMessage());
		} catch (KeeperException.NoNodeException ex) {
			log.debug(ex.getMessage());
		} catch (Exception ex) {
			log.error(ex.getMessage(), ex);
		}
		return null;
	}

	public static Stat exists(String zkHost, String path) throws KeeperException, InterruptedException {
		ZooKeeper zooKeeper = getZookeeper(zkHost);
		return zooKeeper.exists(path, false);
	}

	public static List<String> getChildren(String zkHost, String path) {
		List<String> children = null;
		ZooKeeper zooKeeper = getZookeeper(zkHost);
		try {
			Stat stat = zooKeeper.exists(path, false);
			if (stat != null) {
				children = zooKeeper.getChildren(path, false);
			} else {
				// A missing node is logged at debug level and null is returned, the same result as
				// after a KeeperException or an interrupt.
				log.debug("{}不存在节点{}", zkHost, path);
			}
		} catch (KeeperException e) {
			log.error(e.getMessage(), e);
		} catch (InterruptedException e) {
			log.error(e.getMessage(), e);
		}
		return children;
	}
}
