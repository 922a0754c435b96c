/*
 * Supplies the protocol-specific operations of VescProtocol. It maps command and mode enums to
 * wire ids through their ordinals, turns ids back into display names and fault texts, decodes
 * incoming byte payloads into VescStatus and VescValues, and encodes one stored speed mode into an
 * outgoing packet. Ids travel both ways through ordinal(), so the declared order of each nested
 * enum is part of the wire format. buildPacket reads per-mode settings from the "VESC_SETTINGS"
 * shared preferences and writes a variable-length packet, while applyExtraStatus reads a
 * fixed-offset reply whose first sixteen bytes follow the same header layout. The two status
 * decoders also update the stored remote type through Utils.setRemoteType, a side effect beyond
 * the status object.
 */
package bratavia.vescmonitor;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;

/**
 * Declares no fields of its own; each method works only on its arguments, the nested enums and
 * stored preferences, so calls need no particular order.
 */
public class VescProtocolV3 extends VescProtocol {

    /**
     * Lists eight of the twelve PPM control types in this array order, leaving out CURRENT_NOREV,
     * DUTY_NOREV, PID_NOREV and CRUISE_CONTROL_SECONDARY_CHANNEL; entries stay enum constants, so
     * a caller gets the wire id through ordinal(), e.g. PPM_CTRL_TYPE_WATT gives 11 even though it
     * is listed first.
     */
    @Override
    Enum[] getPpmControlTypes() {
        return new Enum[]{
                PpmControlType.PPM_CTRL_TYPE_WATT,
                PpmControlType.PPM_CTRL_TYPE_WATT_NOREV_BRAKE,
                PpmControlType.PPM_CTRL_TYPE_CURRENT,
                PpmControlType.PPM_CTRL_TYPE_CURRENT_NOREV_BRAKE,
                PpmControlType.PPM_CTRL_TYPE_DUTY,
                PpmControlType.PPM_CTRL_TYPE_PID,
                PpmControlType.PPM_CTRL_TYPE_PID_NOACCELERATION,
                PpmControlType.PPM_CTRL_TYPE_NONE};
    }

    /**
     * All five nunchuk control types in declaration order, so list position equals wire id, 0 to
     * 4.
     */
    @Override
    Enum[] getChuckControlTypes() {
        return ChuckControlType.values();
    }

    /**
     * No ADC modes exist in this protocol: the array is empty, which pairs with getAdcModeName
     * returning null.
     */
    @Override
    Enum[] getAdcModes() {
        return new Enum[0];
    }

