package bratavia.vescmonitor;

import android.content.SharedPreferences;
import android.text.Editable;
import android.text.TextWatcher;

/**
 * Saves the board name, stored under the board's bare address, on every keystroke.
 */
class BoardNameWatcher implements TextWatcher {

    final Settings settings;
    final SharedPreferences.Editor editor;

    BoardNameWatcher(Settings settings, SharedPreferences.Editor editor){
        this.settings = settings;
        this.editor = editor;
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before,
                              int count) {
        // Empty text is skipped, so clearing the field keeps the last stored name.
        if (!String.valueOf(s).equals("")) {
            editor.putString(Utils.getBoardNameKey(), String.valueOf(s));
            editor.apply();
        }
    }
}
