// Stand-in for the Countly server, which can't be had here: takes the SDK's requests to /i on
// 127.0.0.1, prints what each carries and answers {"result":"Success"}.
// Start: java stubs/CountlyServer.java PORT
import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class CountlyServer
{
	public static void main(String[] args) throws Exception
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/i", exchange -> {
			String query = exchange.getRequestURI().getRawQuery();
			String body = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
			Map<String, String> params = new HashMap<>();
			for (String pair : (query + "&" + body).split("&"))
			{
				String[] keyValue = pair.split("=", 2);
				if (keyValue.length == 2)
				{
					params.put(URLDecoder.decode(keyValue[0], UTF_8), URLDecoder.decode(keyValue[1], UTF_8));
				}
			}
			StringBuilder line = new StringBuilder("app_key=" + params.get("app_key") + " device_id=" + params.get("device_id"));
			for (String key : new String[] {"begin_session", "session_duration", "end_session", "events"})
			{
				if (params.containsKey(key))
				{
					line.append(' ').append(key).append('=').append(params.get(key));
				}
			}
			System.out.println(line);
			// Each request is printed and then discarded, always with this reply, whereas a
			// Countly server stores the sessions and events it receives.
			byte[] answer = "{\"result\":\"Success\"}".getBytes(UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		server.start();
		System.out.println("Countly server stand-in on http://127.0.0.1:" + args[0]);
	}
}
