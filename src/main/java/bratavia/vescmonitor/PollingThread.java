package bratavia.vescmonitor;

/**
 * Asks the service's connection for its next request at a steady pace while the service runs.
 */
class PollingThread extends Thread {
    /** Time between two requests. */
    static final long INTERVAL_MS = 100;

    final MyService service;

    PollingThread(MyService service) {
        this.service = service;
    }

    @Override
    public void run() {
        while (service.running) {
            VescConnection connection = service.connection;
            if (connection != null) {
                connection.requestNext();
            }
            try {
                sleep(INTERVAL_MS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
