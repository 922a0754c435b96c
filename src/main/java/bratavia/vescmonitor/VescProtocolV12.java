/*
 * Decodes and labels messages for one VESC protocol variant, where each private enum's ordinal is
 * the number used on the wire for a command, fault, app type or control type. parseValues reads a
 * telemetry packet field by field with a running offset, while applyAppStatus and
 * parseStatusFields read configuration packets at fixed byte offsets into a shared VescStatus. The
 * name lookups turn received control and fault numbers into display text, and the command getters
 * and isXCommand checks give or match command numbers by ordinal. Several hooks return null, -1,
 * false or an empty array, or do nothing.
 */
package bratavia.vescmonitor;

import android.content.Context;

public class VescProtocolV12 extends VescProtocol {
    /**
     * Ordinals are the control-type numbers received in config packets, so declaration order must
     * not change; for example PPM_CTRL_TYPE_DUTY is 4 and PPM_CTRL_TYPE_PID_NOREV is 7.
     */
    private enum PpmCtrlType {
        PPM_CTRL_TYPE_NONE,
        PPM_CTRL_TYPE_CURRENT,
        PPM_CTRL_TYPE_CURRENT_NOREV,
        PPM_CTRL_TYPE_CURRENT_NOREV_BRAKE,
        PPM_CTRL_TYPE_DUTY,
        PPM_CTRL_TYPE_DUTY_NOREV,
        PPM_CTRL_TYPE_PID,
        PPM_CTRL_TYPE_PID_NOREV
    }

    private enum ChukCtrlType {
        CHUK_CTRL_TYPE_NONE,
        CHUK_CTRL_TYPE_CURRENT,
        CHUK_CTRL_TYPE_CURRENT_NOREV
    }

    /**
     * Only APP_PPM (1), APP_PPM_UART (4), APP_NUNCHUK (6) and APP_NRF (7) are compared against, in
     * applyAppStatus.
     */
    private enum AppType {
        APP_NONE,
        APP_PPM,
        APP_ADC,
        APP_UART,
        APP_PPM_UART,
        APP_ADC_UART,
        APP_NUNCHUK,
        APP_NRF,
        APP_CUSTOM
    }

    /**
     * Ordinals 0 to 6 are matched against the fault byte that parseValues reads last.
     */
    private enum FaultCode {
        FAULT_CODE_NONE,
        FAULT_CODE_OVER_VOLTAGE,
        FAULT_CODE_UNDER_VOLTAGE,
        FAULT_CODE_DRV,
        FAULT_CODE_ABS_OVER_CURRENT,
        FAULT_CODE_OVER_TEMP_FET,
        FAULT_CODE_OVER_TEMP_MOTOR
    }

    /**
     * Position sets the command number: COMM_GET_VALUES is 4, COMM_GET_MCCONF 14, COMM_GET_APPCONF
     * 17, COMM_TERMINAL_CMD 20, COMM_PRINT 21 and COMM_FORWARD_CAN 34, so adding or moving an
     * entry renumbers everything after it.
     */
    private enum CommandType {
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
        COMM_SET_HANDBRAKE,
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
        COMM_NRF_START_PAIRING
    }

