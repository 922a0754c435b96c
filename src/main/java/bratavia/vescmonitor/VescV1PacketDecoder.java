/*
 * Implements VescProtocol for a controller protocol in which every command and setting is
 * identified by the ordinal of a private enum constant. parseValues and parseStatusFields read
 * fixed byte offsets from a reply buffer through Utils. applyAppStatus reads the app configuration
 * to choose the remote type and control type, and the name methods turn those stored ordinals back
 * into labels. Features this protocol lacks answer with -1, false, null or an empty array, and
 * applyExtraStatus does nothing.
 */
package bratavia.vescmonitor;

import android.content.Context;

public class VescV1PacketDecoder extends VescProtocol
{

    /**
     * Only each constant's position matters: it is the command number sent and matched, so
     * inserting or reordering constants changes the protocol. For example, COMM_GET_VALUES is 4,
     * COMM_GET_MCCONF 13, COMM_GET_APPCONF 16, COMM_TERMINAL_CMD 19, COMM_PRINT 20 and
     * COMM_FORWARD_CAN 33.
     */
    private enum VescCommand
    {
        COMM_FW_VERSION,
        COMM_JUMP_TO_BOOTLOADER,
        COMM_ERASE_NEW_APP,
        COMM_WRITE_NEW_APP_DATA,
        COMM_GET_VALUES,
        COMM_SET_DUTY,
        COMM_SET_CURRENT,
        COMM_SET_CURRENT_BRAKE,
        COMM_SET_RPM,
        COMM_SET_POS,
        COMM_SET_DETECT,
        COMM_SET_SERVO_POS,
        COMM_SET_MCCONF,
        COMM_GET_MCCONF,
        COMM_GET_MCCONF_DEFAULT,
        COMM_SET_APPCONF,
        COMM_GET_APPCONF,
        COMM_GET_APPCONF_DEFAULT,
        COMM_SAMPLE_PRINT,
        COMM_TERMINAL_CMD,
        COMM_PRINT,
        COMM_ROTOR_POSITION,
        COMM_EXPERIMENT_SAMPLE,
        COMM_DETECT_MOTOR_PARAM,
        COMM_DETECT_MOTOR_R_L,
        COMM_DETECT_MOTOR_FLUX_LINKAGE,
        COMM_DETECT_ENCODER,
        COMM_DETECT_HALL_FOC,
        COMM_REBOOT,
        COMM_ALIVE,
        COMM_GET_DECODED_PPM,
        COMM_GET_DECODED_ADC,
        COMM_GET_DECODED_CHUK,
        COMM_FORWARD_CAN,
        COMM_SET_CHUCK_DATA,
        COMM_CUSTOM_APP_DATA,
    }

    /**
     * Compared with byte 13 of the app configuration: APP_PPM is 1, APP_PPM_UART 4, APP_NUNCHUK 6
     * and APP_NRF 7.
     */
    private enum AppMode
    {
        APP_NONE,
        APP_PPM,
        APP_ADC,
        APP_UART,
        APP_PPM_UART,
        APP_ADC_UART,
        APP_NUNCHUK,
        APP_NRF,
        APP_CUSTOM,
    }

    /**
     * PPM_CTRL_TYPE_PID_NOACCELERATION (ordinal 8) has no label in getPpmControlName, so it is
     * shown as "Unknown".
     */
    private enum PpmCtrlType
    {
        PPM_CTRL_TYPE_NONE,
        PPM_CTRL_TYPE_CURRENT,
        PPM_CTRL_TYPE_CURRENT_NOREV,
        PPM_CTRL_TYPE_CURRENT_NOREV_BRAKE,
        PPM_CTRL_TYPE_DUTY,
        PPM_CTRL_TYPE_DUTY_NOREV,
        PPM_CTRL_TYPE_PID,
        PPM_CTRL_TYPE_PID_NOREV,
        PPM_CTRL_TYPE_PID_NOACCELERATION
    }

    private enum ChuckCtrlType
    {
        CHUK_CTRL_TYPE_NONE,
        CHUK_CTRL_TYPE_CURRENT,
        CHUK_CTRL_TYPE_CURRENT_NOREV
    }