    /**
     * Wire command ids are the ordinals of these constants, so inserting, removing or reordering
     * one shifts every id after it; for example COMM_GET_VALUES is 4, COMM_TERMINAL_CMD 19 and
     * COMM_FORWARD_CAN 33. Adding a command without moving existing ids means appending it after
     * COMM_SET_MOTOR_TYPE.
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

        /**
         * The five constants from here continue the numbering at 36 to 40; buildPacket sends 36
         * and the speed mode, default-configuration and motor type getters below return 38, 39 and
         * 40.
         */
        COMM_SET_SPEED_MODE,
        COMM_CHANGE_SPEED_MODE,
        COMM_GET_SPEED_MODE,
        COMM_SET_CURRENT_CONF_AS_DEFAULT,
        COMM_SET_MOTOR_TYPE
    }


    /**
     * App mode ids are compared with byte 24 of the extra status and byte 13 of the app status;
     * only PPM (1), PPM_UART (4), NUNCHUK (6) and NRF (7) change anything there.
     */
    private enum AppMode {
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
     * Ordinals are the control mode ids written by buildPacket and matched by getPpmControlName:
     * NONE 0, PID 6, PID_NOREV 7, WATT_NOREV_BRAKE 8, WATT 11.
     */
    private enum PpmControlType {
        PPM_CTRL_TYPE_NONE,
        PPM_CTRL_TYPE_CURRENT,
        PPM_CTRL_TYPE_CURRENT_NOREV,
        PPM_CTRL_TYPE_CURRENT_NOREV_BRAKE,
        PPM_CTRL_TYPE_DUTY,
        PPM_CTRL_TYPE_DUTY_NOREV,
        PPM_CTRL_TYPE_PID,
        PPM_CTRL_TYPE_PID_NOREV,
        PPM_CTRL_TYPE_WATT_NOREV_BRAKE,
        PPM_CTRL_TYPE_PID_NOACCELERATION,
        PPM_CTRL_TYPE_CRUISE_CONTROL_SECONDARY_CHANNEL,
        PPM_CTRL_TYPE_WATT
    }

    private enum ChuckControlType {
        CHUK_CTRL_TYPE_NONE,
        CHUK_CTRL_TYPE_CURRENT,
        CHUK_CTRL_TYPE_CURRENT_NOREV,
        CHUK_CTRL_TYPE_WATT,
        CHUK_CTRL_TYPE_WATT_NOREV
    }

    /**
     * Ordinals 0 to 6 are the fault numbers getFaultMessage recognizes; parseValues reads such a
     * number from byte 55.
     */
    private enum FaultCode {
        FAULT_CODE_NONE,
        FAULT_CODE_OVER_VOLTAGE,
        FAULT_CODE_UNDER_VOLTAGE,
        FAULT_CODE_DRV8302,
        FAULT_CODE_ABS_OVER_CURRENT,
        FAULT_CODE_OVER_TEMP_FET,
        FAULT_CODE_OVER_TEMP_MOTOR;
    }

    /**
     * Returns 33; callers that forward over CAN rely on this id staying in step with the enum
     * order.
     */
    @Override
    int getForwardCanCommand(){
        return CommandType.COMM_FORWARD_CAN.ordinal();
    }

    @Override
    int getTerminalCommand(){
        return CommandType.COMM_TERMINAL_CMD.ordinal();
    }

    /**
     * True only for id 20.
     */
    @Override
    boolean isPrintCommand(int commandId){
        return commandId == CommandType.COMM_PRINT.ordinal();
    }

    //internal commandid for motor type
    @Override
    boolean isSetMotorTypeCommand(int commandId){

        // Compares against 40, the id getSetMotorTypeCommand also returns, so the checker and the
        // getter always agree.
        return commandId == CommandType.COMM_SET_MOTOR_TYPE.ordinal();
    }

    @Override
    int getSetMotorTypeCommand(){
        return CommandType.COMM_SET_MOTOR_TYPE.ordinal();
    }

    @Override
    int getSetConfAsDefaultCommand(){
        // COMM_SET_CURRENT_CONF_AS_DEFAULT (39), not the motor type id (40).
        return CommandType.COMM_SET_CURRENT_CONF_AS_DEFAULT.ordinal();
    }

    @Override
    boolean isSpeedModeCommand(int commandId) {
        // Matches COMM_GET_SPEED_MODE (38), the same id returned by getSpeedModeCommand.
        return commandId == CommandType.COMM_GET_SPEED_MODE.ordinal();
    }
    @Override
    int getSpeedModeCommand(){
        return CommandType.COMM_GET_SPEED_MODE.ordinal();
    }

    /**
     * Appconf replies are recognized by the GET id 16, not by COMM_SET_APPCONF (15);
     * getAppConfCommand returns the same 16.
     */
    @Override
    boolean isAppConfCommand(int commandId){

        return commandId == CommandType.COMM_GET_APPCONF.ordinal();
    }
    @Override
    int getAppConfCommand(){
        return CommandType.COMM_GET_APPCONF.ordinal();
    }

    /**
     * True only for id 4.
     */
    @Override
    boolean isGetValuesCommand(int commandId){

        return commandId == CommandType.COMM_GET_VALUES.ordinal();
    }

    /**
     * Uses the GET id 13, matching getMcConfCommand below; the SET (12) and DEFAULT (14) ids do
     * not match.
     */
    @Override
    boolean isMcConfCommand(int commandId){

        return commandId == CommandType.COMM_GET_MCCONF.ordinal();
    }

    @Override
    int getMcConfCommand(){
        return CommandType.COMM_GET_MCCONF.ordinal();
    }



    /**
     * Compares the id against each ordinal in turn, returning long texts when longName is true and
     * short abbreviations otherwise; ids outside 0 to 11, negatives included, fall through to
     * "Unknown". Example: id 8 gives "Watt no Rev. with Break" in long form and "Watt n R w Br" in
     * short form.
     */
    @Override
    String getPpmControlName(int ppmControlType, boolean longName) {

        if(longName){
            if (ppmControlType == PpmControlType.PPM_CTRL_TYPE_NONE.ordinal()) {
                return "Disabled";
            }
            if (ppmControlType == PpmControlType.PPM_CTRL_TYPE_CURRENT.ordinal()) {
                return "Current (with Reverse)";
            }
            if (ppmControlType == PpmControlType.PPM_CTRL_TYPE_CURRENT_NOREV.ordinal()) {
                return "Current no Reverse";
            }
            if (ppmControlType == PpmControlType.PPM_CTRL_TYPE_CURRENT_NOREV_BRAKE.ordinal()) {
                return "Current no Rev. with Break";
            }
            if (ppmControlType == PpmControlType.PPM_CTRL_TYPE_DUTY.ordinal()) {
                return "Duty (with Reverse)";
            }
            if (ppmControlType == PpmControlType.PPM_CTRL_TYPE_DUTY_NOREV.ordinal()) {
                return "Duty no Reverse";
            }
            if (ppmControlType == PpmControlType.PPM_CTRL_TYPE_PID.ordinal()) {
                return "PID (with Reverse)";
            }
            if (ppmControlType == PpmControlType.PPM_CTRL_TYPE_PID_NOREV.ordinal()) {
                return "PID no Reverse";
            }
            if (ppmControlType == PpmControlType.PPM_CTRL_TYPE_WATT_NOREV_BRAKE.ordinal()) {
                return "Watt no Rev. with Break";
            }
            if (ppmControlType == PpmControlType.PPM_CTRL_TYPE_WATT.ordinal()) {
                return "Watt (with Reverse)";
            }
            if (ppmControlType == PpmControlType.PPM_CTRL_TYPE_PID_NOACCELERATION.ordinal()) {
                return "PID no Acceleration";
            }
            if (ppmControlType == PpmControlType.PPM_CTRL_TYPE_CRUISE_CONTROL_SECONDARY_CHANNEL.ordinal()) {
                return "Cruise Cont. Sec Channel";
            }
            return "Unknown";
        }

        // Short labels; each id maps to the same mode as in the long branch above.
        if (ppmControlType == PpmControlType.PPM_CTRL_TYPE_NONE.ordinal()) {
            return "Disabled";
        }
        if (ppmControlType == PpmControlType.PPM_CTRL_TYPE_CURRENT.ordinal()) {
            return "Cur";
        }
        if (ppmControlType == PpmControlType.PPM_CTRL_TYPE_CURRENT_NOREV.ordinal()) {
            return "Cur n R";
        }
        if (ppmControlType == PpmControlType.PPM_CTRL_TYPE_CURRENT_NOREV_BRAKE.ordinal()) {
            return "Cur n R w Br";
        }
        if (ppmControlType == PpmControlType.PPM_CTRL_TYPE_DUTY.ordinal()) {
            return "Duty";
        }
        if (ppmControlType == PpmControlType.PPM_CTRL_TYPE_DUTY_NOREV.ordinal()) {
            return "Duty n R";
        }
        if (ppmControlType == PpmControlType.PPM_CTRL_TYPE_PID.ordinal()) {
            return "PID";
        }
        if (ppmControlType == PpmControlType.PPM_CTRL_TYPE_PID_NOREV.ordinal()) {
            return "PID n R";
        }
        if (ppmControlType == PpmControlType.PPM_CTRL_TYPE_WATT_NOREV_BRAKE.ordinal()) {
            return "Watt n R w Br";
        }
        if (ppmControlType == PpmControlType.PPM_CTRL_TYPE_WATT.ordinal()) {
            return "Watt";
        }
        if (ppmControlType == PpmControlType.PPM_CTRL_TYPE_PID_NOACCELERATION.ordinal()) {
            return "PID n Acc";
        }
        if (ppmControlType == PpmControlType.PPM_CTRL_TYPE_CRUISE_CONTROL_SECONDARY_CHANNEL.ordinal()) {
            return "CC Sec Chan.";
        }
        return "Unknown";

    }

    /**
     * Same pattern for nunchuk types 0 to 4: id 2 (CURRENT_NOREV) gives "Current" or "Cur", id 1
     * "Current with Reverse" or "Cur w Rev", and any other id "Unknown".
     */
    @Override
    String getChuckControlName(int chuckControlType, boolean longName) {

        if(longName){
            if (chuckControlType == ChuckControlType.CHUK_CTRL_TYPE_NONE.ordinal()) {
                return "Disabled";
            }
            if (chuckControlType == ChuckControlType.CHUK_CTRL_TYPE_CURRENT.ordinal()) {
                return "Current with Reverse";
            }
            if (chuckControlType == ChuckControlType.CHUK_CTRL_TYPE_CURRENT_NOREV.ordinal()) {
                return "Current";
            }
            if (chuckControlType == ChuckControlType.CHUK_CTRL_TYPE_WATT.ordinal()) {
                return "Watt with Reverse";
            }
            if (chuckControlType == ChuckControlType.CHUK_CTRL_TYPE_WATT_NOREV.ordinal()) {
                return "Watt";
            }

            return "Unknown";
        }

        if (chuckControlType == ChuckControlType.CHUK_CTRL_TYPE_NONE.ordinal()) {
            return "Disabled";
        }
        if (chuckControlType == ChuckControlType.CHUK_CTRL_TYPE_CURRENT.ordinal()) {
            return "Cur w Rev";
        }
        if (chuckControlType == ChuckControlType.CHUK_CTRL_TYPE_CURRENT_NOREV.ordinal()) {
            return "Cur";
        }
        if (chuckControlType == ChuckControlType.CHUK_CTRL_TYPE_WATT.ordinal()) {
            return "Watt w Rev";
        }
        if (chuckControlType == ChuckControlType.CHUK_CTRL_TYPE_WATT_NOREV.ordinal()) {
            return "Watt";
        }

        return "Unknown";
    }

    /**
     * Decodes a fixed-offset reply, skipping byte 0; message must hold at least 68 bytes since
     * index 67 is read directly. Bytes 1 to 15 mirror buildPacket's header: mode id, control mode,
     * max-watt flag and six 16-bit values. Single bytes pass through Utils.toUnsigned and flags
     * are true only for exactly 1. Max ERPM is truncated to int before the multiply by ten, so a
     * raw 4567 reads back as 45670.
     */
    @Override
    void applyExtraStatus(VescStatus status,Context context, byte[] message) {
        status.speedMode = Utils.toUnsigned(message[1]);
        status.controlType = Utils.toUnsigned(message[2]);
        status.useMaxWatt = Utils.toUnsigned(message[3]) == 1;
        status.maxWatt = (int)Utils.bufferGetFloat16(message, 1.0f, 4);
        status.maxMotorCurrent = Utils.bufferGetFloat16(message, 10.0f, 6);
        status.maxBatteryCurrent = Utils.bufferGetFloat16(message, 10.0f, 8);
        status.minMotorCurrent = Utils.bufferGetFloat16(message, 10.0f, 10);
        status.minBatteryCurrent = Utils.bufferGetFloat16(message, 10.0f, 12);
        // max ERPM is transferred in tens
        status.maxErpm = (int)Utils.bufferGetFloat16(message, 1.0f, 14)*10;

        // From offset 16 on the layout no longer follows buildPacket: two battery cutoff values
        // and two FET temperature values, each 16-bit with scale 100.
        status.batteryCutStart = Utils.bufferGetFloat16(message, 100.0f, 16);
        status.batteryCutEnd = Utils.bufferGetFloat16(message, 100.0f, 18);
        status.fetTempStart = Utils.bufferGetFloat16(message, 100.0f, 20);
        status.fetTempEnd = Utils.bufferGetFloat16(message, 100.0f, 22);

        // App mode byte 24 updates the stored remote type: NUNCHUK (6) and NRF (7) pass true, PPM
        // (1) and PPM_UART (4) pass false, and any other mode leaves the stored type as it was.
        int vescAppMode = Utils.toUnsigned(message[24]);

        if (vescAppMode == AppMode.APP_NUNCHUK.ordinal() || vescAppMode == AppMode.APP_NRF.ordinal()) {
            Utils.setRemoteType(true, false, context);
        }
        else if (vescAppMode == AppMode.APP_PPM.ordinal()|| vescAppMode == AppMode.APP_PPM_UART.ordinal()) {
            Utils.setRemoteType(false, false, context);

        }

        // Curve points follow at offsets 26 to 39 for the positive side and 40 to 53 for the
        // negative side, each 16-bit; points use scale 1000 and the Bezier factor scale 100, the
        // factors buildPacket multiplies by, so 250 reads back as 0.25. They are read whether or
        // not the flag is set, because the offsets are fixed.
        status.useThrottleCurve = Utils.toUnsigned(message[25]) == 1;

        //positive
        status.tcY1 = Utils.bufferGetFloat16(message, 1000.0f, 26);
        status.tcY2 = Utils.bufferGetFloat16(message, 1000.0f, 28);
        status.tcY3 = Utils.bufferGetFloat16(message, 1000.0f, 30);
        status.tcX1 = Utils.bufferGetFloat16(message, 1000.0f, 32);
        status.tcX2 = Utils.bufferGetFloat16(message, 1000.0f, 34);
        status.tcX3 = Utils.bufferGetFloat16(message, 1000.0f, 36);
        status.tcBezierPos = Utils.bufferGetFloat16(message, 100.0f, 38);

        //negative
        status.tcNY1 = Utils.bufferGetFloat16(message, 1000.0f, 40);
        status.tcNY2 = Utils.bufferGetFloat16(message, 1000.0f, 42);
        status.tcNY3 = Utils.bufferGetFloat16(message, 1000.0f, 44);
        status.tcNX1 = Utils.bufferGetFloat16(message, 1000.0f, 46);
        status.tcNX2 = Utils.bufferGetFloat16(message, 1000.0f, 48);
        status.tcNX3 = Utils.bufferGetFloat16(message, 1000.0f, 50);
        status.tcBezierNeg = Utils.bufferGetFloat16(message, 100.0f, 52);

        // Cruise control gains are 32-bit values at offsets 55, 59 and 63 with scale 1000000,
        // matching buildPacket's multiply, so 2000 reads back as 0.002; byte 67 closes the
        // payload.
        status.useCruiseControlPid = (Utils.toUnsigned(message[54]) == 1);
        status.cruiseControlKp = Utils.bufferGetFloat32(message, 1000000.0f, 55);
        status.cruiseControlKi = Utils.bufferGetFloat32(message, 1000000.0f, 59);
        status.cruiseControlKd = Utils.bufferGetFloat32(message, 1000000.0f, 63);

        status.speedModeOption = Utils.toUnsigned(message[67]);

    }

    /**
     * Maps 0 to 6 to a fixed text; code 0 (FAULT_CODE_NONE) also gets the "Error : " prefix, and
     * any other number, negatives included, gives "Error : Unknown fault".
     */
    @Override
    String getFaultMessage(int faultCodeNumber) {
        if (faultCodeNumber == FaultCode.FAULT_CODE_NONE.ordinal()) {
            return "Error : FAULT_CODE_NONE";
        }
        if (faultCodeNumber == FaultCode.FAULT_CODE_OVER_VOLTAGE.ordinal()) {
            return "Error : FAULT_CODE_OVER_VOLTAGE";
        }
        if (faultCodeNumber == FaultCode.FAULT_CODE_UNDER_VOLTAGE.ordinal()) {
            return "Error : FAULT_CODE_UNDER_VOLTAGE";
        }
        if (faultCodeNumber == FaultCode.FAULT_CODE_DRV8302.ordinal()) {
            return "Error : FAULT_CODE_DRV8302";
        }
        if (faultCodeNumber == FaultCode.FAULT_CODE_ABS_OVER_CURRENT.ordinal()) {
            return "Error : FAULT_CODE_ABS_OVER_CURRENT";
        }
        if (faultCodeNumber == FaultCode.FAULT_CODE_OVER_TEMP_FET.ordinal()) {
            return "Error : FAULT_CODE_OVER_TEMP_FET";
        }
        if (faultCodeNumber == FaultCode.FAULT_CODE_OVER_TEMP_MOTOR.ordinal()) {
            return "Error : FAULT_CODE_OVER_TEMP_MOTOR";
        } else {
            return "Error : Unknown fault";
        }
    }


    /**
     * Reads a configuration reply at offsets 1, 13, 14 and 85, so message needs at least 86 bytes.
     * Raw signed bytes are used without toUnsigned, so a byte of 128 to 255 arrives negative; the
     * mode comparisons still work for ids 0 to 8. Control type comes from byte 85 in nunchuk or
     * NRF mode and byte 14 in PPM modes; for other modes neither controlType nor the remote type
     * changes.
     */
    @Override
    void applyAppStatus(VescStatus status,Context context, byte[] message) {
        status.controllerId =message[1];


        byte vescAppMode = message[13];

        byte vescControlMode = message[14];
        byte nunchuk_controlMode_id = message[85];

        if (vescAppMode == AppMode.APP_NUNCHUK.ordinal() || vescAppMode == AppMode.APP_NRF.ordinal()) {
            Utils.setRemoteType(true, false, context);
            status.controlType = nunchuk_controlMode_id;
        }
        else if (vescAppMode == AppMode.APP_PPM.ordinal()|| vescAppMode == AppMode.APP_PPM_UART.ordinal()) {

            Utils.setRemoteType(false, false, context);

            status.controlType = vescControlMode;
        }
    }

    /**
     * Returns null for every input, matching the empty getAdcModes list, so callers must expect
     * null here.
     */
    @Override
    String getAdcModeName(int vescAppMode, boolean longName) {
        return null;
    }

    /**
     * Decodes a values payload at fixed offsets 13 to 55, so data needs at least 56 bytes and the
     * bytes before 13 are skipped. Scales are 10 for PCB temperature and duty, 100 for both
     * currents and input voltage, and 10000 for the four energy counters; rpm and both tachometers
     * are raw 32-bit integers and the fault code an unsigned byte.
     */
    @Override
    VescValues parseValues(byte[] data) {
        VescValues values = new VescValues();
        values.tempPcb = Utils.bufferGetFloat16(data, 10.0f, 13);
        values.currentMotor = Utils.bufferGetFloat32(data, 100.0f, 15);
        values.currentIn = Utils.bufferGetFloat32(data, 100.0f, 19);
        values.dutyCycle = Utils.bufferGetFloat16(data, 10.0f, 23);
        values.rpm = Utils.bufferGetInt32(data, 25);
        values.voltageIn = Utils.bufferGetFloat16(data, 100.0f, 29);
        values.ampHours = Utils.bufferGetFloat32(data, 10000.0f, 31);
        values.ampHoursCharged = Utils.bufferGetFloat32(data, 10000.0f, 35);
        values.wattHours = Utils.bufferGetFloat32(data, 10000.0f, 39);
        values.wattHoursCharged = Utils.bufferGetFloat32(data, 10000.0f, 43);
        values.tachometer = Utils.bufferGetInt32(data, 47);
        values.tachometerAbs = Utils.bufferGetInt32(data, 51);
        values.faultCode = Utils.toUnsigned(data[55]);
        return values;
    }

    /**
     * Pulls limits from a configuration payload: each is a 32-bit value with scale 1000 at offsets
     * 5 to 71, the bytes between them skipped, and max watt is a raw 16-bit integer at offset 284,
     * so data must reach past that offset. maxErpm is truncated to int; status fields not named
     * here are left untouched.
     */
    @Override
    void parseStatusFields(VescStatus status, byte[] data){

        status.maxMotorCurrent = Utils.bufferGetFloat32(data, 1000.0f, 5);
        status.minMotorCurrent = Utils.bufferGetFloat32(data, 1000.0f, 9);
        status.maxBatteryCurrent = Utils.bufferGetFloat32(data, 1000.0f, 13);
        status.minBatteryCurrent = Utils.bufferGetFloat32(data, 1000.0f, 17);
        status.maxErpm = (int)Utils.bufferGetFloat32(data, 1000.0f, 29);
        status.batteryCutStart = Utils.bufferGetFloat32(data, 1000.0f, 49);
        status.batteryCutEnd = Utils.bufferGetFloat32(data, 1000.0f, 53);
        status.fetTempStart = Utils.bufferGetFloat32(data, 1000.0f, 59);
        status.fetTempEnd = Utils.bufferGetFloat32(data, 1000.0f, 63);
        status.motorTempStart = Utils.bufferGetFloat32(data, 1000.0f, 67);
        status.motorTempEnd = Utils.bufferGetFloat32(data, 1000.0f, 71);



        status.maxWatt = Utils.bufferGetInt16(data,284);

    }

    /**
     * Encodes one speed mode's stored settings as a COMM_SET_SPEED_MODE packet. With 16-bit and
     * 32-bit appends the longest layout fills exactly the 73-byte buffer. Optional blocks appear
     * only after a flag byte of 1, in the fixed order throttle curve, brake PID, cruise control
     * PID, front controllers, so a reader must walk the flags in that order. With speedModeId 0 or
     * below nothing is read and the defaults give 21 bytes: the 16-byte header, three zero flags,
     * then 9 and 9.
     */
    @Override
    byte[] buildPacket(Context context, int speedModeId){
        byte[] packet = new byte[73];
        int i = 0;

        SharedPreferences preferences;

        // These defaults are sent when speedModeId is not positive; the preference getters below
        // repeat them for missing keys.
        int controlMode=PpmControlType.PPM_CTRL_TYPE_NONE.ordinal();

        boolean useMaxPower=false;
        int maxWatt=0;
        int maxMotor=0;
        int maxBattery=0;


        int minMaxMotor=0;
        int minMaxBattery=0;

        int topSpeed = 0;

        boolean useSpecialThrottleCurve=false;

        boolean useSpeedMaximizedCruiseControlPid=false;
        float speedMaximizedCruiseControlPidKp=0.002f;
        float speedMaximizedCruiseControlPidKi=0.002f;
        float speedMaximizedCruiseControlPidKd=0.0f;

        boolean useSpeedMaximizedBrakePid=false;
        boolean brkAt=false;


        boolean use_other_settings_for_front=false;

        // 9 is the id treated as unset: front limits are written only when at least one front id
        // differs from 9.
        int canControllerIdFront1=9;
        int canControllerIdFront2=9;

        boolean front_useMaxPower=false;
        int front_maxWatt=0;
        int front_maxMotor=0;
        int front_maxBattery=0;

        int front_minMaxMotor=0;
        int front_minMaxBattery=0;

        // Curve defaults put each point at x equal to y, at 0.25, 0.50 and 0.75, with Bezier
        // factor 1.0, on both the positive and negative side.
        float temp_t_y1=0.25f;
        float temp_t_y2=0.50f;
        float temp_t_y3=0.75f;

        float temp_t_x1=0.25f;
        float temp_t_x2=0.50f;
        float temp_t_x3=0.75f;

        float t_bezier_p=1.0f;


        float temp_n_y1=0.25f;
        float temp_n_y2=0.50f;
        float temp_n_y3=0.75f;

        float temp_n_x1=0.25f;
        float temp_n_x2=0.50f;
        float temp_n_x3=0.75f;

        float t_bezier_neg=1.0f;


        // Stored settings are read only for positive ids. speedModeId selects the per-mode storage keys.
        if (speedModeId > 0) {

            preferences = context.getSharedPreferences("VESC_SETTINGS", Context.MODE_PRIVATE);


            controlMode = preferences.getInt(Utils.getModeKey(speedModeId,"PPM_MODE"), PpmControlType.PPM_CTRL_TYPE_NONE.ordinal());

            useMaxPower= preferences.getBoolean(Utils.getModeKey(speedModeId,"USE_MAX_WATT"), false);
            maxWatt= preferences.getInt(Utils.getModeKey(speedModeId,"MAX_WATT"), 0);
            maxMotor = preferences.getInt(Utils.getModeKey(speedModeId,"MAX_MOTOR_C"), 0);
            maxBattery = preferences.getInt(Utils.getModeKey(speedModeId,"MAX_BATTERY_C"), 0);

            minMaxMotor= preferences.getInt(Utils.getModeKey(speedModeId,"MIN_MOTOR_C"), 0);
            minMaxBattery= preferences.getInt(Utils.getModeKey(speedModeId,"MIN_BATTERY_C"), 0);
            // The distance unit is a shared setting read through getSettingKey, while the other
            // keys here are per mode through getModeKey.
            int distanceUnitId = preferences.getInt(Utils.getSettingKey("DISTANCE_UNIT"), 0);
            // distance unit 1 means the max speed is stored in mph
            topSpeed = (int)(preferences.getFloat(Utils.getModeKey(speedModeId,"MAX_SPEED"), 0.0f)/ (distanceUnitId == 1 ? 1.60934f: 1.0f) *Utils.getErpmPerSpeedUnit());
            // Trace: MAX_SPEED 40 with unit 1 becomes 40 / 1.60934, about 24.86, before the
            // multiply by getErpmPerSpeedUnit and truncation to int; a result of 0, including an
            // unset MAX_SPEED, falls back to the stored MAX_ERPM integer.
            if (topSpeed == 0) {
                topSpeed = preferences.getInt(Utils.getModeKey(speedModeId,"MAX_ERPM"), 0);
            }

            // Front settings are loaded here but written only under the conditions checked near
            // the end of the packet.
            use_other_settings_for_front=preferences.getBoolean(Utils.getModeKey(speedModeId,"KEY_USE_OTHER_SETTINGS_FOR_FRONT"), false);

            canControllerIdFront1=preferences.getInt(Utils.getModeKey(speedModeId,"KEY_FRONT_CAN_CONTROLLERID_FIRST"), 9);
            canControllerIdFront2=preferences.getInt(Utils.getModeKey(speedModeId,"KEY_FRONT_CAN_CONTROLLERID_SECOND"), 9);

            front_useMaxPower=preferences.getBoolean(Utils.getModeKey(speedModeId,"FRONT_USE_MAX_WATT"), false);
            front_maxWatt=preferences.getInt(Utils.getModeKey(speedModeId,"FRONT_MAX_WATT"), 0);
            front_maxMotor=preferences.getInt(Utils.getModeKey(speedModeId,"FRONT_MAX_MOTOR_C"), 0);
            front_maxBattery=preferences.getInt(Utils.getModeKey(speedModeId,"FRONT_MAX_BATTERY_C"), 0);

            front_minMaxMotor=preferences.getInt(Utils.getModeKey(speedModeId,"FRONT_MIN_MOTOR_C"), 0);
            front_minMaxBattery=preferences.getInt(Utils.getModeKey(speedModeId,"FRONT_MIN_BATTERY_C"), 0);

            // Curve points are loaded only with the curve enabled; otherwise the defaults remain
            // but are never sent, because the packet omits the curve block.
            useSpecialThrottleCurve=preferences.getBoolean(Utils.getModeKey(speedModeId,"USE_SPECIAL_THROOTLE_CURVE"), false);
            if(useSpecialThrottleCurve){
                //positive
                temp_t_y1=preferences.getFloat(Utils.getModeKey(speedModeId,"TC_Y1"), 0.25f);
                temp_t_y2=preferences.getFloat(Utils.getModeKey(speedModeId,"TC_Y2"), 0.50f);
                temp_t_y3=preferences.getFloat(Utils.getModeKey(speedModeId,"TC_Y3"), 0.75f);

                temp_t_x1=preferences.getFloat(Utils.getModeKey(speedModeId,"TC_X1"), 0.25f);
                temp_t_x2=preferences.getFloat(Utils.getModeKey(speedModeId,"TC_X2"), 0.50f);
                temp_t_x3=preferences.getFloat(Utils.getModeKey(speedModeId,"TC_X3"), 0.75f);

                t_bezier_p=preferences.getFloat(Utils.getModeKey(speedModeId,"TC_BEZIER_POS"), 1.0f);

                //negative
                temp_n_y1=preferences.getFloat(Utils.getModeKey(speedModeId,"TC_NY1"), 0.25f);
                temp_n_y2=preferences.getFloat(Utils.getModeKey(speedModeId,"TC_NY2"), 0.50f);
                temp_n_y3=preferences.getFloat(Utils.getModeKey(speedModeId,"TC_NY3"), 0.75f);

                temp_n_x1=preferences.getFloat(Utils.getModeKey(speedModeId,"TC_NX1"), 0.25f);
                temp_n_x2=preferences.getFloat(Utils.getModeKey(speedModeId,"TC_NX2"), 0.50f);
                temp_n_x3=preferences.getFloat(Utils.getModeKey(speedModeId,"TC_NX3"), 0.75f);

                t_bezier_neg=preferences.getFloat(Utils.getModeKey(speedModeId,"TC_BEZIER_NEG"), 1.0f);
            }

            // brkAt is read only with brake PID on and forced false otherwise, since the packet
            // carries the brkAt byte only after a set brake flag.
            useSpeedMaximizedBrakePid =preferences.getBoolean(Utils.getModeKey(speedModeId,"KEY_USE_SPECIAL_BRAKING_PID"), false);
            if(useSpeedMaximizedBrakePid){
                brkAt  =preferences.getBoolean(Utils.getModeKey(speedModeId,"KEY_PID_BRAKING_AT_ENABLED"), false);
            }else{
                brkAt=false;
            }
            // Outside nunchuk mode a PID or PID_NOREV control mode (6 or 7) forces the brake PID
            // and brkAt on, overriding both stored choices.
            if(!preferences.getBoolean(Utils.getSettingKey("IS_NUNCHUK"), false)){
                if(controlMode== PpmControlType.PPM_CTRL_TYPE_PID.ordinal() || controlMode== PpmControlType.PPM_CTRL_TYPE_PID_NOREV.ordinal()){
                    useSpeedMaximizedBrakePid =true;
                    brkAt=true;
                }
            }

            // Gains load only when the cruise PID is enabled; otherwise Kp and Ki stay 0.002 and
            // Kd 0.0, and none of them is sent.
            useSpeedMaximizedCruiseControlPid =preferences.getBoolean(Utils.getModeKey(speedModeId,"KEY_USE_SPECIAL_CRUISE_CONTROL_PID"), false);
            if(useSpeedMaximizedCruiseControlPid){

                speedMaximizedCruiseControlPidKp=preferences.getFloat(Utils.getModeKey(speedModeId,"KEY_CRUISE_CONTROL_PID_KP"), 0.002f);
                speedMaximizedCruiseControlPidKi=preferences.getFloat(Utils.getModeKey(speedModeId,"KEY_CRUISE_CONTROL_PID_KI"), 0.002f);
                speedMaximizedCruiseControlPidKd=preferences.getFloat(Utils.getModeKey(speedModeId,"KEY_CRUISE_CONTROL_PID_KD"), 0.0f);
            }

        }



        // Byte layout: command, speedModeId, control_mode, use max watt, then six 16-bit values: max
        // watt, max motor, max battery, min motor, min battery and ERPM/10.
        packet[i++] = (byte) CommandType.COMM_SET_SPEED_MODE.ordinal();// VESC_CMD
        // Only the low 8 bits of speedModeId and controlMode survive the cast.
        packet[i++] = (byte) speedModeId;//keyid
        packet[i++] = (byte) controlMode;// control_mode

        packet[i++] = (byte) (useMaxPower ? 1 : 0);

        // Each append returns the advanced write index, which must be stored back into i so the
        // next field lands after it; after the six values i is 16.
        i = Utils.bufferAppendInt16(packet, maxWatt, i);

        i = Utils.bufferAppendInt16(packet, maxMotor, i);
        i = Utils.bufferAppendInt16(packet, maxBattery, i);
        i = Utils.bufferAppendInt16(packet, minMaxMotor, i);
        i = Utils.bufferAppendInt16(packet, minMaxBattery, i);

        // max ERPM is transferred in tens
        i = Utils.bufferAppendInt16(packet, (int)(topSpeed / 10.0), i);


        // When present the curve adds 28 bytes: points times 1000 and Bezier factors times 100,
        // truncated, so 0.25 becomes 250 and 1.0 becomes 100.
        packet[i++] = (byte) (useSpecialThrottleCurve ? 1 : 0);//use_special_throttle_curve
        if(useSpecialThrottleCurve){
            //positive
            i = Utils.bufferAppendInt16(packet, (int)(temp_t_y1*1000), i);
            i = Utils.bufferAppendInt16(packet, (int)(temp_t_y2*1000), i);
            i = Utils.bufferAppendInt16(packet, (int)(temp_t_y3*1000), i);
            i = Utils.bufferAppendInt16(packet, (int)(temp_t_x1*1000), i);
            i = Utils.bufferAppendInt16(packet, (int)(temp_t_x2*1000), i);
            i = Utils.bufferAppendInt16(packet, (int)(temp_t_x3*1000), i);
            i = Utils.bufferAppendInt16(packet, (int)(t_bezier_p*100), i);

            //negative
            i = Utils.bufferAppendInt16(packet, (int)(temp_n_y1*1000), i);
            i = Utils.bufferAppendInt16(packet, (int)(temp_n_y2*1000), i);
            i = Utils.bufferAppendInt16(packet, (int)(temp_n_y3*1000), i);
            i = Utils.bufferAppendInt16(packet, (int)(temp_n_x1*1000), i);
            i = Utils.bufferAppendInt16(packet, (int)(temp_n_x2*1000), i);
            i = Utils.bufferAppendInt16(packet, (int)(temp_n_x3*1000), i);
            i = Utils.bufferAppendInt16(packet, (int)(t_bezier_neg*100), i);
        }


        // The brkAt byte follows only after a set brake flag, so packet length differs by one
        // between the two cases.
        packet[i++] = (byte) (useSpeedMaximizedBrakePid  ? 1 : 0);//s_use_brake_speed_pid

        if(useSpeedMaximizedBrakePid){
            packet[i++] = (byte) (brkAt ? 1 : 0);//s_brkAt
        }

        // When enabled, the gains add 12 bytes, each times 1000000 and truncated, so 0.002 becomes
        // 2000 and 0.0 becomes 0.
        packet[i++] = (byte) (useSpeedMaximizedCruiseControlPid ? 1 : 0);//s_use_cc_speed_pid

        if(useSpeedMaximizedCruiseControlPid){

            i = Utils.bufferAppendInt32(packet, (int)(speedMaximizedCruiseControlPidKp*1000000), i);//s_clkp
            i = Utils.bufferAppendInt32(packet, (int)(speedMaximizedCruiseControlPidKi*1000000), i);//s_clki
            i = Utils.bufferAppendInt32(packet, (int)(speedMaximizedCruiseControlPidKd*1000000), i);//s_clkd

        }


        //check if other settings for front are used
        if(use_other_settings_for_front){

            // Both ids are written whenever separate front settings are on, even when both are 9;
            // the casts keep the low 8 bits.
            packet[i++] = (byte) canControllerIdFront1;//f1
            packet[i++] = (byte) canControllerIdFront2;//f2

            // Front limits follow only when at least one id differs from 9, so with both ids 9 the
            // packet ends after the two id bytes.
            if(canControllerIdFront1!=9||canControllerIdFront2!=9) {

                packet[i++] = (byte) (front_useMaxPower ? 1 : 0);

                i = Utils.bufferAppendInt16(packet, front_maxWatt, i);
                i = Utils.bufferAppendInt16(packet, front_maxMotor, i);
                i = Utils.bufferAppendInt16(packet, front_maxBattery, i);
                i = Utils.bufferAppendInt16(packet, front_minMaxMotor, i);
                i = Utils.bufferAppendInt16(packet, front_minMaxBattery, i);
            }

        }else{

            // Without separate front settings the ids are the 9, 9 pair, never followed by front
            // limits.
            packet[i++] = 9;//f1
            packet[i++] = 9;//f2

        }





        // Trims to the i bytes written, so the returned length ranges from 21 to 73 depending on
        // which optional blocks were included.
        return Arrays.copyOf(packet, i);
    }

}
