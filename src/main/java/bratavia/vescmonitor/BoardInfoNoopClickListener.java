/*
 * A dialog button handler whose click does nothing. The BoardInfo reference it keeps is not read
 * by onClick.
 */
package bratavia.vescmonitor;

import android.content.DialogInterface;

class BoardInfoNoopClickListener implements DialogInterface.OnClickListener{

    final BoardInfo info;

    BoardInfoNoopClickListener(BoardInfo info){
        this.info = info;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        //no operation, nothing should happen
    }
}
