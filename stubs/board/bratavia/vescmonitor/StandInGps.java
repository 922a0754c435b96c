// Stand-in for the phone's GPS receiver. Robolectric sends no NMEA (on SDK 35
// LocationManager.addNmeaListener(GpsStatus.NmeaListener) does nothing), so this hands NMEA
// sentences to the listener the dashboard registers, as the receiver would.
package bratavia.vescmonitor;

import java.util.Locale;

/** Sends RMC sentences (position and speed) to a dashboard's NmeaReceivedListener. */
final class StandInGps {
    final DeviceControlActivity dashboard;

    StandInGps(DeviceControlActivity dashboard) {
        this.dashboard = dashboard;
    }

    /** A valid fix at the position (degrees; south and west negative), moving at the speed in knots. */
    void fix(double latitude, double longitude, double knots) {
        send(String.format(Locale.US, "GPRMC,120000.00,A,%s,%s,%s,%s,%.1f,0.0,010125,,,A",
                degreesMinutes(latitude, 2), latitude < 0 ? "S" : "N",
                degreesMinutes(longitude, 3), longitude < 0 ? "W" : "E", knots));
    }

    /** Frames the body as a sentence ("$", body, "*", checksum) and hands it over. */
    void send(String body) {
        int checksum = 0;
        for (char c : body.toCharArray()) checksum ^= c;
        dashboard.nmeaListener.onNmeaReceived(System.currentTimeMillis(), String.format("$%s*%02X", body, checksum));
    }

    private static String degreesMinutes(double degrees, int digits) {
        double value = Math.abs(degrees);
        int whole = (int) value;
        return String.format(Locale.US, "%0" + digits + "d%07.4f", whole, (value - whole) * 60);
    }
}