    /**
     * Ordinals 0 to 6 are the fault codes that get a name; any other value falls through to the
     * unknown message.
     */
    private enum FaultCode
    {
        FAULT_CODE_NONE ,
        FAULT_CODE_OVER_VOLTAGE,
        FAULT_CODE_UNDER_VOLTAGE,
        FAULT_CODE_DRV8302,
        FAULT_CODE_ABS_OVER_CURRENT,
        FAULT_CODE_OVER_TEMP_FET,
        FAULT_CODE_OVER_TEMP_MOTOR
    }

    /**
     * Each field sits at a fixed offset, with a scale factor passed to Utils. Offsets advance by 2
     * after a Float16 read and by 4 after a 32-bit read, e.g. tempPcb at 13 then currentMotor at
     * 15. Bytes before 13 are not read, and the fault code at index 55 requires a buffer of at
     * least 56 bytes, or an ArrayIndexOutOfBoundsException is thrown.
     */
    @Override VescValues parseValues(final byte[] buffer)
    {
        VescValues result = new VescValues();

        result.tempPcb = Utils.bufferGetFloat16(buffer, 10.0f, 13);
        result.currentMotor = Utils.bufferGetFloat32(buffer, 100.0f, 15);
        result.currentIn = Utils.bufferGetFloat32(buffer, 100.0f, 19);
        result.dutyCycle = Utils.bufferGetFloat16(buffer, 10.0f, 23);
        result.rpm = Utils.bufferGetInt32(buffer, 25);
        result.voltageIn = Utils.bufferGetFloat16(buffer, 10.0f, 29);
        result.ampHours = Utils.bufferGetFloat32(buffer, 10000.0f, 31);
        result.ampHoursCharged = Utils.bufferGetFloat32(buffer, 10000.0f, 35);
        result.wattHours = Utils.bufferGetFloat32(buffer, 10000.0f, 39);
        result.wattHoursCharged = Utils.bufferGetFloat32(buffer, 10000.0f, 43);
        result.tachometer = Utils.bufferGetInt32(buffer, 47);
        result.tachometerAbs = Utils.bufferGetInt32(buffer, 51);
        result.faultCode = Utils.toUnsigned(buffer[55]);

        return result;
    }

    @Override void applyExtraStatus(VescStatus status, Context context, final byte[] newdata) { }

    /**
     * Even code 0, FAULT_CODE_NONE, yields a message starting with "Error :".
     */
    @Override String getFaultMessage(final int raw_val)
    {
        String faultMsg = "Error : Unknown fault";

        if (raw_val == FaultCode.FAULT_CODE_NONE.ordinal())
            faultMsg = "Error : FAULT_CODE_NONE";
        else if (raw_val == FaultCode.FAULT_CODE_OVER_VOLTAGE.ordinal())
            faultMsg = "Error : FAULT_CODE_OVER_VOLTAGE";
        else if (raw_val == FaultCode.FAULT_CODE_UNDER_VOLTAGE.ordinal())
            faultMsg = "Error : FAULT_CODE_UNDER_VOLTAGE";
        else if (raw_val == FaultCode.FAULT_CODE_DRV8302.ordinal())
            faultMsg = "Error : FAULT_CODE_DRV8302";
        else if (raw_val == FaultCode.FAULT_CODE_ABS_OVER_CURRENT.ordinal())
            faultMsg = "Error : FAULT_CODE_ABS_OVER_CURRENT";
        else if (raw_val == FaultCode.FAULT_CODE_OVER_TEMP_FET.ordinal())
            faultMsg = "Error : FAULT_CODE_OVER_TEMP_FET";
        else if (raw_val == FaultCode.FAULT_CODE_OVER_TEMP_MOTOR.ordinal())
            faultMsg = "Error : FAULT_CODE_OVER_TEMP_MOTOR";

        return faultMsg;
    }

    /**
     * This protocol exposes no ADC modes; getAdcModeName likewise returns null.
     */
    @Override Enum[] getAdcModes() { return new Enum[0]; }

