/**
 * TimeoutWatcher.java
 *
 * Monitors a running payment request. Once the timeout period has passed
 * while the request is still running, reports a timeout error to the
 * PaymentClient callback.
 *
 * Timeout: 60 seconds
 * Check interval: 500ms
 */
final class TimeoutWatcher implements Runnable {

    /** The payment client to report timeouts to */
    private PaymentClient client;

    /** Timestamp the timeout is measured from */
    long lastActivity;

    /** Timeout duration in milliseconds (60 seconds) */
    private long timeoutMillis;

    // =========================================================================
    // CONSTRUCTOR
    // =========================================================================

    /**
     * Create a new timeout watcher for the given payment client.
     *
     * @param client The PaymentClient to monitor
     */
    TimeoutWatcher(PaymentClient client) {
        this.client = client;
        this.timeoutMillis = 60000L;  // 60 seconds
    }

    // =========================================================================
    // MAIN LOOP
    // =========================================================================

    /**
     * Main loop. Checks if the time since lastActivity exceeds the timeout.
     * If so, reports a timeout error and stops monitoring.
     */
    public final void run() {
        while (client.running) {
            if (System.currentTimeMillis() - lastActivity > timeoutMillis) {
                // Report timeout
                client.request.callback.onResult(
                        client.request.requestId,
                        2,              // timeout code
                        "连接超时"       // "Connection timed out"
                );
                client.running = false;
            }
            try {
                Thread.sleep(500L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
