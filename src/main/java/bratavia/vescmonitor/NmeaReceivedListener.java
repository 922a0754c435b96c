/*
 * Forwards each raw NMEA sentence from location updates to the control activity's parser, through
 * both the older GpsStatus listener and the newer OnNmeaMessageListener interface.
 */
package bratavia.vescmonitor;

import android.location.GpsStatus;
import android.location.OnNmeaMessageListener;

class NmeaReceivedListener implements GpsStatus.NmeaListener, OnNmeaMessageListener {
    final DeviceControlActivity activity;

    NmeaReceivedListener(DeviceControlActivity deviceControlActivity) {
        this.activity = deviceControlActivity;
    }

    @Override
    public void onNmeaReceived(long timestamp, String nmea) {
        this.activity.parseNmeaSentence(nmea);
    }

    @Override
    public void onNmeaMessage(String message, long timestamp) {
        onNmeaReceived(timestamp, message);
    }
}
