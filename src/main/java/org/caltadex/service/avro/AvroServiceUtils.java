/*
 * Signs calls and sends them to a remote service gateway over Avro IPC. Every call shares one
 * client proxy, built lazily over a Netty transceiver from the avroServiceGate.hostname and
 * avroServiceGate.port settings. Each rpcCall stamps the current time and a random nonce and looks
 * up the client's secret key. It signs these together with the access token and passes them all to
 * invokeMethod, returning the reply as a string.
 */
package org.caltadex.service.avro;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Map;

import org.apache.avro.AvroRemoteException;
import org.apache.avro.ipc.NettyTransceiver;
import org.apache.avro.ipc.specific.SpecificRequestor;
import org.apache.commons.codec.digest.DigestUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.caltadex.common.GlobalConfig;
import org.caltadex.common.utils.ExStringUtils;
import org.caltadex.service.token.TokenServiceFactory;

public class AvroServiceUtils {

	private static Logger log = LoggerFactory
			.getLogger(AvroServiceUtils.class);

	/**
	 * Created by the first successful getAvroServiceGate call and reused after that; the method is
	 * synchronized, so concurrent first calls open only one connection.
	 */
	private static AvroServiceGate avroServiceGate;

	/**
	 * 获取服务网关的实现类实例。
	 * 
	 * 配置项：avroServiceGate.hostname 、 avroServiceGate.port
	 * 
	 * @return AvroServiceGate
	 */
	public static synchronized AvroServiceGate getAvroServiceGate() {
		// 共享变量，不需要频繁建立连接。
		if (avroServiceGate == null) {

			try {
				String hostname = GlobalConfig.getConfigValue(
						"avroServiceGate.hostname", "localhost");
				// 如果没有配置端口则使用默认值65110
				String portValue = GlobalConfig
						.getConfigValue("avroServiceGate.port");
				int port = ExStringUtils.parseInt(portValue, 65110);

				// A parsed port of -1 stops setup with an AvroServiceException before any
				// connection is tried.
				if (port == -1) {
					throw new AvroServiceException(
							" the service's port is  error");
				}
				NettyTransceiver nettyClient = new NettyTransceiver(
						new InetSocketAddress(hostname, port));

				avroServiceGate = SpecificRequestor.getClient(
						AvroServiceGate.class, nettyClient);

			} catch (IOException e) {
				log.error(e.getMessage(), e);
				// The field stays null on failure, so the next call tries to connect again.
				throw new AvroServiceException(e);
			}
		}
		return avroServiceGate;
	}

	protected static String findSecretKey(String clientId) {
		// 客户的密钥取自配置项 avroServiceGate.secretKey.<clientId>
		return GlobalConfig.getConfigValue("avroServiceGate.secretKey." + clientId);
	}

	public static String rpcCall(String clientId, String accessToken,
			String serviceName, String message) throws AvroRemoteException {
		long timeStamp = System.currentTimeMillis();
		long nonce = ExStringUtils.genRandNum(12);
		String secretKey = findSecretKey(clientId);

		String sign = buildDataSign(clientId, secretKey, accessToken,
				String.valueOf(nonce), String.valueOf(timeStamp));
		CharSequence result = getAvroServiceGate().invokeMethod(clientId,
				serviceName, message, timeStamp, nonce, sign, accessToken);
		return result.toString();
	}

	public static String rpcCall(String clientId, String serviceName, Map paramMap)
			throws IOException {
		long timeStamp = System.currentTimeMillis();
		long nonce = ExStringUtils.genRandNum(12);
		// The access token comes from the token service configured under token.appName, which is
		// asked for an app token for this clientId. The map is then sent as a fastjson string.
		String accessToken = TokenServiceFactory.createTokenService(GlobalConfig.getConfigValue("token.appName"))
				.getAppToken(clientId, null, null);
		String sign = buildDataSign(clientId, findSecretKey(clientId),
				accessToken, String.valueOf(nonce), String.valueOf(timeStamp));
		CharSequence result = getAvroServiceGate().invokeMethod(clientId,
				serviceName, JSON.toJSONString(paramMap), timeStamp, nonce,
				sign, accessToken);
		return result.toString();
	}

	/**
	 * 返回数据API认证TOKEN的生成算法
	 * 
	 * 将 time、nonce、accessToken、appId、appKey 按字典序排序后拼接，再取md5。
	 * 
	 * @param appId
	 * @param appKey
	 * @param accessToken
	 * @param nonce
	 * @param timeStamp
	 * @return
	 */
	protected static String buildDataSign(String appId, String appKey,
			String accessToken, String nonce, String timeStamp) {
		if (appId == null || appKey == null || accessToken == null) {
			throw new RuntimeException(
					"the config value can't be null , appId : " + appId
							+ ", appKey:" + appKey + ", accessToken="
							+ accessToken);
		}

		String paramArray[] = new String[] { timeStamp, nonce, accessToken,
				appId, appKey };
		// Sorting by natural String order means the order in which values are passed doesn't
		// change the signature. Example: time "1700000000000", nonce "123456789012", token "tok",
		// appId "app" and key "key" sort to 123456789012, 1700000000000, app, key, tok. The md5
		// hex is then taken of "1234567890121700000000000appkeytok".
		Arrays.sort(paramArray);

		StringBuffer buffer = new StringBuffer();
		for (String param : paramArray) {
			buffer.append(param);
		}

		return DigestUtils.md5Hex(buffer.toString());
	}

}
