/*
 * Runs one payment POST on its own thread. After a half-second pause it writes `requestBody` to
 * the pay URL; if opening or writing fails, it retries once through the proxy URL with an
 * `X-Online-Host` header naming the real host. A 200 reply is read whole and decoded as a short
 * id, a byte type and a UTF string. The callback then receives code 0 when the type is 1, and 3
 * otherwise. Failures report code 2 for network, IO or non-200 status, 1 for a `SecurityException`
 * and 3 for anything else. `owner.running` is cleared and the connection closed in every path.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.HttpConnection;

import javax.microedition.io.Connector;

/**
 * 异步HTTP POST
 * 先直连, 失败后经网关代理 (X-Online-Host) 重试
 */
final class HttpPostTask implements Runnable {
    /**
     * Receives `onResult` with a request id, a status code and a message.
     */
    public PaymentClient callback;
    public int requestId;
    /**
     * Bytes posted unchanged as the form body. They must be set before `run` starts.
     */
    byte[] requestBody;
    private PaymentClient owner;
    private HttpConnection connection;

    public HttpPostTask(PaymentClient owner) {
        this.owner = owner;
    }

    private HttpConnection openConnection(boolean isFallback, String payUrl, String proxyUrl, String host) throws IOException {
        // The final argument asks Generic Connection Framework to raise timeout exceptions. The
        // proxy URL is used only on the retry.
        connection = (HttpConnection) Connector.open(isFallback ? proxyUrl : payUrl, Connector.READ_WRITE, true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Connection", "close");
        connection.setRequestProperty("Pragma", "no-cache");
        connection.setRequestProperty("User-Agent", "Profile/MIDP-2.0 Configuration/CLDC-1.0");
        connection.setRequestProperty("Content-Language", "zh-cn");
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        connection.setRequestProperty("Accept", "text/plain");
        if (isFallback) {
            // The gateway header is added only on the proxy retry, so the gateway can tell which
            // host was meant.
            connection.setRequestProperty("X-Online-Host", host);
        }
        return connection;
    }

    public final void run() {
        int code;
        try {
            // An interrupted sleep lands in the last catch and reports code 3.
            Thread.sleep(500L);

            // 先直连
            boolean success = false;
            // Any failure while opening or writing the direct connection is swallowed so that the
            // proxy attempt can follow.
            try {
                connection = openConnection(false, PaymentClient.getPayUrl(), PaymentClient.getProxyUrl(), PaymentClient.getHost());
                OutputStream os = connection.openOutputStream();
                os.write(requestBody);
                os.close();
                success = true;
            } catch (Exception e) {
                // 直连失败, 改用代理
            }

            // 经代理重试
            if (!success) {
                try {
                    connection = openConnection(true, PaymentClient.getPayUrl(), PaymentClient.getProxyUrl(), PaymentClient.getHost());
                    OutputStream os = connection.openOutputStream();
                    os.write(requestBody);
                    os.close();
                } catch (Exception e) {
                    // If the proxy attempt also fails, the task reports code 2 and returns. The
                    // `finally` block still clears `running` and closes the connection.
                    owner.running = false;
                    callback.onResult(requestId, 2, "联网失败");
                    return;
                }
            }

            // 读取响应
            code = connection.getResponseCode();
            owner.running = false;
            if (code == 200) {
                InputStream is = connection.openInputStream();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] buf = new byte[256];
                int n;
                // Copies the whole body in 256-byte chunks until end of stream.
                while ((n = is.read(buf)) != -1) {
                    baos.write(buf, 0, n);
                }
                byte[] data = baos.toByteArray();

                // 解析: [id(short)][type(byte)][message(UTF)]
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
                // A body shorter than short + byte + UTF length raises an `EOFException`, which is
                // an `IOException`, so it reports code 2.
                short id = dis.readShort();
                byte type = dis.readByte();
                String msg = dis.readUTF();
                is.close();

                // type=1 表示成功
                int result = type == 1 ? 0 : 3;
                // Reports the id read from the response, not `requestId`.
                callback.onResult(id, result, msg);
            } else {
                callback.onResult(requestId, 2, "联网失败 responseCode=" + code);
            }
        } catch (IOException e) {
            e.printStackTrace();
            callback.onResult(requestId, 2, "联网IO异常");
        } catch (SecurityException se) {
            se.printStackTrace();
            callback.onResult(requestId, 1, "用户拒绝联网");
        } catch (Exception e) {
            e.printStackTrace();
            callback.onResult(requestId, 3, "其他异常");
        } finally {
            // Runs on success, failure and the early return alike. Close errors are only printed.
            owner.running = false;
            try {
                if (connection != null) connection.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
