package bratavia.vescmonitor;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.EditText;

// Save new title to preferences
class TitleSaveListener implements DialogInterface.OnClickListener
{

    final DeviceControlActivity activity;
    final EditText input;
    final SharedPreferences prefs;

    TitleSaveListener(DeviceControlActivity deviceControlActivity, EditText editText, SharedPreferences preferences)
    {
        activity = deviceControlActivity;
        input = editText;
        prefs = preferences;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton)
    {
        // Empty input is ignored: the title is neither shown nor stored.
        if (!input.getText().toString().equals(""))
        {
            // The name typed is the board's name on the screen: the title and the notification.
            // A failure is only logged, and the name is still saved.
            try
            {
                DeviceControlActivity.setDeviceName(activity, input.getText().toString());
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }

            SharedPreferences.Editor prefsEditor = prefs.edit();
            prefsEditor.putString(Utils.getBoardNameKey(), input.getText().toString());
            // apply() writes asynchronously and reports no failure.
            prefsEditor.apply();
        }
    }
}
