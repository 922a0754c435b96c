/*
 * Maps a choice in the terminal command dialog to a command string, which the control activity
 * sends with its current target and mode. Choice 0 also starts the TCP server before sending.
 */
package bratavia.vescmonitor;

import android.content.DialogInterface;

class TerminalCommandDialogListener implements DialogInterface.OnClickListener {
    final DeviceControlActivity activity;

    TerminalCommandDialogListener(DeviceControlActivity deviceControlActivity) {
        this.activity = deviceControlActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            default:
                break;
            case 0:
                activity.startTcpServer();
                // Choices 0 and 1 send the same command and differ only in the server start.
                this.activity.sendTerminalCommand(Utils.terminalCommands.get(Utils.TerminalCommand.TERMINAL_CAN_MEMBER.ordinal()), this.activity.terminalTarget, this.activity.terminalMode);
                break;
            case 1:
                // Commands are looked up by enum ordinal, which ties the enum's order to the
                // list's order.
                this.activity.sendTerminalCommand(Utils.terminalCommands.get(Utils.TerminalCommand.TERMINAL_CAN_MEMBER.ordinal()), this.activity.terminalTarget, this.activity.terminalMode);
                break;
            case 2:
                this.activity.sendTerminalCommand(Utils.terminalCommands.get(Utils.TerminalCommand.TERMINAL_CAN_ERPMS.ordinal()), this.activity.terminalTarget, this.activity.terminalMode);
                break;
            case 3:
                this.activity.sendTerminalCommand(Utils.terminalCommands.get(Utils.TerminalCommand.TERMINAL_KV.ordinal()), this.activity.terminalTarget, this.activity.terminalMode);
                break;
        }
    }
}
