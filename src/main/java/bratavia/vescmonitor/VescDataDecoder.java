/*
 * Decodes reply buffers from a motor controller into VescValues and VescStatus, and turns numeric
 * ids into command codes, fault messages and control-mode labels for one protocol layout. Every id
 * comparison and every returned command code uses an enum's ordinal, so the declaration order of
 * the private enums is the wire mapping. parseValues sends value replies through
 * decodeValuesForMode with BOTH, which merges readings that the buffer carries in master/slave
 * pairs. applyAppStatus and parseStatusFields read fixed byte offsets into a VescStatus supplied
 * by the caller. Commands this layout lacks are answered with -1, false, an empty array or null.
 */
package bratavia.vescmonitor;

import android.content.Context;

public class VescDataDecoder extends VescProtocol {
    /**
     * Ordinals 0 to 10 are compared with the fault byte in getFaultMessage, so inserting or
     * reordering an entry shifts every code after it.
     */
    private enum FaultCode {
        FAULT_CODE_NONE,
        FAULT_CODE_OVER_VOLTAGE,
        FAULT_CODE_UNDER_VOLTAGE,
        FAULT_CODE_DRV,
        FAULT_CODE_ABS_OVER_CURRENT,
        FAULT_CODE_OVER_TEMP_FET,
        FAULT_CODE_OVER_TEMP_MOTOR,
        FAULT_CODE_DRV2,
        FAULT_CODE_ABS_OVER_CURRENT2,
        FAULT_CODE_OVER_TEMP_FET2,
        FAULT_CODE_OVER_TEMP_MOTOR2;
    }

    /**
     * Ordinals are matched against byte 14 of an app-config buffer: APP_PPM is 1, APP_PPM_UART 4,
     * APP_NUNCHUK 6 and APP_NRF 7.
     */
    private enum AppMode {
        APP_NONE, APP_PPM, APP_ADC, APP_UART, APP_PPM_UART, APP_ADC_UART,
        APP_NUNCHUK, APP_NRF, APP_CUSTOM;
    }

    /**
     * Picks which half of each master/slave pair decodeValuesForMode reads; its ordinals are never
     * compared with buffer bytes.
     */
    private enum DecodeMode {
        MASTER, SLAVE, BOTH;
    }

    /**
     * Ordinals 0 to 2 identify the nunchuk control type, and getChuckControlTypes returns all
     * three in this order, so array index equals ordinal.
     */
    private enum ChukCtrlType {
        CHUK_CTRL_TYPE_NONE, CHUK_CTRL_TYPE_CURRENT, CHUK_CTRL_TYPE_CURRENT_NOREV;
    }

    /**
     * Ordinals 0 to 7 are the PPM control type ids that getPpmControlName decodes.
     */
    private enum PpmCtrlType {
        PPM_CTRL_TYPE_NONE, PPM_CTRL_TYPE_CURRENT, PPM_CTRL_TYPE_CURRENT_NOREV,
        PPM_CTRL_TYPE_CURRENT_NOREV_BRAKE, PPM_CTRL_TYPE_DUTY, PPM_CTRL_TYPE_DUTY_NOREV,
        PPM_CTRL_TYPE_PID, PPM_CTRL_TYPE_PID_NOREV;
    }

