/*
 * Plays a ringtone, given as a URI string, on whatever thread runs this task, and marks it as an
 * alarm sound where the platform supports that.
 */
package bratavia.vescmonitor;

import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

class AlarmRingtonePlayer implements Runnable {
    final DeviceControlActivity activity;
    final String ringtoneUri;

    AlarmRingtonePlayer(DeviceControlActivity activity, String ringtoneUri) {
        this.activity = activity;
        this.ringtoneUri = ringtoneUri;
    }

    @Override
    public void run() {
        try {
            Uri uri = Uri.parse(ringtoneUri);
            Ringtone ringtone = RingtoneManager.getRingtone(activity.getApplicationContext(), uri);
            // Audio attributes exist only from API 21, so on older releases the ringtone plays
            // with its default stream instead of the alarm usage.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                AudioAttributes attributes = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build();
                ringtone.setAudioAttributes(attributes);
            }
            ringtone.play();
        } catch (Exception e) {
            // Any failure, such as getRingtone returning null for an unusable URI, is only
            // printed, so run never throws to its caller.
            e.printStackTrace();
        }
    }
}
