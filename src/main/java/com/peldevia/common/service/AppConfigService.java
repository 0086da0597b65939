/*
 * Provides the current login user, menu and organization trees, cached value-list lookups and menu
 * permission checks. The login user id lives in a ThreadLocal: setLoginUserId stores it, and
 * getMenuTree, getMenuTreeByRole and hasMenuRight read it, so it must be set on the same request
 * thread before those calls. Menu trees come either from classpath XML resources or from the menu
 * repository by role. Value lists and single values are read from the value-list repository
 * through the shared DataDictCache.
 */
package com.peldevia.common.service;

import com.peldevia.common.repository.support.SysMenuRepository;
import com.peldevia.common.repository.support.SysUserRepository;
import com.peldevia.common.repository.support.SysValueListRepository;
import com.peldevia.common.service.base.BaseBizAppService;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.caltadex.common.GlobalConfig;
import org.caltadex.common.OperationException;
import org.caltadex.common.TreeNode;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Service;

@Service("appConfigService")
public class AppConfigService extends BaseBizAppService {
    private static Log log = LogFactory.getLog(AppConfigService.class);
    @Autowired
    private SysUserRepository userRepos;
    @Autowired
    private SysMenuRepository menuRepos;
    @Autowired
    private SysValueListRepository valueListRepos;
    //每个请求线程各自的登录用户
    private final ThreadLocal<String> threadLoginUserId = new ThreadLocal<String>();
    
    @Override
    public String getLoginUserId() {
    	// Returns null on a thread where setLoginUserId was never called.
    	return threadLoginUserId.get();
    }

    @Override
    public void setLoginUserId(String loginUserId) {
    	// The id stays bound to the calling thread until that thread sets it again.
    	threadLoginUserId.set(loginUserId);
    }
    
    //客户化业务处理
    public TreeNode getOrganizationTree(String treeName, String orgId){
    	// Every call loads the same organization XML resource through the shared XML loader.
    	return getOrgTreeFromXML("/menu/tree_org.xml");
    }

    //可客户化业务处理
    public TreeNode getMenuTree(String treeName, String parentId){
    	// The login user id itself is the config key, and the config value is read as a role
    	// string.
    	String role = GlobalConfig.getConfigValue(getLoginUserId());
    	// && binds tighter than ||, so a test environment alone picks the XML tree; e.g. treeName
    	// "main" reads /menu/tree_main.xml.
    	if(role != null && role.contains("Test") || GlobalConfig.isTestEnv()){  //返回XML静态文件的树(开发或测试用)
        	return getMenuTreeFromXML("/menu/tree_" + treeName + ".xml");
    	}else{
    		return getMenuTreeByRole(treeName, parentId);  //产品环境缺省处理
    	}
    }
    
    //sql查询
    @Cacheable("DataDictCache")
    public List getValueList(String typeName){
    	// Spring's default key here is typeName alone, so each type name is cached once in
    	// DataDictCache.
    	List resultList = valueListRepos.getDataList(typeName);
    	return resultList;
    }
    
    //sql查询
    @Cacheable("DataDictCache")
    public List getValueList(String typeName, String filter){
    	// Rows are ordered by seqno, then valueText.
    	String aOrderBy = "seqno, valueText";
    	List resultList = valueListRepos.getDataList(typeName, filter, aOrderBy);
    	return resultList;
    }
    
  //sql查询
    @Cacheable(value = "DataDictCache", key = "{#root.methodName, #a0, #a1}")
    public Map getValue(String typeName, String keyName){
    	// Its cache key includes the method name, so getValue("a","b") and getValueList("a","b")
    	// get separate entries in the same cache.
    	String whereClause = " typeName = ? and keyName = ?";
    	Map dataRow = valueListRepos.findOne(whereClause, new Object[] {typeName, keyName});
    	return dataRow;
    }
    
    //------------------------------------------系统框架支撑服务--------------------------------------------------
    //验证权限的函数，用户有权限返回true；否则返回false，可客户化
	public boolean hasMenuRight(String requestUrl) {
		// Public menus are allowed for everyone; otherwise the grant is checked for the thread's
		// login user.
		if(menuRepos.isPublicMenu(requestUrl)){
			return true;
		}
		return userRepos.hasMenuRight(requestUrl, getLoginUserId());
	}
	
	//验证权限的函数，用户有权限返回true,可客户化
	public boolean hasServiceInterfaceRight(String requestUrl) {
		//判断是否有基于业务对象的操作（URL参数中含有业务对象参数）权限，可客户化
		//判断是否有后台服务接口权限，可客户化，比如：api接口
    	return true;
	}
	
	//可客户化业务处理
	@Cacheable(value = "MenuTreeCache", key = "{#a0, #a1, #root.target.loginUserId}")
	public TreeNode getMenuTreeByRole(String treeName, String parentId){
    	// The cache key adds the login user id, so each user gets a separate cached tree per
    	// treeName and parentId.
    	return menuRepos.getMenuTreeByRole(treeName, parentId, getLoginUserId());
    }
    
	public TreeNode getMenuTreeFromXML(String configFile) {
		// Try-with-resources closes the stream after XStream builds the tree; an IOException is
		// rethrown as OperationException.
		try (InputStream in = TreeNode.class.getResourceAsStream(configFile)) {
			return (TreeNode)TreeNode.getXStream().fromXML(in);
		} catch (IOException ex) {
			throw new OperationException(ex);
		}
    }
  
	public TreeNode getOrgTreeFromXML(String configFile) {
		// Organization trees use the same XML format and loader as menu trees.
		return getMenuTreeFromXML(configFile);
  }
	
}