    /**
     * Each ordinal is a command id: COMM_GET_VALUES is 4, COMM_GET_MCCONF 14, COMM_GET_APPCONF 17,
     * COMM_TERMINAL_CMD 20, COMM_PRINT 21 and COMM_FORWARD_CAN 34, so the entries must keep this
     * exact order.
     */
    private enum CommandType {
        COMM_FW_VERSION, COMM_JUMP_TO_BOOTLOADER, COMM_ERASE_NEW_APP, COMM_WRITE_NEW_APP_DATA,
        COMM_GET_VALUES, COMM_SET_DUTY, COMM_SET_CURRENT, COMM_SET_CURRENT_BRAKE, COMM_SET_RPM,
        COMM_SET_POS, COMM_SET_HANDBRAKE, COMM_SET_DETECT, COMM_SET_SERVO_POS, COMM_SET_MCCONF,
        COMM_GET_MCCONF, COMM_GET_MCCONF_DEFAULT, COMM_SET_APPCONF, COMM_GET_APPCONF,
        COMM_GET_APPCONF_DEFAULT, COMM_SAMPLE_PRINT, COMM_TERMINAL_CMD, COMM_PRINT,
        COMM_ROTOR_POSITION, COMM_EXPERIMENT_SAMPLE, COMM_DETECT_MOTOR_PARAM,
        COMM_DETECT_MOTOR_R_L, COMM_DETECT_MOTOR_FLUX_LINKAGE, COMM_DETECT_ENCODER,
        COMM_DETECT_HALL_FOC, COMM_REBOOT, COMM_ALIVE, COMM_GET_DECODED_PPM,
        COMM_GET_DECODED_ADC, COMM_GET_DECODED_CHUK, COMM_FORWARD_CAN, COMM_SET_CHUCK_DATA,
        COMM_CUSTOM_APP_DATA, COMM_NRF_START_PAIRING, COMM_GET_UNITY_VALUES;
    }

    @Override
    VescValues parseValues(byte[] buffer) {
        // Callers of the base-class entry point always get the combined view; MASTER or SLAVE is
        // only reachable by calling decodeValuesForMode directly.
        return decodeValuesForMode(buffer, DecodeMode.BOTH);
    }