    @Override
    VescValues parseValues(byte[] message) {
        VescValues v = new VescValues();
        // Fields start at offset 1, so byte 0 is skipped; the fault byte ends up at index 53, so
        // the message needs at least 54 bytes or the direct array read throws.
        int ind = 1;

        // Each ind step must equal the width of the field just read (2 for the 16-bit reads, 4 for
        // the 32-bit ones); a wrong step shifts every later field.
        v.tempMosfet = Utils.bufferGetFloat16(message, 10.0f, ind);
        ind += 2;
        v.tempMotor = Utils.bufferGetFloat16(message, 10.0f, ind);
        ind += 2;
        v.currentMotor = Utils.bufferGetFloat32(message, 100.0f, ind);
        ind += 4;
        v.currentIn = Utils.bufferGetFloat32(message, 100.0f, ind);
        ind += 4;
        v.currentId = Utils.bufferGetFloat32(message, 100.0f, ind);
        ind += 4;
        v.currentIq = Utils.bufferGetFloat32(message, 100.0f, ind);
        ind += 4;
        v.dutyCycle = Utils.bufferGetFloat16(message, 10.0f, ind);
        ind += 2;
        v.rpm = Utils.bufferGetInt32(message, ind);
        ind += 4;
        v.voltageIn = Utils.bufferGetFloat16(message, 10.0f, ind);
        ind += 2;
        v.ampHours = Utils.bufferGetFloat32(message, 10000.0f, ind);
        ind += 4;
        v.ampHoursCharged = Utils.bufferGetFloat32(message, 10000.0f, ind);
        ind += 4;
        v.wattHours = Utils.bufferGetFloat32(message, 10000.0f, ind);
        ind += 4;
        v.wattHoursCharged = Utils.bufferGetFloat32(message, 10000.0f, ind);
        ind += 4;
        v.tachometer = Utils.bufferGetInt32(message, ind);
        ind += 4;
        v.tachometerAbs = Utils.bufferGetInt32(message, ind);
        ind += 4;
        // Read as unsigned so a high byte gives 128 to 255 rather than a negative value;
        // getFaultMessage maps anything outside 0 to 6 to "Unknown fault".
        v.faultCode = Utils.toUnsigned(message[ind++]);
        return v;
    }

    @Override
    String getFaultMessage(int code) {
        if (code == FaultCode.FAULT_CODE_NONE.ordinal()) {
            return "Error : FAULT_CODE_NONE";
        } else if (code == FaultCode.FAULT_CODE_OVER_VOLTAGE.ordinal()) {
            return "Error : FAULT_CODE_OVER_VOLTAGE";
        } else if (code == FaultCode.FAULT_CODE_UNDER_VOLTAGE.ordinal()) {
            return "Error : FAULT_CODE_UNDER_VOLTAGE";
        } else if (code == FaultCode.FAULT_CODE_DRV.ordinal()) {
            return "Error : FAULT_CODE_DRV";
        } else if (code == FaultCode.FAULT_CODE_ABS_OVER_CURRENT.ordinal()) {
            return "Error : FAULT_CODE_ABS_OVER_CURRENT";
        } else if (code == FaultCode.FAULT_CODE_OVER_TEMP_FET.ordinal()) {
            return "Error : FAULT_CODE_OVER_TEMP_FET";
        } else if (code == FaultCode.FAULT_CODE_OVER_TEMP_MOTOR.ordinal()) {
            return "Error : FAULT_CODE_OVER_TEMP_MOTOR";
        }
        return "Error : Unknown fault";
    }

    @Override
    String getAdcModeName(int mode, boolean long_name) {
        return null;
    }

    @Override
    void applyAppStatus(VescStatus status, Context context, byte[] message) {
        // Reads bytes 1, 13, 14 and 120 directly, so the message must hold at least 121 bytes. The
        // bytes are signed, but the ordinals compared are all below 128, so the comparisons work.
        status.controllerId = message[1];
        byte appType = message[13];
        byte ppmControl = message[14];
        byte chuckControl = message[120];

        // Nunchuk and NRF apps take the control type from byte 120 and pass true as the first
        // argument to setRemoteType; PPM apps take byte 14 and pass false. Any other app type
        // leaves controlType and the remote type unchanged.
        if (appType == AppType.APP_NUNCHUK.ordinal() || appType == AppType.APP_NRF.ordinal()) {
            Utils.setRemoteType(true, false, context);
            status.controlType = chuckControl;
        } else if (appType == AppType.APP_PPM.ordinal() || appType == AppType.APP_PPM_UART.ordinal()) {
            Utils.setRemoteType(false, false, context);
            status.controlType = ppmControl;
        }
    }