    /**
     * All fields are 32-bit values read with scale 1000, at offsets that skip ranges such as 21–28
     * and 33–48. maxErpm is truncated by the int cast, e.g. 50000.7 becomes 50000.
     */
    @Override void parseStatusFields(VescStatus status, final byte[] newdata)
    {
        status.maxMotorCurrent = Utils.bufferGetFloat32(newdata, 1000.0f, 5);
        status.minMotorCurrent = Utils.bufferGetFloat32(newdata, 1000.0f, 9);
        status.maxBatteryCurrent = Utils.bufferGetFloat32(newdata, 1000.0f, 13);
        status.minBatteryCurrent = Utils.bufferGetFloat32(newdata, 1000.0f, 17);
        status.maxErpm = (int)Utils.bufferGetFloat32(newdata, 1000.0f, 29);
        status.batteryCutStart = Utils.bufferGetFloat32(newdata, 1000.0f, 49);
        status.batteryCutEnd = Utils.bufferGetFloat32(newdata, 1000.0f, 53);
        status.fetTempStart = Utils.bufferGetFloat32(newdata, 1000.0f, 59);
        status.fetTempEnd = Utils.bufferGetFloat32(newdata, 1000.0f, 63);
        status.motorTempStart = Utils.bufferGetFloat32(newdata, 1000.0f, 67);
        status.motorTempEnd = Utils.bufferGetFloat32(newdata, 1000.0f, 71);
    }

    /**
     * No speed-mode packet exists in this protocol. Together with getSpeedModeCommand returning -1
     * and isSpeedModeCommand returning false, speed modes are unsupported.
     */
    @Override byte[] buildPacket(Context context, int speedModeId) { return null; }

    @Override int getMcConfCommand() { return VescCommand.COMM_GET_MCCONF.ordinal(); }

    @Override boolean isMcConfCommand(int command) { return command == VescCommand.COMM_GET_MCCONF.ordinal(); }

    @Override int getAppConfCommand() { return VescCommand.COMM_GET_APPCONF.ordinal(); }

    @Override int getForwardCanCommand() { return VescCommand.COMM_FORWARD_CAN.ordinal(); }

    @Override boolean isAppConfCommand(int command) { return command == VescCommand.COMM_GET_APPCONF.ordinal(); }

    @Override boolean isSpeedModeCommand(int command) { return false; }

    @Override boolean isGetValuesCommand(int command) { return command == VescCommand.COMM_GET_VALUES.ordinal(); }

    @Override int getSpeedModeCommand() { return -1; }

    /**
     * -1 marks the set-as-default and set-motor-type commands as absent; no valid command ordinal
     * is negative.
     */
    @Override int getSetConfAsDefaultCommand() { return -1;}

    @Override int getSetMotorTypeCommand() { return -1; }

    @Override boolean isPrintCommand(int command) { return command == VescCommand.COMM_PRINT.ordinal(); }

    @Override boolean isSetMotorTypeCommand(int command) { return false; }

    @Override int getTerminalCommand() { return VescCommand.COMM_TERMINAL_CMD.ordinal(); }

    @Override String getAdcModeName(int value, boolean verbose) { return null; }

    /**
     * Byte 1 holds the controller ID, byte 13 the app mode, byte 14 the PPM control type and byte
     * 85 the nunchuk control type. For nunchuk or NRF modes the remote type is set with true and
     * controlType is taken from byte 85; for PPM or PPM_UART it is set with false and controlType
     * is taken from byte 14. Any other mode, such as ADC or UART, leaves both the remote type and
     * controlType unchanged.
     */
    @Override void applyAppStatus(VescStatus status, Context context, final byte[] newdata)
    {
        status.controllerId = newdata[1];

        byte app_mode = newdata[13];
        byte throttleType = newdata[14];
        byte chuck_type = newdata[85];
        if (app_mode == AppMode.APP_NUNCHUK.ordinal() || app_mode == AppMode.APP_NRF.ordinal())
        {
            Utils.setRemoteType(true, false, context);

            status.controlType = chuck_type;
        }
        else if (app_mode == AppMode.APP_PPM.ordinal() || app_mode == AppMode.APP_PPM_UART.ordinal())
        {
            Utils.setRemoteType(false, false, context);

            status.controlType = throttleType;
        }
    }

