package bratavia.vescmonitor;

import android.content.DialogInterface;

/**
 * Handles confirmation of the trip totals reset on BoardInfo.
 */
class BoardInfoDialogClickListener implements DialogInterface.OnClickListener{

    final BoardInfo info;

    BoardInfoDialogClickListener(BoardInfo info){
        this.info = info;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        //an empty tripId stands for all trips
        if(info.tripId.equals("")) {
            // This branch resets the totals and does not restart the activity.
            info.resetTripTotals("");
            info.resetTripTotals("1");
            info.resetTripTotals("2");
            info.resetTripTotals("3");
        }else {
            info.resetTripTotals(info.tripId);
            // For a single trip, the activity restarts to reload its values.
            info.finish();
            info.startActivity(info.getIntent());
        }
    }
}
