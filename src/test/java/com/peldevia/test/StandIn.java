package com.peldevia.test;

import java.net.ServerSocket;

/** Starts a stand-in of stubs/ through its main on a free loopback port, which it returns. */
public class StandIn {

	public static int start(String className, String... moreArgs) throws Exception {
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			// Port 0 picks a free port; the socket is closed before main runs so the stub can bind
			// it.
			port = socket.getLocalPort();
		}
		String[] args = new String[moreArgs.length + 1];
		args[0] = String.valueOf(port);
		System.arraycopy(moreArgs, 0, args, 1, moreArgs.length);
		// main is static, hence the null target; the cast passes args as one array instead of
		// spreading it as varargs.
		Class.forName(className).getMethod("main", String[].class).invoke(null, (Object) args);
		return port;
	}
}
