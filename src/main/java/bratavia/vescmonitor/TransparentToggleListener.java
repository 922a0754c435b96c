/*
 * Saves a toggle's checked state as the boolean MAKE_BACKGROUND_TRANSPARENT through the
 * preferences editor it was given, calling apply() on every change; an exception while writing is
 * only logged under the tag "ERROR".
 */
package bratavia.vescmonitor;

import android.content.SharedPreferences;
import android.util.Log;
import android.widget.CompoundButton;

class TransparentToggleListener implements CompoundButton.OnCheckedChangeListener
{
	final VideoSettings settings;
	final SharedPreferences.Editor editor;
	
	TransparentToggleListener(VideoSettings videoSettings, SharedPreferences.Editor editor)
	{
		this.settings = videoSettings;
		this.editor = editor;
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		try
		{
			editor.putBoolean("MAKE_BACKGROUND_TRANSPARENT", isChecked);
			editor.apply();
		}
		catch (Exception ex)
		{
			Log.d("ERROR", "error while writings save GPS position");
		}
	}
}
