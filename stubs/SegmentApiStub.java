// Stand-in for Segment's tracking API on localhost: prints each body posted to /v1/import/ on one
// line and answers 200, or 400 to a body that is not a JSON object holding "batch".
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class SegmentApiStub {

	public static void main(String[] args) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
		server.createContext("/v1/import/", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
			System.out.println(body.replaceAll("\\s*\\n\\s*", " "));
			boolean batch = body.startsWith("{") && body.endsWith("}") && body.contains("\"batch\"");
			byte[] answer = ("{\"success\":" + batch + "}").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(batch ? 200 : 400, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		server.start();
	}
}