    /**
     * Reads fields at fixed offsets starting after byte 0, advancing index by 2 after a Float16
     * read and by 4 after a Float32 or Int32 read. All three modes end with index at 83, where the
     * fault byte sits, so buffer[83] throws ArrayIndexOutOfBoundsException for a buffer shorter
     * than 84 bytes.
     */
    VescValues decodeValuesForMode(byte[] buffer, DecodeMode mode) {
        VescValues data = new VescValues();
        int index = 1;

        // Master and slave readings are stored side by side; BOTH combines each pair
        if (mode == DecodeMode.BOTH) {
            // Java evaluates operands left to right, so the first read uses offset 1 and the
            // second one's index += 2 moves to 3 before reading; the pairs here are 1/3 and 5/7,
            // and the higher reading of each is kept.
            data.tempMosfet = Math.max(Utils.bufferGetFloat16(buffer, 10.0f, index), Utils.bufferGetFloat16(buffer, 10.0f, index += 2));
            data.tempMotor = Math.max(Utils.bufferGetFloat16(buffer, 10.0f, index += 2), Utils.bufferGetFloat16(buffer, 10.0f, index += 2));
            // currentMotor, currentId and currentIq are summed across the master slots at 9, 21
            // and 29 and the slave slots at 13, 25 and 33, while currentIn at 17 has a single
            // slot.
            data.currentMotor = Utils.bufferGetFloat32(buffer, 100.0f, index += 2) + Utils.bufferGetFloat32(buffer, 100.0f, index += 4);
            data.currentIn = Utils.bufferGetFloat32(buffer, 100.0f, index += 4);
            data.currentId = Utils.bufferGetFloat32(buffer, 100.0f, index += 4) + Utils.bufferGetFloat32(buffer, 100.0f, index += 4);
            data.currentIq = Utils.bufferGetFloat32(buffer, 100.0f, index += 4) + Utils.bufferGetFloat32(buffer, 100.0f, index += 4);

            // The duty cycle pair at 37/39 goes through combineDualFloat rather than max or sum.
            data.dutyCycle = Utils.combineDualFloat(Utils.bufferGetFloat16(buffer, 10.0f, index += 4), Utils.bufferGetFloat16(buffer, 10.0f, index += 2));
            // The second read uses index + 4 without assigning it, so index stays at 41 and the
            // next step adds 8 to skip both rpm slots and land on 49.
            data.rpm = Utils.combineDualInt(Utils.bufferGetInt32(buffer, index += 2), Utils.bufferGetInt32(buffer, index + 4));

            // Voltage and the amp-hour and watt-hour counters have one slot each, at 49, 51, 55,
            // 59 and 63, so every mode reads them at the same offsets.
            data.voltageIn = Utils.bufferGetFloat16(buffer, 10.0f, index += 8);
            data.ampHours = Utils.bufferGetFloat32(buffer, 10000.0f, index += 2);
            data.ampHoursCharged = Utils.bufferGetFloat32(buffer, 10000.0f, index += 4);
            data.wattHours = Utils.bufferGetFloat32(buffer, 10000.0f, index += 4);
            data.wattHoursCharged = Utils.bufferGetFloat32(buffer, 10000.0f, index += 4);

            // The tachometer pairs at 67/71 and 75/79 are averaged with int division, which
            // truncates toward zero: 101 and 104 give 102, and -3 and 0 give -1.
            data.tachometer = (Utils.bufferGetInt32(buffer, index += 4) + Utils.bufferGetInt32(buffer, index + 4)) / 2;
            data.tachometerAbs = (Utils.bufferGetInt32(buffer, index += 8) + Utils.bufferGetInt32(buffer, index + 4)) / 2;

            // Moves past both tachometerAbs slots, 75 and 79, to the fault byte at 83.
            index += 8;
        } else if (mode == DecodeMode.MASTER) {
            // Reads only the first slot of each pair, at offsets 1, 5, 9, 21, 29, 37 and 41, and
            // the larger steps skip over each slave value.
            data.tempMosfet = Utils.bufferGetFloat16(buffer, 10.0f, index);
            data.tempMotor = Utils.bufferGetFloat16(buffer, 10.0f, index += 4);
            data.currentMotor = Utils.bufferGetFloat32(buffer, 100.0f, index += 4);
            data.currentIn = Utils.bufferGetFloat32(buffer, 100.0f, index += 8);
            data.currentId = Utils.bufferGetFloat32(buffer, 100.0f, index += 4);
            data.currentIq = Utils.bufferGetFloat32(buffer, 100.0f, index += 8);

            data.dutyCycle = Utils.bufferGetFloat16(buffer, 10.0f, index += 8);
            data.rpm = Utils.bufferGetInt32(buffer, index += 4);

            data.voltageIn = Utils.bufferGetFloat16(buffer, 10.0f, index += 8);
            data.ampHours = Utils.bufferGetFloat32(buffer, 10000.0f, index += 2);
            data.ampHoursCharged = Utils.bufferGetFloat32(buffer, 10000.0f, index += 4);
            data.wattHours = Utils.bufferGetFloat32(buffer, 10000.0f, index += 4);
            data.wattHoursCharged = Utils.bufferGetFloat32(buffer, 10000.0f, index += 4);

            // Tachometer values come from the master slots 67 and 75, and the final step moves
            // from 75 to 83.
            data.tachometer = Utils.bufferGetInt32(buffer, index += 4);
            data.tachometerAbs = Utils.bufferGetInt32(buffer, index += 8);

            index += 8;
        } else {
            // The first step of 2 goes straight to the slave temperature at 3; later offsets are
            // 7, 13, 25, 33, 39 and 45, with the shared input current still read at 17 and voltage
            // at 49.
            data.tempMosfet = Utils.bufferGetFloat16(buffer, 10.0f, index += 2);
            data.tempMotor = Utils.bufferGetFloat16(buffer, 10.0f, index += 4);
            data.currentMotor = Utils.bufferGetFloat32(buffer, 100.0f, index += 6);
            data.currentIn = Utils.bufferGetFloat32(buffer, 100.0f, index += 4);
            data.currentId = Utils.bufferGetFloat32(buffer, 100.0f, index += 8);
            data.currentIq = Utils.bufferGetFloat32(buffer, 100.0f, index += 8);

            data.dutyCycle = Utils.bufferGetFloat16(buffer, 10.0f, index += 6);
            data.rpm = Utils.bufferGetInt32(buffer, index += 6);

            data.voltageIn = Utils.bufferGetFloat16(buffer, 10.0f, index += 4);
            data.ampHours = Utils.bufferGetFloat32(buffer, 10000.0f, index += 2);
            data.ampHoursCharged = Utils.bufferGetFloat32(buffer, 10000.0f, index += 4);
            data.wattHours = Utils.bufferGetFloat32(buffer, 10000.0f, index += 4);
            data.wattHoursCharged = Utils.bufferGetFloat32(buffer, 10000.0f, index += 4);

            // The slave tachometer slots are 71 and 79, and the final step of 4 lands on 83 like
            // the other modes.
            data.tachometer = Utils.bufferGetInt32(buffer, index += 8);
            data.tachometerAbs = Utils.bufferGetInt32(buffer, index += 8);

            index += 4;
        }

        data.faultCode = Utils.toUnsigned(buffer[index]);

        return data;
    }

