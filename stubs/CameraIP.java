/*
 * STAND-IN for a node's IP camera, which this machine lacks. Not part of the web app.
 * Answers every GET on a loopback port with the bytes of a JPEG file, read afresh at each request
 * (replace the file to change what the camera sees), when the request's Basic Authorization
 * matches the given user and password; otherwise 401.
 *
 * Usage: java stubs/CameraIP.java <port> <file.jpg> <user> <password>
 */
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

public class CameraIP {

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		Path file = Path.of(args[1]);
		String expected = "Basic " + Base64.getEncoder()
				.encodeToString((args[2] + ":" + args[3]).getBytes(StandardCharsets.UTF_8));
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", ex -> {
			if (!expected.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
				ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"camera\"");
				ex.sendResponseHeaders(401, -1);
			} else {
				byte[] body = Files.readAllBytes(file);
				ex.getResponseHeaders().set("Content-Type", "image/jpeg");
				ex.sendResponseHeaders(200, body.length);
				ex.getResponseBody().write(body);
			}
			ex.close();
		});
		server.start();
		System.out.println("Camera stand-in on http://localhost:" + port + "/ serving " + file);
	}
}
