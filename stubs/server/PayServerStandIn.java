/*
 * STAND-IN pay server, not the real billing service: a small plain-JDK program (not MIDP, kept out
 * of the MIDlet build) that answers the game's promotion request (PaymentClient/HttpPostTask) on
 * this machine only. It speaks the game's wire format:
 *   request  POST /payServer.do, body: short requestId (13), UTF gid, UTF cid, short selection
 *   reply    HTTP 200, body: short requestId, byte type (1 = ok, 0 = refused), UTF gate-info text
 * The reply is made from the request it gets: the gate info names the gid and cid that were sent,
 * and it grants no free gift (lotteryResult=false, needBuyAmount=0, handselAmount=0).
 * A request id other than 13 is refused (type 0); a body that cannot be read gets HTTP 400.
 *
 * Usage: java stubs/server/PayServerStandIn.java [port] [silent]
 *   port    default 18090 (the game's default "payserver.host" is 127.0.0.1:18090)
 *   silent  read requests but never answer them (the game's time-out path)
 * It listens on 127.0.0.1 only and runs until it is stopped.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

public final class PayServerStandIn implements HttpHandler {
	private final boolean silent;

	private PayServerStandIn(boolean silent) {
		this.silent = silent;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 18090;
		boolean silent = args.length > 1 && args[1].equals("silent");
		HttpServer server = start(port, silent);
		System.out.println("pay server stand-in on 127.0.0.1:" + server.getAddress().getPort()
				+ (silent ? " (silent)" : ""));
	}

	/** Starts the stand-in on 127.0.0.1 (port 0 picks a free port); stop it with server.stop(0). */
	public static HttpServer start(int port, boolean silent) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/payServer.do", new PayServerStandIn(silent));
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "pay-server-stand-in");
			t.setDaemon(true);
			return t;
		}));
		server.start();
		return server;
	}

	/** The gate-info text answered to one game and channel. */
	static String gateInfo(String gid, String cid) {
		return "lotteryResult=false\n"
				+ "lotteryMsg=游戏" + gid + "（渠道" + cid + "）今天没有联网优惠活动，按继续进入购买。\n"
				+ "needBuyAmount=0\n"
				+ "handselAmount=0\n"
				+ "gate=1\n"
				+ "gate1:\n"
				+ "mode=2\n"
				+ "cmd=G" + gid + "C" + cid + "\n"
				+ "number=00000\n"
				+ "msg=本条短信用于购买（游戏" + gid + "，渠道" + cid + "，占位内容）。\n"
				+ "price=200\n"
				+ "gate1End\n";
	}

	public void handle(HttpExchange exchange) throws IOException {
		try {
			byte[] body = readAll(exchange.getRequestBody());
			System.out.println("pay server stand-in: " + exchange.getRequestMethod() + " " + body.length + " bytes");
			if (silent) {
				// never answers; the exchange is left open until the client gives up
				return;
			}
			short requestId;
			String gid;
			String cid;
			try {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
				requestId = in.readShort();
				gid = in.readUTF();
				cid = in.readUTF();
				in.readShort();
			} catch (IOException e) {
				exchange.sendResponseHeaders(400, -1);
				exchange.close();
				return;
			}
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(buffer);
			out.writeShort(requestId);
			if (requestId == 13) {
				out.writeByte(1);
				out.writeUTF(gateInfo(gid, cid));
			} else {
				out.writeByte(0);
				out.writeUTF("unknown request " + requestId);
			}
			byte[] reply = buffer.toByteArray();
			exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
			exchange.sendResponseHeaders(200, reply.length);
			OutputStream os = exchange.getResponseBody();
			os.write(reply);
			os.close();
		} catch (IOException e) {
			exchange.close();
			throw e;
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] chunk = new byte[256];
		int n;
		while ((n = in.read(chunk)) != -1) {
			buffer.write(chunk, 0, n);
		}
		return buffer.toByteArray();
	}
}