    /**
     * These -1 and false answers cover commands with no CommandType entry; ordinals start at 0, so
     * -1 never equals a received id.
     */
    @Override boolean isSpeedModeCommand(int id) { return false; }
    @Override int getSetMotorTypeCommand() { return -1; }
    @Override int getSpeedModeCommand() { return -1; }
    /**
     * Each getter and its matching is...Command check use the same ordinal, e.g. getMcConfCommand
     * returns 14 and isMcConfCommand(14) is true.
     */
    @Override int getAppConfCommand() { return CommandType.COMM_GET_APPCONF.ordinal(); }
    @Override int getForwardCanCommand() { return CommandType.COMM_FORWARD_CAN.ordinal(); }
    @Override boolean isSetMotorTypeCommand(int id) { return false; }
    @Override int getSetConfAsDefaultCommand() { return -1; }
    @Override boolean isAppConfCommand(int id) { return id == CommandType.COMM_GET_APPCONF.ordinal(); }
    @Override boolean isMcConfCommand(int id) { return id == CommandType.COMM_GET_MCCONF.ordinal(); }
    @Override int getMcConfCommand() { return CommandType.COMM_GET_MCCONF.ordinal(); }
    @Override boolean isGetValuesCommand(int id) { return id == CommandType.COMM_GET_VALUES.ordinal(); }
    @Override int getTerminalCommand() { return CommandType.COMM_TERMINAL_CMD.ordinal(); }
    @Override boolean isPrintCommand(int id) { return id == CommandType.COMM_PRINT.ordinal(); }

    @Override
    Enum[] getAdcModes() {
        // An empty array, so there are no ADC modes to list or choose from.
        return new Enum[] {};
    }

    @Override
    String getFaultMessage(int faultCode) {
        if (faultCode == FaultCode.FAULT_CODE_NONE.ordinal()) {
            return "Error : FAULT_CODE_NONE";
        } else if (faultCode == FaultCode.FAULT_CODE_OVER_VOLTAGE.ordinal()) {
            return "Error : FAULT_CODE_OVER_VOLTAGE";
        } else if (faultCode == FaultCode.FAULT_CODE_UNDER_VOLTAGE.ordinal()) {
            return "Error : FAULT_CODE_UNDER_VOLTAGE";
        } else if (faultCode == FaultCode.FAULT_CODE_DRV.ordinal()) {
            return "Error : FAULT_CODE_DRV";
        } else if (faultCode == FaultCode.FAULT_CODE_ABS_OVER_CURRENT.ordinal()) {
            return "Error : FAULT_CODE_ABS_OVER_CURRENT";
        } else if (faultCode == FaultCode.FAULT_CODE_OVER_TEMP_FET.ordinal()) {
            return "Error : FAULT_CODE_OVER_TEMP_FET";
        } else if (faultCode == FaultCode.FAULT_CODE_OVER_TEMP_MOTOR.ordinal()) {
            return "Error : FAULT_CODE_OVER_TEMP_MOTOR";
        } else if (faultCode == FaultCode.FAULT_CODE_DRV2.ordinal()) {
            return "Error : FAULT_CODE_DRV2";
        } else if (faultCode == FaultCode.FAULT_CODE_ABS_OVER_CURRENT2.ordinal()) {
            return "Error : FAULT_CODE_ABS_OVER_CURRENT2";
        } else if (faultCode == FaultCode.FAULT_CODE_OVER_TEMP_FET2.ordinal()) {
            return "Error : FAULT_CODE_OVER_TEMP_FET2";
        } else if (faultCode == FaultCode.FAULT_CODE_OVER_TEMP_MOTOR2.ordinal()) {
            return "Error : FAULT_CODE_OVER_TEMP_MOTOR2";
        } else {
            return "Error : Unknown fault";
        }
    }

