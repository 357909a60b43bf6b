/*
 * Stand-in for the instance daemon vmseed (not to be had). From its -Djenny.config argument it
 * reads system/com.sshtools.jenny.web.Web.ini, listens on the [http] address there on a free port,
 * writes http.port=<port> to the port-info file, answers a GET with a short page, and runs until it
 * is ended or its standard input closes.
 */
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public class Vmseed {

	public static void main(String[] args) throws Exception {
		String config = null, portInfo = null, address = null, section = "";
		for(var arg : args) {
			if(arg.startsWith("-Djenny.config="))
				config = arg.substring("-Djenny.config=".length());
		}
		for(var line : Files.readAllLines(Path.of(config, "system", "com.sshtools.jenny.web.Web.ini"))) {
			line = line.trim();
			var idx = line.indexOf('=');
			if(line.startsWith("["))
				section = line;
			else if(idx != -1 && line.substring(0, idx).trim().equals("port-info"))
				portInfo = line.substring(idx + 1).trim();
			else if(idx != -1 && section.equals("[http]") && line.substring(0, idx).trim().equals("address"))
				address = line.substring(idx + 1).trim();
		}
		var server = HttpServer.create(new InetSocketAddress(address, 0), 0);
		server.createContext("/", ex -> {
			var page = ("<html><head><title>VMSee</title></head><body><h1>VMSee instance</h1><p>" + ex.getRequestURI().getPath() + "</p></body></html>").getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().add("Content-Type", "text/html");
			ex.sendResponseHeaders(200, page.length);
			ex.getResponseBody().write(page);
			ex.close();
		});
		server.start();
		var tmp = Path.of(portInfo + ".tmp");
		Files.writeString(tmp, "http.port=" + server.getAddress().getPort() + "\n");
		Files.move(tmp, Path.of(portInfo), StandardCopyOption.ATOMIC_MOVE);
		System.out.println("vmseed listening on " + server.getAddress());
		System.in.transferTo(OutputStream.nullOutputStream());
		System.exit(0);
	}
}
