package bratavia.vescmonitor;

/**
 * Posted when a scan starts: stops it 10 s later.
 */
class ScanTimeoutRunnable implements Runnable {
    final DeviceScanActivity activity;

    ScanTimeoutRunnable(DeviceScanActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.setScanning(false);
    }
}
