/*
 * Static front for one shared Ehcache CacheManager, storing values in named caches under String
 * keys. Overloads with a long key convert it with String.valueOf, and the forms without a cache
 * name use DEFAULT_CACHE_NAME. Every call looks up its cache by name, so each name used must exist
 * in the manager's configuration.
 */
package org.caltadex.common.utils;

import java.util.List;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;

/**
 * 类说明： <br>
 * 全局共用的对象缓存工具类<br>
 * 缺省缓存名称为 DEFAULT_CACHE_NAME<br>
 * 使用的是EhCache
 */
public class ExCacheUtils {

  /**
   * Public and non-final: reassigning it redirects every default-cache call in the program,
   * including the audit description cache used by AppLogUtils.
   */
  public static String DEFAULT_CACHE_NAME = "TempDataCache";

  /**
   * Obtained once when the class loads, from Ehcache's singleton manager and its configuration.
   */
  public static CacheManager manager = CacheManager.getInstance();

  /**
   * 清除某个缓存中的所有数据
   */
  public static void clearAll(String cacheName) {
    Cache cache = manager.getCache(cacheName);
    cache.removeAll();
  }

  /**
   * 从某个缓存中删掉某个对象
   */
  public static void removeCache(String cacheName, String key) {
    Cache cache = manager.getCache(cacheName);
    cache.remove(key);
  }

  public static void cacheData(String cacheName, long key, Object value) {
    cacheData(cacheName, String.valueOf(key), value);
  }

  public static void flush(String cacheName) {
    Cache cache = manager.getCache(cacheName);
    cache.flush();
  }

  /**
   * 将对象值存到某个缓存中
   */
  public static void cacheData(String cacheName, String key, Object value) {
    // Any existing element under the key is removed before the new element is put, so the key ends
    // up with exactly one fresh entry.
    Cache cache = manager.getCache(cacheName);
    Element element = cache.get(key);
    if (element != null) {
      cache.remove(element);
    }
    element = new Element(key, value);
    cache.put(element);
  }

  /**
   * 将对象值存到缺省的DEFAULT_CACHE_NAME缓存中
   */
  public static void cacheData(String key, Object value) {
    cacheData(DEFAULT_CACHE_NAME, key, value);
  }

  /**
   * 根据关键字从缺省缓存中取LONG值
   * @param key 关键字
   * @return Long
   */
  public static Long getLong(String key, long defaultValue) {
    // On a miss the default is stored, so getLong("n", 5) followed by getLong("n", 9) returns 5; a
    // stored value that is not a Long fails the cast.
    Long value = (Long) getData(DEFAULT_CACHE_NAME, String.valueOf(key));
    if (value == null) {
      value = defaultValue;
      cacheData(DEFAULT_CACHE_NAME, key, value);
    }
    return value;
  }

  /**
   * 根据关键字从缺省缓存中取值
   */
  public static Object getData(String key) {
    // String.valueOf turns a null key into the text "null", so getData(null) looks up that literal
    // key.
    return getData(DEFAULT_CACHE_NAME, String.valueOf(key));
  }

  public static Object getData(String cacheName, long key) {
    return getData(cacheName, String.valueOf(key));
  }

  /**
   * 根据关键字从某个缓存中取值
   */
  public static Object getData(String cacheName, String key) {
    // Returns the element's value, or null when no element is stored under the key.
    Cache cache = manager.getCache(cacheName);
    Element element = cache.get(key);
    if (element != null) {
      return element.getObjectValue();
    }
    return null;
  }

  /**
   * 获取某个缓存中的所有关键字
   */
  public static List getKeyList(String cacheName) {
    Cache cache = manager.getCache(cacheName);
    return cache.getKeys();
  }

  /**
   * 打印某个缓存的统计信息和所有关键字
   */
  public static void printCacheInfo(String cacheName) {
    Cache cache = manager.getCache(cacheName);
    int elementsInMemory = cache.getSize();
    System.out.println("得到缓存的对象数量：" + elementsInMemory);
    long memoryStoreSize = cache.getMemoryStoreSize();
    System.out.println("得到缓存对象占用内存的数量：" + memoryStoreSize);
    long diskStoreSize = cache.getDiskStoreSize();
    System.out.println("得到缓存对对象占用磁盘的数量：" + diskStoreSize);
    long hits = cache.getStatistics().getCacheHits();
    System.out.println("得到缓存读取的命中次数：" + hits);
    List list = cache.getKeys();
    for (Object key : list) {
      System.out.println(key);
    }
  }

  /**
   * Empty body; calling it only forces class loading, which creates the shared manager.
   */
  public static void init() {
  }

  /**
   * Diagnostic entry point that lists configured caches and prints statistics for "bizDataCache";
   * it expects "key1" to be present, and enables statistics before the two reads so both count as
   * hits.
   */
  public static void main(String[] args) throws InterruptedException {
    String[] cacheNames = ExCacheUtils.manager.getCacheNames();
    System.out.println("读取的缓存列表为：");
    for (int i = 0; i < cacheNames.length; ++i) {
      System.out.println("-- " + (i + 1) + " " + cacheNames[i]);
    }
    Cache cache = ExCacheUtils.manager.getCache("bizDataCache");
    cache.setStatisticsEnabled(true);
    Element element = cache.get("key1");
    element = cache.get("key1");// 读取两次有利于得到更多的统计信息，查看缓存命中次数

    Object value = element.getObjectValue();
    System.out.println("未序列化的值为：" + value.toString());

    int elementsInMemory = cache.getSize();
    System.out.println("得到缓存的对象数量：" + elementsInMemory);

    long memoryStoreSize = cache.getMemoryStoreSize();
    System.out.println("得到缓存对象占用内存的数量：" + memoryStoreSize);

    long diskStoreSize = cache.getDiskStoreSize();
    System.out.println("得到缓存对对象占用磁盘的数量：" + diskStoreSize);

    long cacheHits = cache.getStatistics().getCacheHits();
    System.out.println("得到缓存读取的命中次数：" + cacheHits);

    long inMemoryHits = cache.getStatistics().getInMemoryHits();
    System.out.println("得到内存中缓存读取的命中次数：" + inMemoryHits);

    long onDiskHits = cache.getLiveCacheStatistics().getOnDiskHitCount();
    System.out.println("得到磁盘中缓存读取的命中次数：" + onDiskHits);

    long cacheMisses = cache.getLiveCacheStatistics().getCacheMissCount();
    System.out.println("得到缓存读取的丢失次数：" + cacheMisses);

    long expiredMisses = cache.getLiveCacheStatistics().getCacheMissCountExpired();
    System.out.println("得到缓存读取的已经被销毁的对象丢失次数：" + expiredMisses);

    System.exit(0);
  }
}
