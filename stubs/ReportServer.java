package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.CRC32;

/**
 * Stand-in for the report server, on loopback: takes (200), prints and keeps a POSTed packet whose
 * first short is its size and whose int at 9 is the CRC32 after the 13-byte header; else 400.
 * Run: java stubs/ReportServer.java [port], 8080 by default.
 */
public final class ReportServer {

	public final List<byte[]> packets = new CopyOnWriteArrayList<byte[]>();

	public final HttpServer server;

	public ReportServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				byte[] packet = exchange.getRequestBody().readAllBytes();
				ByteBuffer buffer = ByteBuffer.wrap(packet);
				CRC32 crc = new CRC32();
				int status = 400;
				if ("POST".equals(exchange.getRequestMethod()) && packet.length >= 13
						&& buffer.getShort(0) == (short) packet.length) {
					crc.update(packet, 13, packet.length - 13);
					if (buffer.getInt(9) == (int) crc.getValue()) {
						status = 200;
						System.out.printf("seq %d, %d bytes: %0" + packet.length * 2 + "x%n", buffer.getInt(3),
								packet.length, new BigInteger(1, packet));
						packets.add(packet);
					}
				}
				exchange.sendResponseHeaders(status, -1);
				exchange.close();
			}
		});
		server.start();
	}

	public static void main(String[] args) throws IOException {
		new ReportServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
	}
}