    @Override
    void applyAppStatus(VescStatus status, Context context, byte[] buffer) {
        // Byte 1 becomes the controller id, and bytes 14, 15 and 121 hold app mode, PPM control
        // type and nunchuk control type. Java bytes are signed, so a stored value of 128 or more
        // reads as negative and matches no mode ordinal.
        status.controllerId = buffer[1];
        byte appMode = buffer[14];
        byte ppmControlType = buffer[15];
        byte chuckControlType = buffer[121];

        // In any other mode the remote type and controlType are left as they were.
        if (appMode == AppMode.APP_NUNCHUK.ordinal() || appMode == AppMode.APP_NRF.ordinal()) {
            Utils.setRemoteType(true, false, context);
            status.controlType = chuckControlType;
        } else if (appMode == AppMode.APP_PPM.ordinal() || appMode == AppMode.APP_PPM_UART.ordinal()) {
            Utils.setRemoteType(false, false, context);
            status.controlType = ppmControlType;
        }
    }

    @Override void applyExtraStatus(VescStatus status, Context context, byte[] buffer) { }

    @Override
    void parseStatusFields(VescStatus status, byte[] buffer) {
        // Offsets step by 4 but are not contiguous: values between 17 and 29, 29 and 53, 57 and
        // 65, and 77 and 93 are not read.
        status.maxMotorCurrent = Utils.readFloat(buffer, 5);
        status.minMotorCurrent = Utils.readFloat(buffer, 9);
        status.maxBatteryCurrent = Utils.readFloat(buffer, 13);
        status.minBatteryCurrent = Utils.readFloat(buffer, 17);
        // The cast drops the fraction toward zero, so 12.9 becomes 12. The value at 93 is
        // cast the same way.
        status.maxErpm = (int) Utils.readFloat(buffer, 29);
        status.batteryCutStart = Utils.readFloat(buffer, 53);
        status.batteryCutEnd = Utils.readFloat(buffer, 57);
        status.fetTempStart = Utils.readFloat(buffer, 65);
        status.fetTempEnd = Utils.readFloat(buffer, 69);
        status.motorTempStart = Utils.readFloat(buffer, 73);
        status.motorTempEnd = Utils.readFloat(buffer, 77);
        status.mcConfValueAt93 = (int) Utils.readFloat(buffer, 93);
    }

    /**
     * No packet is built for any speed mode id; null comes back whatever is passed.
     */
    @Override byte[] buildPacket(Context context, int speedModeId) { return null; }
    /**
     * Array positions differ from ordinals and leave out CURRENT_NOREV, DUTY_NOREV and PID_NOREV:
     * index 1 is CURRENT_NOREV_BRAKE (ordinal 3), index 2 is DUTY (ordinal 4), and NONE comes last
     * at index 4.
     */
    @Override Enum[] getPpmControlTypes() { return new Enum[] {PpmCtrlType.PPM_CTRL_TYPE_CURRENT, PpmCtrlType.PPM_CTRL_TYPE_CURRENT_NOREV_BRAKE, PpmCtrlType.PPM_CTRL_TYPE_DUTY, PpmCtrlType.PPM_CTRL_TYPE_PID, PpmCtrlType.PPM_CTRL_TYPE_NONE}; }
    @Override Enum[] getChuckControlTypes() { return ChukCtrlType.values(); }

