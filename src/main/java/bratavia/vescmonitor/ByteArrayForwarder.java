/*
 * Passes each byte buffer the TCP client receives, unchanged, to the server task's
 * publishProgress.
 */
package bratavia.vescmonitor;

class ByteArrayForwarder implements TcpClient.ByteReceiver {
    final DeviceControlActivity.TcpServerTask task;

    ByteArrayForwarder(DeviceControlActivity.TcpServerTask task) {
        this.task = task;
    }

    public void onBytesReceived(byte[] buffer) {
        task.publishProgress(buffer);
    }
}
