package bratavia.vescmonitor;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The TCP side of the dashboard's bridge: waits on this machine for one client, hands each chunk
 * it sends to a ByteReceiver, and sends it the board's answers.
 */
class TcpClient {
    /** The port the bridge listens on, on this machine only. */
    static final int PORT = 65102;

    interface ByteReceiver {
        void onBytesReceived(byte[] buffer);
    }

    final ByteReceiver receiver;
    private final ExecutorService writer = Executors.newSingleThreadExecutor();
    private volatile ServerSocket serverSocket;
    private volatile Socket socket;
    private volatile boolean stopped;

    TcpClient(ByteReceiver receiver) {
        this.receiver = receiver;
    }

    /** Serves one client until it leaves or stop() is called; blocks, so call it off the UI thread. */
    void run() throws IOException {
        serverSocket = new ServerSocket(PORT, 1, InetAddress.getLoopbackAddress());
        try {
            if (stopped) return;
            socket = serverSocket.accept();
            InputStream in = socket.getInputStream();
            byte[] buffer = new byte[512];
            int count;
            while ((count = in.read(buffer)) > 0) {
                receiver.onBytesReceived(Arrays.copyOf(buffer, count));
            }
        } finally {
            stop();
        }
    }

    /** Sends bytes to the client, if one is there, from a thread of its own. */
    void send(final byte[] bytes) {
        if (stopped) return;
        writer.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Socket client = socket;
                    if (client != null) client.getOutputStream().write(bytes);
                } catch (IOException e) {
                    Log.w("TcpClient", "send failed: " + e);
                }
            }
        });
    }

    /** Stops the bridge: closes the client's socket and the listening one. */
    void stop() {
        stopped = true;
        writer.shutdown();
        try {
            if (socket != null) socket.close();
            if (serverSocket != null) serverSocket.close();
        } catch (IOException e) {
            Log.w("TcpClient", "close failed: " + e);
        }
    }
}
