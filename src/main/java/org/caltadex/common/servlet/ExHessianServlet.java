/*
 * Guards Hessian calls with the Authorization header. The value after the scheme is Base64-decoded
 * and split at the first colon. Both parts are DES-decrypted with the configured secret, and the
 * password must equal the servlet init parameter "token". On success the request passes to
 * HessianServlet. Any other outcome, including a missing header, a bad format or a failed
 * decryption, writes "Access Denied" in its place. The loginId only appears in a debug log.
 */
package org.caltadex.common.servlet;

import com.caucho.hessian.server.HessianServlet;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.caltadex.common.GlobalConfig;
import org.caltadex.common.utils.CryptUtils;

@SuppressWarnings("serial")
public class ExHessianServlet extends HessianServlet {
	protected static Logger log = LoggerFactory.getLogger(ExHessianServlet.class);

	@Override
	public void service(ServletRequest request, ServletResponse response) throws IOException, ServletException {
		HttpServletRequest hreq = (HttpServletRequest) request;

		String authorization = hreq.getHeader("authorization");
		if (authorization != null){
			String[] authData = parseAuthData(authorization);
			if(authData != null){
				boolean result = doLoginAction(authData[0],authData[1]);
				if (result) {
					super.service(request, response);
					return;
				}
			}
		}

		log.error("Access Denied");

		response.setContentType("text/html");

		PrintWriter out = response.getWriter();
		out.println("Access Denied");
		out.close();

	    
	}
	
	protected boolean doLoginAction(String loginId, String password){
		boolean result = false;
	    
	    // Without a "token" init parameter no request can pass.
	    String token = getServletConfig().getInitParameter("token");
	    
		// MessageDigest.isEqual compares the bytes in time that does not depend on where they
		// first differ.
		if (password != null && token != null
				&& MessageDigest.isEqual(password.getBytes(StandardCharsets.UTF_8), token.getBytes(StandardCharsets.UTF_8))) {
			result = true;
		} else {
			log.debug("token mismatch for loginId=" + loginId);
		}
		
		return result;
	}

	protected String[] parseAuthData(String authorization){
		if (authorization != null) {
			int splitIndex = authorization.indexOf(" ");
			// Strips a scheme such as "Basic "; with no space, or a space at index 0, the whole
			// value is decoded.
			if(splitIndex>0){
				authorization = authorization.substring(splitIndex + 1);
			}			

			// Decode the data portion
			authorization = CryptUtils.getFromBASE64(authorization);

			// Parse the data portion into a user ID and password
			splitIndex = authorization.indexOf(":");
			// Without a colon, null is returned and service denies access.
			if (splitIndex < 0) {
				return null;
			}
			String loginId = authorization.substring(0, splitIndex);
			// Only the first colon splits, so the password part may itself contain colons.
			String password = authorization.substring(splitIndex + 1);
			
			try{
				String secretKey = GlobalConfig.getConfigValue("crypt.secret");
				if(secretKey==null){
					// When crypt.secret is unset, the built-in CryptUtils key is used.
					secretKey = CryptUtils.DefaultKey;
				}

				loginId = CryptUtils.decryptByDES(loginId, secretKey);	    	
				password = CryptUtils.decryptByDES(password, secretKey);

				return new String[] { loginId, password };
			}catch(Exception e){
				log.error("{}",e);			
			}
			
		}
		return null;
	}
}
