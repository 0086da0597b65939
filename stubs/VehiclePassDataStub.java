// Stand-in for the vehicle pass data server (Hessian, path VehPassData/agent): a VehiclePassDataAPI served through
// the project's ExHessianServlet (init-param token = the password the clients send) on embedded Jetty. It answers
// every method by filtering the pass records of stubs/vehicle-pass.csv (checkpoint kkbh, plate hphm, pass time jgsj).
// Start: VehiclePassDataStub [port, default 18061] [token, default 12345678]

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.caltadex.common.servlet.ExHessianServlet;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import com.peldevia.api.VehiclePassDataAPI;

public class VehiclePassDataStub implements VehiclePassDataAPI {
	static final String TABLE = "veh_pass";
	private final List<Map<String, Object>> records = new ArrayList<>();

	public VehiclePassDataStub() throws Exception {
		try (BufferedReader in = new BufferedReader(new InputStreamReader(
				getClass().getClassLoader().getResourceAsStream("vehicle-pass.csv"), StandardCharsets.UTF_8))) {
			List<String> lines = in.lines().filter(line -> !line.startsWith("#")).collect(Collectors.toList());
			String[] names = lines.get(0).split(",");
			for (String line : lines.subList(1, lines.size())) {
				String[] values = line.split(",");
				Map<String, Object> row = new HashMap<>();
				for (int i = 0; i < names.length; i++) {
					row.put(names[i], values[i]);
				}
				row.put("jgsj", time(values[3]));
				records.add(row);
			}
		}
	}

	private static Date time(String text) {
		try {
			return text == null ? null : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(text);
		} catch (ParseException ex) {
			throw new IllegalArgumentException(ex.getMessage());
		}
	}

	private static List<String> codes(String text) {
		return text == null || text.isEmpty() ? null : Arrays.asList(text.split(","));
	}

	private List<Map<String, Object>> filter(Collection<String> kakous, Collection<String> hphms, Date start, Date end) {
		List<Map<String, Object>> rows = new ArrayList<>();
		for (Map<String, Object> row : records) {
			Date passTime = (Date) row.get("jgsj");
			if ((kakous == null || kakous.isEmpty() || kakous.contains(row.get("kkbh")))
					&& (hphms == null || hphms.isEmpty() || hphms.contains(row.get("hphm")))
					&& (start == null || !passTime.before(start)) && (end == null || !passTime.after(end))) {
				rows.add(new HashMap<>(row));
			}
		}
		return rows;
	}

	private static Map page(List<Map<String, Object>> rows, int pageNumber, int pageSize) {
		int from = Math.min(rows.size(), Math.max(pageNumber - 1, 0) * pageSize);
		Map<String, Object> page = new HashMap<>();
		page.put("total", rows.size());
		page.put("pageNumber", pageNumber);
		page.put("pageSize", pageSize);
		page.put("rows", new ArrayList<>(rows.subList(from, Math.min(rows.size(), from + pageSize))));
		return page;
	}

	public List queryDataByKakou(String kakouCodes, Date startTime, Date endTime) {
		return filter(codes(kakouCodes), null, startTime, endTime);
	}

	public Map findOne(String tablename, Serializable orgCode, String keyClumn, String ddbh) {
		for (Map<String, Object> row : TABLE.equals(tablename) ? records : new ArrayList<Map<String, Object>>()) {
			if (String.valueOf(orgCode).equals(row.get("orgCode")) && ddbh != null && ddbh.equals(row.get(keyClumn))) {
				return new HashMap<>(row);
			}
		}
		return null;
	}

	public Map getDataByPage(int pageNumber, int pageSize, String kakous, List<String> hphms, Date startTime, Date endTime) {
		return page(filter(codes(kakous), hphms, startTime, endTime), pageNumber, pageSize);
	}

	public List queryDataByKakouAndHphm(String kakouCodes, List<String> hphms, Date startTime, Date endTime) {
		return filter(codes(kakouCodes), hphms, startTime, endTime);
	}

	public Map getAnalysisDataByPage(int pageNumber, int pageSize, List<String> kakous, String startTime, String endTime,
			List<String> hphms) {
		return page(filter(kakous, hphms, time(startTime), time(endTime)), pageNumber, pageSize);
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 18061;
		Server server = new Server(new InetSocketAddress("127.0.0.1", port));
		ServletContextHandler context = new ServletContextHandler();
		ServletHolder holder = context.addServlet(ExHessianServlet.class, "/VehPassData/agent");
		holder.setInitParameter("token", args.length > 1 ? args[1] : "12345678");
		holder.setInitParameter("service-class", VehiclePassDataStub.class.getName());
		server.setHandler(context);
		server.start();
		System.out.println("vehicle pass data stand-in: http://127.0.0.1:" + port + "/VehPassData/agent");
	}
}