    @Override
    void parseStatusFields(VescStatus status, byte[] message) {
        // Fixed offsets into the motor configuration message; runs such as 5, 9, 13 and 17 are
        // four bytes apart, and the gaps between runs are skipped.
        status.maxMotorCurrent = Utils.readFloat(message, 5);
        status.minMotorCurrent = Utils.readFloat(message, 9);
        status.maxBatteryCurrent = Utils.readFloat(message, 13);
        status.minBatteryCurrent = Utils.readFloat(message, 17);
        // The int cast truncates toward zero, so 13.9 would become 13; motorPoles below is
        // truncated the same way.
        status.maxErpm = (int) Utils.readFloat(message, 29);
        status.batteryCutStart = Utils.readFloat(message, 53);
        status.batteryCutEnd = Utils.readFloat(message, 57);
        status.fetTempStart = Utils.readFloat(message, 65);
        status.fetTempEnd = Utils.readFloat(message, 69);
        status.motorTempStart = Utils.readFloat(message, 73);
        status.motorTempEnd = Utils.readFloat(message, 77);
        status.motorPoles = (int) Utils.readFloat(message, 89);
    }

    @Override
    byte[] buildPacket(Context context, int speedModeId) {
        return null;
    }

    @Override
    String getChuckControlName(int ctrl_type, boolean long_name) {
        // Maps an ordinal to a long or short label, and any value outside 0 to 2 gives "Unknown".
        // Ordinal 1 is the reversing mode, so its short label is "Cur w Rev" while ordinal 2 is
        // plain "Cur".
        if (long_name) {
            if (ctrl_type == ChukCtrlType.CHUK_CTRL_TYPE_NONE.ordinal()) {
                return "Disabled";
            } else if (ctrl_type == ChukCtrlType.CHUK_CTRL_TYPE_CURRENT.ordinal()) {
                return "Current with Reverse";
            } else if (ctrl_type == ChukCtrlType.CHUK_CTRL_TYPE_CURRENT_NOREV.ordinal()) {
                return "Current";
            }
        } else {
            if (ctrl_type == ChukCtrlType.CHUK_CTRL_TYPE_NONE.ordinal()) {
                return "Disabled";
            } else if (ctrl_type == ChukCtrlType.CHUK_CTRL_TYPE_CURRENT.ordinal()) {
                return "Cur w Rev";
            } else if (ctrl_type == ChukCtrlType.CHUK_CTRL_TYPE_CURRENT_NOREV.ordinal()) {
                return "Cur";
            }
        }
        return "Unknown";
    }

    @Override
    void applyExtraStatus(VescStatus status, Context context, byte[] message) {
    }

