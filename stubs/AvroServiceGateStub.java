// Stand-in for the Avro service gate: a NettyServer answering AvroServiceGate.invokeMethod. It recomputes the sign as
// AvroServiceUtils.buildDataSign makes it (with the client secret 1234567890, which the client reads from the setting
// avroServiceGate.secretKey.<clientId>) and answers JSON naming the service and carrying the message and access token
// back, or an error for a bad sign.
// Start: AvroServiceGateStub [port, default 18062]

import java.net.InetSocketAddress;
import java.util.Arrays;

import org.apache.avro.ipc.NettyServer;
import org.apache.avro.ipc.specific.SpecificResponder;
import org.apache.commons.codec.digest.DigestUtils;
import org.caltadex.service.avro.AvroServiceGate;

import com.alibaba.fastjson.JSONObject;

public class AvroServiceGateStub implements AvroServiceGate {
	static final String SECRET = "1234567890";

	public CharSequence invokeMethod(CharSequence clientId, CharSequence serviceName, CharSequence message,
			long timeStamp, long nonce, CharSequence sign, CharSequence accessToken) {
		String[] parts = { String.valueOf(timeStamp), String.valueOf(nonce), String.valueOf(accessToken),
				String.valueOf(clientId), SECRET };
		Arrays.sort(parts);
		JSONObject answer = new JSONObject(true);
		if (!DigestUtils.md5Hex(String.join("", parts)).equals(String.valueOf(sign))) {
			answer.put("resultCode", 40003);
			answer.put("resultMsg", "签名错误");
			return answer.toJSONString();
		}
		answer.put("resultCode", 0);
		answer.put("resultMsg", "OK");
		answer.put("clientId", String.valueOf(clientId));
		answer.put("serviceName", String.valueOf(serviceName));
		answer.put("message", String.valueOf(message));
		answer.put("accessToken", String.valueOf(accessToken));
		return answer.toJSONString();
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 18062;
		new NettyServer(new SpecificResponder(AvroServiceGate.class, new AvroServiceGateStub()),
				new InetSocketAddress("127.0.0.1", port));
		System.out.println("Avro service gate stand-in: 127.0.0.1:" + port);
	}
}
