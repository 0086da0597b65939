/*
 * Resolves Spring resource location patterns on the classpath and returns each matching resource's
 * URL, cut so that it starts at the pattern's wildcard-free root directory. determineRootDir finds
 * that root for each location, and getContextResources strips its classpath prefix before
 * searching for it inside each URL. Results from all locations go into one set, so a resource
 * matched by several patterns is returned once.
 */
package org.caltadex.common.spring;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;

/**
 * 根据paths获取ClassPath下的资源对象名称
 * 
 */
public class ContextResourceUtils {
    protected static Log log = LogFactory.getLog(ContextResourceUtils.class);

    /**
     * The root directory loses this prefix or "classpath:" because resource URLs carry no such
     * prefix, so the bare directory can then be found inside them.
     */
    protected static String Prefix = "classpath*:";
    /**
     * 传入路径获取该路径下的所有资源对象名，返回的资源名从根目录开始截取
     * 
     * @param locations 路径
     * @return	String[] 返回资源名
     */
    public static String[] getContextResources(String[] locations) {
        PathMatchingResourcePatternResolver pathMatching = new PathMatchingResourcePatternResolver();
        Set result = new HashSet();

        try {
            for (int i = 0; i < locations.length; i++) {
                Resource resources[] = pathMatching.getResources(locations[i]);

                String rootDir = determineRootDir(pathMatching, locations[i]);
                if (rootDir.startsWith(Prefix)) {
                    rootDir = rootDir.substring(Prefix.length());
                } else if (rootDir.startsWith("classpath:")) {
                    rootDir = rootDir.substring("classpath:".length());
                }
                for (int j = 0; j < resources.length; j++) {
                    String filename = resources[j].getURL().toString();
                    log.debug(filename);
                    result.add(filename.substring(filename.indexOf(rootDir)));
                }
            }
        } catch (IOException e) {
            // An IOException stops processing of the remaining locations, but names collected so
            // far are still returned.
            log.error(e);
        }

        return (String[]) result.toArray(new String[result.size()]);
    }

    // 去掉路径中含通配符的部分，得到不含末尾'/'的根目录
    private static String determineRootDir(PathMatchingResourcePatternResolver pathMatching, String location) {
        // prefixEnd is the index just past the first colon, or 0 when there is none, so the
        // pattern test never sees the prefix.
        int prefixEnd = location.indexOf(":") + 1;
        int rootDirEnd = location.length();
        while (rootDirEnd > prefixEnd && pathMatching.getPathMatcher().isPattern(location.substring(prefixEnd, rootDirEnd))) {
            rootDirEnd = location.lastIndexOf('/', rootDirEnd - 1);
        }
        // With no '/' left, lastIndexOf gives -1, so the root falls back to the prefix alone, as
        // for "classpath*:*.xml".
        if (rootDirEnd == -1) {
            rootDirEnd = prefixEnd;
        }
        return location.substring(0, rootDirEnd);
    }

}