    /**
     * Matches the stored ordinal against each type and returns a long label when verbose and a
     * short one otherwise; an unmatched value such as 8 or 9 returns "Unknown".
     */
    @Override String getPpmControlName(int contro_type, boolean verbose)
    {
        if (verbose)
        {
            if (contro_type == PpmCtrlType.PPM_CTRL_TYPE_NONE.ordinal())
                return "Disabled";
            else if (contro_type == PpmCtrlType.PPM_CTRL_TYPE_CURRENT.ordinal())
                return "Current (with Reverse)";
            else if (contro_type == PpmCtrlType.PPM_CTRL_TYPE_CURRENT_NOREV.ordinal())
                return "Current no Reverse";
            else if (contro_type == PpmCtrlType.PPM_CTRL_TYPE_CURRENT_NOREV_BRAKE.ordinal())
                return "Current no Rev. with Break";
            else if (contro_type == PpmCtrlType.PPM_CTRL_TYPE_DUTY.ordinal())
                return "Duty (with Reverse)";
            else if (contro_type == PpmCtrlType.PPM_CTRL_TYPE_DUTY_NOREV.ordinal())
                return "Duty no Reverse";
            else if (contro_type == PpmCtrlType.PPM_CTRL_TYPE_PID.ordinal())
                return "PID (with Reverse)";
            else if (contro_type == PpmCtrlType.PPM_CTRL_TYPE_PID_NOREV.ordinal())
                return "PID no Reverse";
        }
        else
        {
            if (contro_type == PpmCtrlType.PPM_CTRL_TYPE_NONE.ordinal())
                return "Disabled";
            else if (contro_type == PpmCtrlType.PPM_CTRL_TYPE_CURRENT.ordinal())
                return "Cur";
            else if (contro_type == PpmCtrlType.PPM_CTRL_TYPE_CURRENT_NOREV.ordinal())
                return "Cur n R";
            else if (contro_type == PpmCtrlType.PPM_CTRL_TYPE_CURRENT_NOREV_BRAKE.ordinal())
                return "Cur n R w Br";
            else if (contro_type == PpmCtrlType.PPM_CTRL_TYPE_DUTY.ordinal())
                return "Duty";
            else if (contro_type == PpmCtrlType.PPM_CTRL_TYPE_DUTY_NOREV.ordinal())
                return "Duty n R";
            else if (contro_type == PpmCtrlType.PPM_CTRL_TYPE_PID.ordinal())
                return "PID";
            else if (contro_type == PpmCtrlType.PPM_CTRL_TYPE_PID_NOREV.ordinal())
                return "PID n R";
        }

        return "Unknown";
    }

    /**
     * A subset in display order, so a position in this array is not the ordinal: index 1 holds
     * CURRENT_NOREV_BRAKE, whose ordinal is 3, and NONE (ordinal 0) comes last.
     */
    @Override Enum[] getPpmControlTypes()
    {
        return new Enum[] {
                PpmCtrlType.PPM_CTRL_TYPE_CURRENT,
                PpmCtrlType.PPM_CTRL_TYPE_CURRENT_NOREV_BRAKE,
                PpmCtrlType.PPM_CTRL_TYPE_DUTY,
                PpmCtrlType.PPM_CTRL_TYPE_PID,
                PpmCtrlType.PPM_CTRL_TYPE_NONE
        };
    }

    /**
     * Ordinals 0 to 2 have labels; every other value returns "Unknown".
     */
    @Override String getChuckControlName(int contro_type, boolean verbose)
    {
        if (verbose)
        {
            if (contro_type == ChuckCtrlType.CHUK_CTRL_TYPE_NONE.ordinal())
                return "Disabled";
            else if (contro_type == ChuckCtrlType.CHUK_CTRL_TYPE_CURRENT.ordinal())
                return "Current with Reverse";
            else if (contro_type == ChuckCtrlType.CHUK_CTRL_TYPE_CURRENT_NOREV.ordinal())
                return "Current";
        }
        else
        {
            if (contro_type == ChuckCtrlType.CHUK_CTRL_TYPE_NONE.ordinal())
                return "Disabled";
            else if (contro_type == ChuckCtrlType.CHUK_CTRL_TYPE_CURRENT.ordinal())
                return "Cur w Rev";
            else if (contro_type == ChuckCtrlType.CHUK_CTRL_TYPE_CURRENT_NOREV.ordinal())
                return "Cur";
        }

        return "Unknown";
    }

    /**
     * All three constants are returned in declaration order, so here an index equals the ordinal,
     * unlike in getPpmControlTypes.
     */
    @Override Enum[] getChuckControlTypes()
    {
        return ChuckCtrlType.values();
    }
}
