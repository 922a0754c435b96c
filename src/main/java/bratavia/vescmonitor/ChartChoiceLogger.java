/*
 * Logs the new checked state of a tapped chart series item at error level, without the item's
 * index; it changes no state.
 */
package bratavia.vescmonitor;

import android.content.DialogInterface;
import android.util.Log;

class ChartChoiceLogger implements DialogInterface.OnMultiChoiceClickListener {
    final LineChartActivity activity;

    ChartChoiceLogger(LineChartActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        Log.e("CheckStatus", String.valueOf(isChecked));
    }
}
