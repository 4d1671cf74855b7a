/*
 * Stand-in for the call-end API: prints each report and answers 200. java stubs/CallEndApi.java 8080
 */
public class CallEndApi {

	public static void main(String[] args) throws Exception {
		var server = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1",
				Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> {
			System.out.println("Report: " + exchange.getRequestURI());
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
	}

}
