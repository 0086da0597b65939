/*
 * Turns classpath resources into file system path strings, creates folders and builds random
 * temporary file names. getUrl and createFolder get a URL path and change it in the same two ways:
 * they drop the leading slash before a drive letter and turn "%20" into spaces. createFolder
 * builds the folder on disk under the classpath root, then resolves it again through getFolder.
 */
package org.caltadex.common.utils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Random;

public class ExFolderUtils {

	public static String getFileSeparttor() {
		String sp = System.getProperty("file.separator");
		return sp;
	}

	public static String getFile(String fileName) {
		return getUrl(fileName);
	}

	public static String getFolder(String folderName) {
		return getUrl(folderName);
	}

	public static String getUrl(String resourceName) {
		// Class.getResource resolves a name relative to this class's package unless the name
		// starts with "/". It returns null when the resource is not found, and the method then
		// returns null too.
		URL url = ExFolderUtils.class.getResource(resourceName);
		String pathName = "";
		if (url != null) {
			pathName = url.getPath();
			// On Windows a URL path looks like "/C:/app/x", and dropping the first character gives
			// "C:/app/x".
			if (pathName.indexOf(":/") >= 0)
				pathName = pathName.substring(1);
			if (pathName.indexOf("%20") >= 0)
				pathName = pathName.replace("%20", " ");
			return pathName;
		}
		return null;
	}

	public static String createFolder(String folderName) {
		// An empty name gives the root of the context class loader's classpath, for example
		// "/opt/app/classes/".
		URL url = Thread.currentThread().getContextClassLoader().getResource("");
		String rootPathName = "";
		if (url != null) {
			rootPathName = url.getPath();
			if (rootPathName.indexOf(":/") >= 0)
				rootPathName = rootPathName.substring(1);
			if (rootPathName.indexOf("%20") >= 0)
				rootPathName = rootPathName.replace("%20", " ");
			// The folder name is appended directly, so it must carry its own separator if the root
			// has none at the end.
			File file = new File(rootPathName + folderName);
			if (!file.exists()) {
				file.mkdirs();
			}
			return getFolder(folderName);
		}
		return null;
	}

	public static boolean createSubFolder(String pathName) {
		if (pathName.indexOf("%20") >= 0)
			pathName = pathName.replace("%20", " ");
		// Backslashes become "/" and each prefix is created in turn. For example, "a\b/c" creates
		// "a", then "a/b", then "a/b/c". The method returns true even when mkdirs fails.
		pathName = pathName.replaceAll("\\\\", "/");
		String dirs[] = pathName.split("/");
		String folderPath = "";
		for (int i = 0; i < dirs.length; i++) {
			folderPath += (i > 0 ? "/" : "") + dirs[i];
			File file = new File(folderPath);
			if (!file.exists())
				file.mkdirs();
		}
		return true;
	}

	/**
	 * Creates the directory if it is missing, then returns the path with the platform separator at
	 * the end. A null path returns null.
	 */
	public static String isExists(String pathName) {
		if (pathName == null) {
			return null;
		}

		String pathname = null;
		File file = new File(pathName);
		if (!file.exists()) {
			file.mkdirs();
		}
		pathname = pathName;
		if (!pathname.endsWith(getFileSeparttor())) {
			pathname = pathname + getFileSeparttor();
		}
		return pathname;
	}

	public static synchronized String getTempFileName(String prefix, String extName) {
		Random random = new Random();
		// The random long can be negative. For example, prefix "tmp" and extension "txt" give
		// names like "tmp-4821.txt".
		String fileName = String.valueOf(random.nextLong());
		if (!extName.startsWith(".")) {
			extName = "." + extName;
		}
		fileName = prefix + fileName + extName;
		return fileName;
	}

	public static void main(String[] args) {
		String path = isExists("C:\\JXC3\\server\\webapps\\ROOT\\WEB-INF\\classes\\spring");
		System.out.println(path);
	}

	public static String decodeFilePath(String root) {
		try {
			// URLDecoder also turns "+" into a space. If decoding throws, root stays as it was
			// passed in.
			root = URLDecoder.decode(root, "UTF-8");
		} catch (UnsupportedEncodingException ex) {

		}
		// After decoding, "%20" can remain only if the input held "%2520". Non-http paths then
		// have it turned into a space as well.
		if (root != null && root.toLowerCase().indexOf("http:") == -1 && root.indexOf("%20") != -1) {
			root = root.replace("%20", " ");
		}
		return root;
	}

}
