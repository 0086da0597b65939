// Stand-in for the schedule server: POST /job/add takes a job as JSON (ExEventBusUtils.postSchduleTask), queues it
// and answers the queued job (instanceId, jobName, dueExecTime) as JSON.
// Start: ScheduleServerStub [port, default 18063]

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

public class ScheduleServerStub {
	static final List<JSONObject> queue = Collections.synchronizedList(new ArrayList<>());

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 18063;
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/job/add", exchange -> {
			JSONObject job = JSON.parseObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			queue.add(job);
			JSONObject queued = new JSONObject(true);
			queued.put("instanceId", job.getString("instanceId"));
			queued.put("jobName", job.getString("jobName"));
			queued.put("dueExecTime", job.getDate("dueExecTime"));
			queued.put("serviceUrl", job.getString("serviceUrl"));
			JSONObject answer = new JSONObject(true);
			answer.put("resultCode", 0);
			answer.put("resultMsg", "OK");
			answer.put("job", queued);
			answer.put("queueSize", queue.size());
			byte[] body = JSON.toJSONStringWithDateFormat(answer, "yyyy-MM-dd HH:mm:ss").getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		System.out.println("schedule server stand-in: http://127.0.0.1:" + port + "/job/add");
	}
}
