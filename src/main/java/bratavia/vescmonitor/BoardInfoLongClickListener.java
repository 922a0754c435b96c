/*
 * Opens the board info reset dialog on a long press and returns false, so the press is not marked
 * as consumed.
 */
package bratavia.vescmonitor;

import android.view.View;

class BoardInfoLongClickListener implements View.OnLongClickListener {

    final BoardInfo info;

    BoardInfoLongClickListener(BoardInfo info){
        this.info = info;
    }

    @Override
    public boolean onLongClick(View v) {
        info.showResetDialog();
        return false;
    }
}
