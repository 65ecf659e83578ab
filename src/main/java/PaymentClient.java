import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * PaymentClient.java
 *
 * Abstract payment request client that communicates with the payment server.
 * Handles sending requests and receiving responses via a custom HttpPostTask.
 */
public abstract class PaymentClient {

    // =========================================================================
    // ENDPOINTS - Server address and paths
    // =========================================================================

    /** Payment server host (without protocol/port) */
    private static String host;

    /** Payment URL built from the host */
    private static String payUrl;

    /** Payment URL through the proxy (X-Online-Host names the host) */
    private static String proxyUrl;

    // =========================================================================
    // STATE
    // =========================================================================

    /** The active HTTP task handling the current request */
    HttpPostTask request;

    /** Whether a request is currently in progress */
    boolean running;

    // =========================================================================
    // INITIALIZATION
    // =========================================================================

    public PaymentClient() {
        // The pay server is not reached at a fixed address: the system property "payserver.host"
        // (host[:port]) names it, and without it this machine is used. The proxy URL points at the
        // same host, so neither attempt leaves this machine unless the property says so.
        host = System.getProperty("payserver.host");
        if (host == null || host.length() == 0) {
            host = "127.0.0.1:18090";
        }
        proxyUrl = "http://" + host + "/payServer.do";
        payUrl = new StringBuffer()
                .append("http://")
                .append(host)
                .append("/payServer.do")
                .toString();
    }

    // =========================================================================
    // ABSTRACT METHOD
    // =========================================================================

    /**
     * Called when the server responds (or on timeout).
     *
     * @param requestId   The request ID that was sent
     * @param statusCode  Response status: 0=success, 2=timeout
     * @param message     Response body or error message
     */
    public abstract void onResult(int requestId, int statusCode, String message);

    // =========================================================================
    // SEND REQUEST
    // =========================================================================

    /**
     * Send request 13 to the payment server.
     * Starts an HttpPostTask and a TimeoutWatcher.
     *
     * @param gid          First string written to the request (PurchaseScreen passes gid)
     * @param cid          Second string written to the request (PurchaseScreen passes cid)
     * @param selection    Value written as a short
     */
    public final void sendRequest(String gid, String cid, int selection) {
        // 1. 先创建 HTTP 任务
        request = new HttpPostTask(this);
        request.callback = this;
        request.requestId = 13;

        // 2. 构建请求数据
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        DataOutputStream dos = new DataOutputStream(baos);

        try {
            dos.writeShort(request.requestId);
            dos.writeUTF(gid);
            dos.writeUTF(cid);
            dos.writeShort(selection);
        } catch (IOException e2) {
            e2.printStackTrace();
        }

        request.requestBody = baos.toByteArray();

        if (request.requestBody != null) {
            Thread t = new Thread(request);
            t.start();
        }

        // 3. 再创建超时监控
        TimeoutWatcher timeoutWatcher = new TimeoutWatcher(this);
        timeoutWatcher.lastActivity = System.currentTimeMillis();
        running = true;
        new Thread(timeoutWatcher).start();
    }

    // =========================================================================
    // STATIC GETTERS
    // =========================================================================

    /**
     * Get the payment URL built from the host.
     */
    static String getPayUrl() { return payUrl; }

    /**
     * Get the payment URL through the proxy.
     */
    static String getProxyUrl() { return proxyUrl; }

    /**
     * Get the payment server host.
     */
    static String getHost() { return host; }
}
