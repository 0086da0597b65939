/*
 * Binds objects into the JNDI initial context from a map, first creating any intermediate
 * subcontexts that each name needs. setBindings calls bindContext and then rebind for every key,
 * so an existing binding under the same name is replaced. rootPath is only stored and returned.
 */
package org.caltadex.common.spring;

import java.util.Iterator;
import java.util.Map;

import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

import org.caltadex.common.OperationException;

public class SpringInitalContext {
    private InitialContext initialContext;
    private String rootPath;

    public SpringInitalContext() {
        try {
            initialContext = new InitialContext();
        } catch (NamingException e) {
            e.printStackTrace();
        }
    }

    public void setBindings(Map bindings) {
        Iterator iter = bindings.keySet().iterator();
        while (iter.hasNext()) {
            String key = (String) iter.next();
            try {
                bindContext(key);
                initialContext.rebind(key, bindings.get(key));
            } catch (NamingException e) {
                e.printStackTrace();
                // The first failing key stops the loop with an OperationException, and keys bound
                // before it stay bound.
                throw new OperationException(e);
            }

        }
    }

    public void bindContext(String path) throws NamingException {
        String subPath = path;
        // The java:comp/env prefix is removed before the walk, and the loop then looks up each
        // prefix that ends before a '/', creating it when it is not found.
        if (path.startsWith("java:comp/env")) {
            path = path.substring("java:comp/env".length());
        }
        int endIndex = path.indexOf("/");
        // For "a/b/c", the walk visits "a" and then "a/b"; the last segment "c" is left for
        // rebind.
        while (endIndex >= 0) {
            subPath = path.substring(0, endIndex);
            try {
                initialContext.lookup(subPath);
            } catch (NameNotFoundException e) {
                initialContext.createSubcontext(subPath);
            }
            endIndex++;
            if (endIndex < path.length()) {
                String remainingPath = path.substring(endIndex);
                // The test is > 0, so a remaining path that starts with '/' (a doubled slash) ends
                // the walk.
                if (remainingPath.indexOf("/") > 0) {
                    endIndex = endIndex + remainingPath.indexOf("/");
                } else {
                    endIndex = -1;
                }
            } else {
                endIndex = -1;
            }
        }
    }

    public String getRootPath() {
        return rootPath;
    }

    public void setRootPath(String rootPath) {
        this.rootPath = rootPath;
    }
}