    @Override
    boolean isAppConfCommand(int type) {
        // True only for command 17.
        if (type == CommandType.COMM_GET_APPCONF.ordinal()) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    Enum[] getChuckControlTypes() {
        // All three values in declaration order, so each array index equals that value's ordinal.
        return ChukCtrlType.values();
    }

    @Override
    int getForwardCanCommand() {
        // Returns 34.
        return CommandType.COMM_FORWARD_CAN.ordinal();
    }

    @Override
    String getPpmControlName(int ctrl_type, boolean long_name) {
        // Eight cases per branch, one per PpmCtrlType; ordinal 3 gives "Current no Rev. with
        // Break" or "Cur n R w Br", and values outside 0 to 7 give "Unknown".
        if (long_name) {
            if (ctrl_type == PpmCtrlType.PPM_CTRL_TYPE_NONE.ordinal()) {
                return "Disabled";
            } else if (ctrl_type == PpmCtrlType.PPM_CTRL_TYPE_CURRENT.ordinal()) {
                return "Current (with Reverse)";
            } else if (ctrl_type == PpmCtrlType.PPM_CTRL_TYPE_CURRENT_NOREV.ordinal()) {
                return "Current no Reverse";
            } else if (ctrl_type == PpmCtrlType.PPM_CTRL_TYPE_CURRENT_NOREV_BRAKE.ordinal()) {
                return "Current no Rev. with Break";
            } else if (ctrl_type == PpmCtrlType.PPM_CTRL_TYPE_DUTY.ordinal()) {
                return "Duty (with Reverse)";
            } else if (ctrl_type == PpmCtrlType.PPM_CTRL_TYPE_DUTY_NOREV.ordinal()) {
                return "Duty no Reverse";
            } else if (ctrl_type == PpmCtrlType.PPM_CTRL_TYPE_PID.ordinal()) {
                return "PID (with Reverse)";
            } else if (ctrl_type == PpmCtrlType.PPM_CTRL_TYPE_PID_NOREV.ordinal()) {
                return "PID no Reverse";
            }
        } else {
            if (ctrl_type == PpmCtrlType.PPM_CTRL_TYPE_NONE.ordinal()) {
                return "Disabled";
            } else if (ctrl_type == PpmCtrlType.PPM_CTRL_TYPE_CURRENT.ordinal()) {
                return "Cur";
            } else if (ctrl_type == PpmCtrlType.PPM_CTRL_TYPE_CURRENT_NOREV.ordinal()) {
                return "Cur n R";
            } else if (ctrl_type == PpmCtrlType.PPM_CTRL_TYPE_CURRENT_NOREV_BRAKE.ordinal()) {
                return "Cur n R w Br";
            } else if (ctrl_type == PpmCtrlType.PPM_CTRL_TYPE_DUTY.ordinal()) {
                return "Duty";
            } else if (ctrl_type == PpmCtrlType.PPM_CTRL_TYPE_DUTY_NOREV.ordinal()) {
                return "Duty n R";
            } else if (ctrl_type == PpmCtrlType.PPM_CTRL_TYPE_PID.ordinal()) {
                return "PID";
            } else if (ctrl_type == PpmCtrlType.PPM_CTRL_TYPE_PID_NOREV.ordinal()) {
                return "PID n R";
            }
        }
        return "Unknown";
    }

    @Override
    boolean isMcConfCommand(int type) {
        // True only for command 14.
        if (type == CommandType.COMM_GET_MCCONF.ordinal()) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    int getAppConfCommand() {
        // Returns 17, the same number isAppConfCommand accepts.
        return CommandType.COMM_GET_APPCONF.ordinal();
    }

    @Override
    boolean isSpeedModeCommand(int type) {
        // Always false for this variant.
        return false;
    }

    @Override
    int getMcConfCommand() {
        // Returns 14, matching isMcConfCommand.
        return CommandType.COMM_GET_MCCONF.ordinal();
    }

    @Override
    boolean isGetValuesCommand(int type) {
        // True only for command 4.
        if (type == CommandType.COMM_GET_VALUES.ordinal()) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    Enum[] getAdcModes() {
        // An empty array here means callers iterating over it see no ADC modes.
        return new Enum[0];
    }

    @Override
    int getSpeedModeCommand() {
        // -1 can never equal a command ordinal, since ordinals start at 0.
        return -1;
    }

    @Override
    boolean isPrintCommand(int type) {
        // True only for command 21.
        if (type == CommandType.COMM_PRINT.ordinal()) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    int getSetConfAsDefaultCommand() {
        // -1 here and in getSetMotorTypeCommand matches no command ordinal.
        return -1;
    }

    @Override
    boolean isSetMotorTypeCommand(int type) {
        return false;
    }

    @Override
    int getSetMotorTypeCommand() {
        return -1;
    }

    @Override
    int getTerminalCommand() {
        // Returns 20.
        return CommandType.COMM_TERMINAL_CMD.ordinal();
    }

    @Override
    Enum[] getPpmControlTypes() {
        // Five of the eight types in a custom order, so array position differs from ordinal: index
        // 1 holds ordinal 3 and index 4 holds ordinal 0; the CURRENT_NOREV, DUTY_NOREV and
        // PID_NOREV types are left out.
        return new Enum[]{
                PpmCtrlType.PPM_CTRL_TYPE_CURRENT,
                PpmCtrlType.PPM_CTRL_TYPE_CURRENT_NOREV_BRAKE,
                PpmCtrlType.PPM_CTRL_TYPE_DUTY,
                PpmCtrlType.PPM_CTRL_TYPE_PID,
                PpmCtrlType.PPM_CTRL_TYPE_NONE
        };
    }
}