    @Override
    String getPpmControlName(int controlType, boolean stringMode) {
        if (stringMode) {
            if (controlType == PpmCtrlType.PPM_CTRL_TYPE_NONE.ordinal()) {
                return "Disabled";
            } else if (controlType == PpmCtrlType.PPM_CTRL_TYPE_CURRENT.ordinal()) {
                return "Current (with Reverse)";
            } else if (controlType == PpmCtrlType.PPM_CTRL_TYPE_CURRENT_NOREV.ordinal()) {
                return "Current no Reverse";
            } else if (controlType == PpmCtrlType.PPM_CTRL_TYPE_CURRENT_NOREV_BRAKE.ordinal()) {
                return "Current no Rev. with Break";
            } else if (controlType == PpmCtrlType.PPM_CTRL_TYPE_DUTY.ordinal()) {
                return "Duty (with Reverse)";
            } else if (controlType == PpmCtrlType.PPM_CTRL_TYPE_DUTY_NOREV.ordinal()) {
                return "Duty no Reverse";
            } else if (controlType == PpmCtrlType.PPM_CTRL_TYPE_PID.ordinal()) {
                return "PID (with Reverse)";
            } else if (controlType == PpmCtrlType.PPM_CTRL_TYPE_PID_NOREV.ordinal()) {
                return "PID no Reverse";
            } else {
                return "Unknown";
            }
        } else {
            if (controlType == PpmCtrlType.PPM_CTRL_TYPE_NONE.ordinal()) {
                return "Disabled";
            } else if (controlType == PpmCtrlType.PPM_CTRL_TYPE_CURRENT.ordinal()) {
                return "Cur";
            } else if (controlType == PpmCtrlType.PPM_CTRL_TYPE_CURRENT_NOREV.ordinal()) {
                return "Cur n R";
            } else if (controlType == PpmCtrlType.PPM_CTRL_TYPE_CURRENT_NOREV_BRAKE.ordinal()) {
                return "Cur n R w Br";
            } else if (controlType == PpmCtrlType.PPM_CTRL_TYPE_DUTY.ordinal()) {
                return "Duty";
            } else if (controlType == PpmCtrlType.PPM_CTRL_TYPE_DUTY_NOREV.ordinal()) {
                return "Duty n R";
            } else if (controlType == PpmCtrlType.PPM_CTRL_TYPE_PID.ordinal()) {
                return "PID";
            } else if (controlType == PpmCtrlType.PPM_CTRL_TYPE_PID_NOREV.ordinal()) {
                return "PID n R";
            } else {
                return "Unknown";
            }
        }
    }

    @Override
    String getChuckControlName(int controlType, boolean stringMode) {
        if (stringMode) {
            if (controlType == ChukCtrlType.CHUK_CTRL_TYPE_NONE.ordinal()) {
                return "Disabled";
            } else if (controlType == ChukCtrlType.CHUK_CTRL_TYPE_CURRENT.ordinal()) {
                return "Current with Reverse";
            } else if (controlType == ChukCtrlType.CHUK_CTRL_TYPE_CURRENT_NOREV.ordinal()) {
                return "Current";
            } else {
                return "Unknown";
            }
        } else {
            if (controlType == ChukCtrlType.CHUK_CTRL_TYPE_NONE.ordinal()) {
                return "Disabled";
            } else if (controlType == ChukCtrlType.CHUK_CTRL_TYPE_CURRENT.ordinal()) {
                return "Cur w Rev";
            } else if (controlType == ChukCtrlType.CHUK_CTRL_TYPE_CURRENT_NOREV.ordinal()) {
                return "Cur";
            } else {
                return "Unknown";
            }
        }
    }

    /**
     * Returns null for every mode, in line with the empty list from getAdcModes.
     */
    @Override String getAdcModeName(int appMode, boolean stringMode) { return null; }
}
