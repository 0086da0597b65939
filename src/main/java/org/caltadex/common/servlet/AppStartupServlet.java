/*
 * Servlet created at startup (loadOnStartup 1) whose init copies classpath resources under
 * META-INF/resources into the servlet context. The copy runs when config key webDeployer.startup
 * is "Yes", which is the default. The match ignores case. Each resource path is reduced to the
 * directory below the prefix before WebDeployHelper deploys it there.
 */
package org.caltadex.common.servlet;

import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.caltadex.common.GlobalConfig;
import org.caltadex.service.dms.WebDeployHelper;

@WebServlet(urlPatterns = "/app/startup", loadOnStartup = 1)
public class AppStartupServlet extends HttpServlet{
	private static Log log = LogFactory.getLog(AppStartupServlet.class);
	
    @Override  
    public void init(ServletConfig config) throws ServletException {  
    	super.init(config);	
    	
    	//静态资源自动发布
    	String resourceDirectory = "META-INF/resources";
    	String needDeployWebResource = GlobalConfig.getConfigValue("webDeployer.startup", "Yes");
    	if("Yes".equalsIgnoreCase(needDeployWebResource)){
			WebDeployHelper webDeployHelper = new WebDeployHelper<>();
			List<String> resources = webDeployHelper.findResources(resourceDirectory).getResources();
			for (String resource : resources) {
				deployFile(resource, resourceDirectory);
			}
    	}    	
    }     


    private void deployFile(String file, String prefix) {
	    // Only paths that start with the prefix are deployed; all others are skipped without
	    // notice.
	    int pathIndex = file.indexOf(prefix);
	    if(pathIndex == 0){
	    	pathIndex += prefix.length();
			
	    	String targetDir = "";
	    	String resourceName = file.substring(pathIndex);
	    	
	    	//去掉文件名称
	    	int index = resourceName.lastIndexOf('/');
	    	if(index!=-1){
	    		targetDir = resourceName.substring(0, index);
	    	}
        	WebDeployHelper.deployFile(getServletContext(), file, targetDir);
		}
	}
}
