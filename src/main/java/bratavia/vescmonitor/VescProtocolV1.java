/*
 * Encodes and decodes one version of a motor-controller packet protocol: command ids, a speed-mode
 * settings packet, and telemetry and status replies. Command ids are enum ordinals, so the get and
 * is methods agree only while the enums keep their order. buildPacket reads per-mode values from
 * the VESC_SETTINGS SharedPreferences and writes a variable-length packet whose optional blocks
 * each follow a flag byte. The parse and apply methods read reply arrays at fixed offsets into
 * VescValues or VescStatus, so each must get a reply of the matching command that is long enough
 * for its highest offset. The name methods turn numeric ids into display labels.
 */
package bratavia.vescmonitor;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;

public class VescProtocolV1 extends VescProtocol {

    /**
     * Each constant's ordinal is its command byte, as the trailing numbers show, so order matters:
     * SPACER0 to SPACER4 fill ids 38 to 42 so that COMM_SET_SPEED_MODE lands on 43, and inserting,
     * removing or reordering any constant shifts every later id.
     */
    private enum CommandType {
        COMM_FW_VERSION,  //0
        COMM_JUMP_TO_BOOTLOADER,  //1
        COMM_ERASE_NEW_APP,  //2
        COMM_WRITE_NEW_APP_DATA,  //3
        COMM_GET_VALUES,  //4
        COMM_SET_DUTY,  //5
        COMM_SET_CURRENT,  //6
        COMM_SET_CURRENT_BRAKE,  //7
        COMM_SET_RPM,  //8
        COMM_SET_POS,  //9
        COMM_SET_HANDBRAKE,  //10
        COMM_SET_DETECT,  //11
        COMM_SET_SERVO_POS,  //12
        COMM_SET_MCCONF,  //13
        COMM_GET_MCCONF,  //14
        COMM_GET_MCCONF_DEFAULT,  //15
        COMM_SET_APPCONF,  //16
        COMM_GET_APPCONF,  //17
        COMM_GET_APPCONF_DEFAULT,  //18
        COMM_SAMPLE_PRINT,  //19
        COMM_TERMINAL_CMD,  //20
        COMM_PRINT,  //21
        COMM_ROTOR_POSITION,  //22
        COMM_EXPERIMENT_SAMPLE,  //23
        COMM_DETECT_MOTOR_PARAM,  //24
        COMM_DETECT_MOTOR_R_L,  //25
        COMM_DETECT_MOTOR_FLUX_LINKAGE,  //26
        COMM_DETECT_ENCODER,  //27
        COMM_DETECT_HALL_FOC,  //28
        COMM_REBOOT,  //29
        COMM_ALIVE,  //30
        COMM_GET_DECODED_PPM,  //31
        COMM_GET_DECODED_ADC,  //32
        COMM_GET_DECODED_CHUK,  //33
        COMM_FORWARD_CAN,  //34
        COMM_SET_CHUCK_DATA,  //35
        COMM_CUSTOM_APP_DATA,  //36
        COMM_NRF_START_PAIRING,  //37
        SPACER0,  //38
        SPACER1,  //39
        SPACER2,  //40
        SPACER3,  //41
        SPACER4,  //42
        COMM_SET_SPEED_MODE,  //43
        COMM_GET_SPEED_MODE,  //44
        COMM_SET_CURRENT_CONF_AS_DEFAULT,  //45
        COMM_SET_MOTOR_TYPE,  //46
    }

    /**
     * Ordinals are the PPM control-type ids. buildPacket sends one read from the PPM_MODE
     * preference, and getPpmControlName indexes values() by it, so the order must not change.
     */
    private enum PpmCtrlType {
        PPM_CTRL_TYPE_NONE,  //0
        PPM_CTRL_TYPE_CURRENT,  //1
        PPM_CTRL_TYPE_CURRENT_NOREV,  //2
        PPM_CTRL_TYPE_CURRENT_NOREV_BRAKE,  //3
        PPM_CTRL_TYPE_DUTY,  //4
        PPM_CTRL_TYPE_DUTY_NOREV,  //5
        PPM_CTRL_TYPE_PID,  //6
        PPM_CTRL_TYPE_PID_NOREV,  //7
        PPM_CTRL_TYPE_PID_NOACCELERATION,  //8
        PPM_CTRL_TYPE_CRUISE_CONTROL_SECONDARY_CHANNEL  //9
    }

    /**
     * Ordinals are the nunchuk control-type ids that getChuckControlName maps and
     * getChuckControlTypes returns.
     */
    private enum ChuckCtrlType {
        CHUK_CTRL_TYPE_NONE,  //0
        CHUK_CTRL_TYPE_CURRENT,  //1
        CHUK_CTRL_TYPE_CURRENT_NOREV  //2
    }

    /**
     * Ordinals are compared with the app-mode byte of replies, at offset 13 in applyAppStatus and
     * offset 27 in applyExtraStatus. Only NUNCHUK, NRF, PPM and PPM_UART cause any change there.
     */
    private enum AppMode {
        APP_NONE,  //0
        APP_PPM,  //1
        APP_ADC,  //2
        APP_UART,  //3
        APP_PPM_UART,  //4
        APP_ADC_UART,  //5
        APP_NUNCHUK,  //6
        APP_NRF,  //7
        APP_CUSTOM,  //8
    }

    /**
     * Ordinals 0 to 6 are the fault ids that getFaultMessage names; any other id falls through to
     * its unknown message.
     */
    private enum FaultCode {
        FAULT_CODE_NONE,  //0
        FAULT_CODE_OVER_VOLTAGE,  //1
        FAULT_CODE_UNDER_VOLTAGE,  //2
        FAULT_CODE_DRV,  //3
        FAULT_CODE_ABS_OVER_CURRENT,  //4
        FAULT_CODE_OVER_TEMP_FET,  //5
        FAULT_CODE_OVER_TEMP_MOTOR  //6
    }

    @Override
    int getSpeedModeCommand() {
        // Same command that isSpeedModeCommand matches; keep the two in step.
        return CommandType.COMM_GET_SPEED_MODE.ordinal();
    }

    @Override
    int getSetMotorTypeCommand() {
        // Same command that isSetMotorTypeCommand matches; keep the two in step.
        return CommandType.COMM_SET_MOTOR_TYPE.ordinal();
    }

    /**
     * Like the getters above, each command getter and matcher uses the CommandType ordinal as the
     * id; for example COMM_FORWARD_CAN yields 34 and COMM_SET_CURRENT_CONF_AS_DEFAULT yields 45.
     */
    @Override
    int getForwardCanCommand() {
        return CommandType.COMM_FORWARD_CAN.ordinal();
    }

    @Override
    int getSetConfAsDefaultCommand() {
        return CommandType.COMM_SET_CURRENT_CONF_AS_DEFAULT.ordinal();
    }

    @Override
    int getTerminalCommand() {
        return CommandType.COMM_TERMINAL_CMD.ordinal();
    }

    @Override
    int getMcConfCommand() {
        return CommandType.COMM_GET_MCCONF.ordinal();
    }

    @Override
    int getAppConfCommand() {
        return CommandType.COMM_GET_APPCONF.ordinal();
    }

    /**
     * isAppConfCommand and getAppConfCommand both use COMM_GET_APPCONF (17), so a request built
     * from one is recognised by the other; the same pairing holds for MCCONF at 14.
     */
    @Override
    boolean isAppConfCommand(int cmd) {
        return cmd == CommandType.COMM_GET_APPCONF.ordinal();
    }

    @Override
    boolean isMcConfCommand(int cmd) {
        return cmd == CommandType.COMM_GET_MCCONF.ordinal();
    }

    /**
     * This class has no getter for COMM_PRINT (21); only this matcher uses that id.
     */
    @Override
    boolean isPrintCommand(int cmd) {
        return cmd == CommandType.COMM_PRINT.ordinal();
    }

    @Override
    boolean isSetMotorTypeCommand(int cmd) {
        return cmd == CommandType.COMM_SET_MOTOR_TYPE.ordinal();
    }

    @Override
    boolean isSpeedModeCommand(int cmd) {
        return cmd == CommandType.COMM_GET_SPEED_MODE.ordinal();
    }

    @Override
    boolean isGetValuesCommand(int cmd) {
        return cmd == CommandType.COMM_GET_VALUES.ordinal();
    }

    /**
     * Builds a COMM_SET_SPEED_MODE packet for speedModeId. It writes fixed limit fields, then
     * three flag-led optional blocks, then the front controller block, and returns only the bytes
     * it wrote.
     */
    @Override
    byte[] buildPacket(Context context, int speedModeId) {
        // These defaults are sent unchanged when speedModeId is 0 or negative, because preferences
        // are then not read.
        int ppmType = VescProtocolV1.PpmCtrlType.PPM_CTRL_TYPE_NONE.ordinal();
        int minBatteryC = 0;
        int maxBatteryC = 0;
        int minMotorC = 0;
        int maxMotorC = 0;
        int maxERPM = 0;
        int maxWatt = 15000;
        boolean useMaxWatt = false;
        boolean useFrontSettings = false;
        // 9 is the value tested when the front block is written: if both ids are 9, the front
        // limits are left out.
        int canIdFirst = 9;
        int canIdSecond = 9;
        int frontMaxWatt = 0;
        boolean frontUseMaxWatt = false;
        int frontMaxMotorC = 0;
        int frontMaxBatteryC = 0;
        int frontMinMotorC = 0;
        int frontMinBatteryC = 0;
        float throttle_exp = 0;
        float throttle_exp_brake = 0;
        int throttle_exp_mode = 0;
        boolean useThrottleCurve = false;
        boolean use_pid_yuneec = false;
        boolean use_pid_yuneec_at = false;
        boolean use_crs_ctr_pid = false;
        // The cruise-control gains default to 0.002, which becomes 2000 after the 1000000 scaling
        // applied when they are written.
        float crs_ctr_pid_kp = 0.002f;
        float crs_ctr_pid_ki = 0.002f;
        float crs_ctr_pid_kd = 0;

        if (speedModeId > 0) {
            // Per-mode keys come from Utils.getModeKey(speedModeId, name), so each speed mode
            // keeps its own values. DISTANCE_UNIT and IS_NUNCHUK are read through
            // Utils.getSettingKey and are shared by all modes.
            SharedPreferences prefs = context.getSharedPreferences("VESC_SETTINGS", Context.MODE_PRIVATE);
            ppmType = prefs.getInt(Utils.getModeKey(speedModeId, "PPM_MODE"), PpmCtrlType.PPM_CTRL_TYPE_NONE.ordinal());
            useMaxWatt = prefs.getBoolean(Utils.getModeKey(speedModeId, "USE_MAX_WATT"), false);
            // With a speedModeId the stored default is 0, not 15000, but it is only sent when
            // USE_MAX_WATT is true.
            maxWatt = prefs.getInt(Utils.getModeKey(speedModeId, "MAX_WATT"), 0);
            maxMotorC = prefs.getInt(Utils.getModeKey(speedModeId, "MAX_MOTOR_C"), 0);
            maxBatteryC = prefs.getInt(Utils.getModeKey(speedModeId, "MAX_BATTERY_C"), 0);
            minMotorC = prefs.getInt(Utils.getModeKey(speedModeId, "MIN_MOTOR_C"), 0);
            minBatteryC = prefs.getInt(Utils.getModeKey(speedModeId, "MIN_BATTERY_C"), 0);
            // DISTANCE_UNIT 1 makes the stored speed be divided by 1.60934 before it is multiplied
            // by Utils.getErpmPerSpeedUnit(); for example, 20 becomes about 12.43 first.
            boolean isMph = prefs.getInt(Utils.getSettingKey("DISTANCE_UNIT"), 0) == 1;
            // First try to derive the ERPM limit from the speed limit.
            maxERPM = (int) ((prefs.getFloat(Utils.getModeKey(speedModeId, "MAX_SPEED"), 0) / (isMph ? 1.60934F : 1)) * Utils.getErpmPerSpeedUnit());
            // A MAX_SPEED of 0, or one whose product truncates to 0, falls back to the stored
            // MAX_ERPM. Any nonzero speed-derived limit therefore takes precedence over an
            // explicit ERPM limit.
            if (maxERPM == 0) {
                maxERPM = prefs.getInt(Utils.getModeKey(speedModeId, "MAX_ERPM"), 0);
            }

            // The front flag and CAN ids only affect the last block of the packet.
            useFrontSettings = prefs.getBoolean(Utils.getModeKey(speedModeId, "KEY_USE_OTHER_SETTINGS_FOR_FRONT"), false);
            canIdFirst = prefs.getInt(Utils.getModeKey(speedModeId, "KEY_FRONT_CAN_CONTROLLERID_FIRST"), 9);
            canIdSecond = prefs.getInt(Utils.getModeKey(speedModeId, "KEY_FRONT_CAN_CONTROLLERID_SECOND"), 9);

            // The front limits are read whatever the front flag is, but they are sent only when
            // useFrontSettings is on and a CAN id differs from 9.
            frontUseMaxWatt = prefs.getBoolean(Utils.getModeKey(speedModeId, "FRONT_USE_MAX_WATT"), false);
            frontMaxWatt = prefs.getInt(Utils.getModeKey(speedModeId, "FRONT_MAX_WATT"), 0);
            frontMaxMotorC = prefs.getInt(Utils.getModeKey(speedModeId, "FRONT_MAX_MOTOR_C"), 0);
            frontMaxBatteryC = prefs.getInt(Utils.getModeKey(speedModeId, "FRONT_MAX_BATTERY_C"), 0);
            frontMinMotorC = prefs.getInt(Utils.getModeKey(speedModeId, "FRONT_MIN_MOTOR_C"), 0);
            frontMinBatteryC = prefs.getInt(Utils.getModeKey(speedModeId, "FRONT_MIN_BATTERY_C"), 0);

            useThrottleCurve = prefs.getBoolean(Utils.getModeKey(speedModeId, "USE_SPECIAL_THROOTLE_CURVE"), false);
            // The curve values are read only when the curve is enabled; with it off they stay 0
            // and are not sent either.
            if (useThrottleCurve) {
                throttle_exp = prefs.getFloat(Utils.getModeKey(speedModeId, "THROTTLE_EXP"), 0);
                throttle_exp_brake = prefs.getFloat(Utils.getModeKey(speedModeId, "THROTTLE_EXP_BRAKE"), 0);
                throttle_exp_mode = prefs.getInt(Utils.getModeKey(speedModeId, "THROTTLE_EXP_MODE"), 0);
            }

            use_pid_yuneec = prefs.getBoolean(Utils.getModeKey(speedModeId, "KEY_USE_SPECIAL_BRAKING_PID"), false);
            // The AT flag is read only when braking PID is on; otherwise it stays false.
            if (use_pid_yuneec) {
                use_pid_yuneec_at = prefs.getBoolean(Utils.getModeKey(speedModeId, "KEY_PID_BRAKING_AT_ENABLED"), false);
            }

            // If it's PID-based, enable PID braking as well, if not nunchuk
            if(!prefs.getBoolean(Utils.getSettingKey("IS_NUNCHUK"), false) &&
                    (ppmType == PpmCtrlType.PPM_CTRL_TYPE_PID.ordinal() || ppmType == PpmCtrlType.PPM_CTRL_TYPE_PID_NOREV.ordinal())) {
                // This override runs after the stored braking flags are read, so for PID or
                // PID_NOREV without nunchuk it beats a stored false; moving it earlier would let
                // the stored values undo it.
                use_pid_yuneec = true;
                use_pid_yuneec_at = true;
            }

            use_crs_ctr_pid = prefs.getBoolean(Utils.getModeKey(speedModeId, "KEY_USE_SPECIAL_CRUISE_CONTROL_PID"), false);
            // The gains are read only when cruise-control PID is on; otherwise the defaults are
            // kept but never written.
            if (use_crs_ctr_pid) {
                crs_ctr_pid_kp = prefs.getFloat(Utils.getModeKey(speedModeId, "KEY_CRUISE_CONTROL_PID_KP"), 0.002f);
                crs_ctr_pid_ki = prefs.getFloat(Utils.getModeKey(speedModeId, "KEY_CRUISE_CONTROL_PID_KI"), 0.002f);
                crs_ctr_pid_kd = prefs.getFloat(Utils.getModeKey(speedModeId, "KEY_CRUISE_CONTROL_PID_KD"), 0);
            }
        }

        // If each Int16 append takes 2 bytes and each Int32 append takes 4, the fullest layout is
        // 48 bytes, which fits in 73. Arrays.copyOf at the end trims the packet to index, so the
        // unused tail is never returned.
        final byte[] packet = new byte[73];
        int index = 0;
        packet[index++] = (byte) VescProtocolV1.CommandType.COMM_SET_SPEED_MODE.ordinal();
        // Only the low 8 bits of speedModeId are sent.
        packet[index++] = (byte) speedModeId;
        // This is the PpmCtrlType ordinal, 0 (PPM_CTRL_TYPE_NONE) when no mode is given or none is
        // stored.
        packet[index++] = (byte) ppmType;
        // Power, current and ERPM limits
        index = Utils.bufferAppendInt16(packet, useMaxWatt ? maxWatt : 15000, index);
        index = Utils.bufferAppendInt16(packet, maxMotorC, index);
        index = Utils.bufferAppendInt16(packet, maxBatteryC, index);
        index = Utils.bufferAppendInt16(packet, minMotorC, index);
        index = Utils.bufferAppendInt16(packet, minBatteryC, index);
        // ERPM is sent divided by 10 and truncated: 30005 becomes 3000. applyExtraStatus
        // multiplies the echoed value by 10, so it reads back 30000.
        index = Utils.bufferAppendInt16(packet, (int) ((maxERPM / 10D)), index);
        // Throttle curve
        packet[index++] = (byte) (useThrottleCurve ? 1 : 0);
        // The three curve fields follow only when the flag is 1, so the offset of every later
        // field depends on this flag. Exponents are sent times 100; for example, 1.5 becomes 150.
        if (useThrottleCurve) {
            index = Utils.bufferAppendInt16(packet, (int) (throttle_exp * 100), index);
            index = Utils.bufferAppendInt16(packet, (int) (throttle_exp_brake * 100), index);
            packet[index++] = (byte) throttle_exp_mode;
        }
        // Braking PID
        packet[index++] = (byte) (use_pid_yuneec ? 1 : 0);
        // The AT byte is present only when the braking flag is 1, which again shifts the later
        // offsets.
        if (use_pid_yuneec) packet[index++] = (byte) (use_pid_yuneec_at ? 1 : 0);
        // Cruise control PID
        packet[index++] = (byte) (use_crs_ctr_pid ? 1 : 0);
        if (use_crs_ctr_pid) {
            // Gains are sent as integers times 1000000, so 0.002 becomes 2000. applyExtraStatus
            // reads them back with the scale 1E06.
            index = Utils.bufferAppendInt32(packet, (int) (crs_ctr_pid_kp * 1000000), index);
            index = Utils.bufferAppendInt32(packet, (int) (crs_ctr_pid_ki * 1000000), index);
            index = Utils.bufferAppendInt32(packet, (int) (crs_ctr_pid_kd * 1000000), index);
        }
        // Front controller IDs; the front limits follow only if one of them is not 9
        if (useFrontSettings) {
            packet[index++] = (byte) canIdFirst;
            packet[index++] = (byte) canIdSecond;
            if (canIdFirst != 9 || canIdSecond != 9) {
                // Front power uses the same 15000 substitution as the rear when FRONT_USE_MAX_WATT
                // is off.
                index = Utils.bufferAppendInt16(packet, frontUseMaxWatt ? frontMaxWatt : 15000, index);
                index = Utils.bufferAppendInt16(packet, frontMaxMotorC, index);
                index = Utils.bufferAppendInt16(packet, frontMaxBatteryC, index);
                index = Utils.bufferAppendInt16(packet, frontMinMotorC, index);
                index = Utils.bufferAppendInt16(packet, frontMinBatteryC, index);
            }
        } else {
            // With front settings off, both ids are sent as 9, so the front limits never follow.
            packet[index++] = 9;
            packet[index++] = 9;
        }
        return Arrays.copyOf(packet, index);
    }

    @Override
    VescValues parseValues(byte[] response) {
        // Fields sit at consecutive offsets from 1, stepping 2 for each Float16 and 4 for each
        // Float32 or Int32, and end with the fault byte at 53, so response must hold at least 54
        // bytes. The float argument is the scale each raw integer was encoded with.
        VescValues values = new VescValues();
        values.tempMosfet = Utils.bufferGetFloat16(response, 10.0F, 1);
        values.tempMotor = Utils.bufferGetFloat16(response, 10.0F, 3);
        values.currentMotor = Utils.bufferGetFloat32(response, 100.0F, 5);
        values.currentIn = Utils.bufferGetFloat32(response, 100.0F, 9);
        values.currentId = Utils.bufferGetFloat32(response, 100.0F, 13);
        values.currentIq = Utils.bufferGetFloat32(response, 100.0F, 17);
        values.dutyCycle = Utils.bufferGetFloat16(response, 10.0F, 21);
        values.rpm = Utils.bufferGetInt32(response, 23);
        values.voltageIn = Utils.bufferGetFloat16(response, 10.0F, 27);
        values.ampHours = Utils.bufferGetFloat32(response, 10000.0F, 29);
        values.ampHoursCharged = Utils.bufferGetFloat32(response, 10000.0F, 33);
        values.wattHours = Utils.bufferGetFloat32(response, 10000.0F, 37);
        values.wattHoursCharged = Utils.bufferGetFloat32(response, 10000.0F, 41);
        values.tachometer = Utils.bufferGetInt32(response, 45);
        values.tachometerAbs = Utils.bufferGetInt32(response, 49);
        values.faultCode = Utils.toUnsigned(response[53]);
        return values;
    }

    @Override
    void applyAppStatus(VescStatus status, Context context, byte[] response) {
        // The highest offset read is 120, so response must hold at least 121 bytes. The bytes are
        // used as signed values.
        status.controllerId = response[1];
        byte appMode = response[13];
        byte controlTypePPM = response[14];
        byte controlTypeNrf = response[120];
        // Nunchuk and NRF take their control type from byte 120, and PPM and PPM_UART take it from
        // byte 14. For any other app mode, neither the remote type nor status.controlType is
        // changed.
        if (appMode == AppMode.APP_NUNCHUK.ordinal() || appMode == AppMode.APP_NRF.ordinal()) {
            Utils.setRemoteType(true, false, context);
            status.controlType = controlTypeNrf;
        } else if (appMode == AppMode.APP_PPM.ordinal() || appMode == AppMode.APP_PPM_UART.ordinal()) {
            Utils.setRemoteType(false, false, context);
            status.controlType = controlTypePPM;
        }
    }

    @Override
    void parseStatusFields(VescStatus status, byte[] response) {
        // Offsets are absolute, not sequential, so bytes between them (for example 21 to 28 and 33
        // to 52) are skipped. maxErpm and maxWatt are truncated from the float values to int.
        status.maxMotorCurrent = Utils.readFloat(response, 5);
        status.minMotorCurrent = Utils.readFloat(response, 9);
        status.maxBatteryCurrent = Utils.readFloat(response, 13);
        status.minBatteryCurrent = Utils.readFloat(response, 17);
        status.maxErpm = (int) Utils.readFloat(response, 29);
        status.batteryCutStart = Utils.readFloat(response, 53);
        status.batteryCutEnd = Utils.readFloat(response, 57);
        status.fetTempStart = Utils.readFloat(response, 62);
        status.fetTempEnd = Utils.readFloat(response, 66);
        status.motorTempStart = Utils.readFloat(response, 70);
        status.motorTempEnd = Utils.readFloat(response, 74);
        status.maxWatt = (int) Utils.readFloat(response, 86);
    }

    @Override
    void applyExtraStatus(VescStatus status, Context context, byte[] response) {
        // The limit fields come in the same order buildPacket writes them: power, max motor, max
        // battery, min motor, min battery, then ERPM. The last read is the byte at 46, so response
        // must hold at least 47 bytes.
        status.speedMode = Utils.toUnsigned(response[1]);
        status.controlType = Utils.toUnsigned(response[2]);// mode
        // maxWattValid is reset to true on each call and is cleared only by the check at the end.
        status.maxWattValid = true;
        status.maxWatt = (int) Utils.bufferGetFloat16(response, 1.0F, 3);
        status.maxMotorCurrent = Utils.bufferGetFloat16(response, 10.0F, 5);
        status.maxBatteryCurrent = Utils.bufferGetFloat16(response, 10.0F, 7);
        status.minMotorCurrent = Utils.bufferGetFloat16(response, 10.0F, 9);
        status.minBatteryCurrent = Utils.bufferGetFloat16(response, 10.0F, 11);
        // The cast applies before the multiplication, so the raw value is truncated first; for
        // example, a raw 3000 gives 30000.
        status.maxErpm = (int) Utils.bufferGetFloat16(response, 1.0F, 13) * 10;
        status.batteryCutStart = Utils.bufferGetFloat16(response, 100.0F, 15);
        status.batteryCutEnd = Utils.bufferGetFloat16(response, 100.0F, 17);
        status.fetTempStart = Utils.bufferGetFloat16(response, 100.0F, 19);
        status.fetTempEnd = Utils.bufferGetFloat16(response, 100.0F, 21);
        status.motorTempStart = Utils.bufferGetFloat16(response, 100.0F, 23);
        status.motorTempEnd = Utils.bufferGetFloat16(response, 100.0F, 25);
        // This uses the same remote-type rule as applyAppStatus, but controlType comes only from
        // byte 2 here, so the app mode never overrides it.
        int appMode = Utils.toUnsigned(response[27]);
        if (appMode == AppMode.APP_NUNCHUK.ordinal() || appMode == AppMode.APP_NRF.ordinal()) {
            Utils.setRemoteType(true, false, context);
        } else if (appMode == AppMode.APP_PPM.ordinal() || appMode == AppMode.APP_PPM_UART.ordinal()) {
            Utils.setRemoteType(false, false, context);
        }
        status.throttleExp = Utils.bufferGetFloat16(response, 100.0F, 28);
        status.throttleExpBrake = Utils.bufferGetFloat16(response, 100.0F, 30);
        status.throttleExpMode = Utils.toUnsigned(response[32]);
        // The cruise gains are decoded even when this flag byte is not 1.
        status.useCruiseControlPid = Utils.toUnsigned(response[33]) == 1;
        status.cruiseControlKp = Utils.bufferGetFloat32(response, 1E06F, 34);
        status.cruiseControlKi = Utils.bufferGetFloat32(response, 1E06F, 38);
        status.cruiseControlKd = Utils.bufferGetFloat32(response, 1E06F, 42);
        status.brakingPidMode = Utils.toUnsigned(response[46]);
        // A power limit above 60 times the max battery current is marked invalid. For example,
        // 15000 with 40 gives 250, which is more than 40, so maxWattValid becomes false; 2000
        // gives 33.3 and stays valid.
        if (status.maxWatt / 60D > status.maxBatteryCurrent) status.maxWattValid = false;
    }

    @Override
    String getPpmControlName(int ppmTypeId, boolean fullType) {
        // Ids outside 0 to 9 map to a null type, and so to "Unknown", instead of throwing.
        // fullType chooses the long label over the short one.
        VescProtocolV1.PpmCtrlType ppmType = ppmTypeId >= 0 && ppmTypeId < VescProtocolV1.PpmCtrlType.values().length
                ? VescProtocolV1.PpmCtrlType.values()[ppmTypeId] : null;
        String name = null;
        if (fullType) {
            if (ppmType == VescProtocolV1.PpmCtrlType.PPM_CTRL_TYPE_NONE) name = "Disabled";
            else if (ppmType == VescProtocolV1.PpmCtrlType.PPM_CTRL_TYPE_CURRENT) name = "Current (with Reverse)";
            else if (ppmType == VescProtocolV1.PpmCtrlType.PPM_CTRL_TYPE_CURRENT_NOREV) name = "Current no Reverse";
            else if (ppmType == VescProtocolV1.PpmCtrlType.PPM_CTRL_TYPE_CURRENT_NOREV_BRAKE) name = "Current no Rev. with Break";
            else if (ppmType == VescProtocolV1.PpmCtrlType.PPM_CTRL_TYPE_DUTY) name = "Duty (with Reverse)";
            else if (ppmType == VescProtocolV1.PpmCtrlType.PPM_CTRL_TYPE_DUTY_NOREV) name = "Duty no Reverse";
            else if (ppmType == VescProtocolV1.PpmCtrlType.PPM_CTRL_TYPE_PID) name = "PID (with Reverse)";
            else if (ppmType == VescProtocolV1.PpmCtrlType.PPM_CTRL_TYPE_PID_NOREV) name = "PID no Reverse";
            else if (ppmType == VescProtocolV1.PpmCtrlType.PPM_CTRL_TYPE_PID_NOACCELERATION) name = "PID no Acceleration";
            else if (ppmType == VescProtocolV1.PpmCtrlType.PPM_CTRL_TYPE_CRUISE_CONTROL_SECONDARY_CHANNEL) name = "Cruise Cont. Sec Channel";
            else name = "Unknown";
        } else {
            if (ppmType == VescProtocolV1.PpmCtrlType.PPM_CTRL_TYPE_NONE) name = "Disabled";
            else if (ppmType == VescProtocolV1.PpmCtrlType.PPM_CTRL_TYPE_CURRENT) name = "Cur";
            else if (ppmType == VescProtocolV1.PpmCtrlType.PPM_CTRL_TYPE_CURRENT_NOREV) name = "Cur n R";
            else if (ppmType == VescProtocolV1.PpmCtrlType.PPM_CTRL_TYPE_CURRENT_NOREV_BRAKE) name = "Cur n R w Br";
            else if (ppmType == VescProtocolV1.PpmCtrlType.PPM_CTRL_TYPE_DUTY) name = "Duty";
            else if (ppmType == VescProtocolV1.PpmCtrlType.PPM_CTRL_TYPE_DUTY_NOREV) name = "Duty n R";
            else if (ppmType == VescProtocolV1.PpmCtrlType.PPM_CTRL_TYPE_PID) name = "PID";
            else if (ppmType == VescProtocolV1.PpmCtrlType.PPM_CTRL_TYPE_PID_NOREV) name = "PID n R";
            else if (ppmType == VescProtocolV1.PpmCtrlType.PPM_CTRL_TYPE_PID_NOACCELERATION) name = "PID n Acc";
            else if (ppmType == VescProtocolV1.PpmCtrlType.PPM_CTRL_TYPE_CRUISE_CONTROL_SECONDARY_CHANNEL) name = "CC Sec Chan.";
            else name = "Unknown";
        }
        return name;
    }

    @Override
    String getChuckControlName(int chuckTypeId, boolean fullType) {
        // The same range guard as getPpmControlName, here over ids 0 to 2.
        VescProtocolV1.ChuckCtrlType ctrlType = chuckTypeId >= 0 && chuckTypeId < VescProtocolV1.ChuckCtrlType.values().length
                ? VescProtocolV1.ChuckCtrlType.values()[chuckTypeId] : null;
        String name = null;
        if (fullType) {
            if (ctrlType == VescProtocolV1.ChuckCtrlType.CHUK_CTRL_TYPE_NONE) name = "Disabled";
            else if (ctrlType == VescProtocolV1.ChuckCtrlType.CHUK_CTRL_TYPE_CURRENT) name = "Current with Reverse";
            else if (ctrlType == VescProtocolV1.ChuckCtrlType.CHUK_CTRL_TYPE_CURRENT_NOREV) name = "Current";
            else name = "Unknown";
        } else {
            if (ctrlType == VescProtocolV1.ChuckCtrlType.CHUK_CTRL_TYPE_NONE) name = "Disabled";
            else if (ctrlType == VescProtocolV1.ChuckCtrlType.CHUK_CTRL_TYPE_CURRENT) name = "Cur w Rev";
            else if (ctrlType == VescProtocolV1.ChuckCtrlType.CHUK_CTRL_TYPE_CURRENT_NOREV) name = "Cur";
            else name = "Unknown";
        }
        return name;
    }

    @Override
    String getFaultMessage(int fault) {
        String error = null;
        // Id 0 (no fault) still yields an "Error"-prefixed string. Negative ids and ids above 6
        // get the unknown message.
        if (fault == VescProtocolV1.FaultCode.FAULT_CODE_NONE.ordinal()) error = "Error : FAULT_CODE_NONE";
        else if (fault == VescProtocolV1.FaultCode.FAULT_CODE_OVER_VOLTAGE.ordinal()) error = "Error : FAULT_CODE_OVER_VOLTAGE";
        else if (fault == VescProtocolV1.FaultCode.FAULT_CODE_UNDER_VOLTAGE.ordinal()) error = "Error : FAULT_CODE_UNDER_VOLTAGE";
        else if (fault == VescProtocolV1.FaultCode.FAULT_CODE_DRV.ordinal()) error = "Error : FAULT_CODE_DRV";
        else if (fault == VescProtocolV1.FaultCode.FAULT_CODE_ABS_OVER_CURRENT.ordinal()) error = "Error : FAULT_CODE_ABS_OVER_CURRENT";
        else if (fault == VescProtocolV1.FaultCode.FAULT_CODE_OVER_TEMP_FET.ordinal()) error = "Error : FAULT_CODE_OVER_TEMP_FET";
        else if (fault == VescProtocolV1.FaultCode.FAULT_CODE_OVER_TEMP_MOTOR.ordinal()) error = "Error : FAULT_CODE_OVER_TEMP_MOTOR";
        else error = "Error : Unknown fault";
        return error;
    }

    @Override
    String getAdcModeName(int modeId, boolean fullType) {
        // This protocol defines no ADC modes, so every id gives null, which matches the empty
        // array from getAdcModes.
        return null;
    }

    @Override
    Enum[] getPpmControlTypes() {
        // Six PPM types are offered in this order, with NONE last. CURRENT_NOREV, DUTY_NOREV,
        // PID_NOREV and the cruise-control type are left out, though getPpmControlName still names
        // them.
        return new Enum[]{
                VescProtocolV1.PpmCtrlType.PPM_CTRL_TYPE_CURRENT,
                VescProtocolV1.PpmCtrlType.PPM_CTRL_TYPE_CURRENT_NOREV_BRAKE,
                VescProtocolV1.PpmCtrlType.PPM_CTRL_TYPE_DUTY,
                VescProtocolV1.PpmCtrlType.PPM_CTRL_TYPE_PID,
                VescProtocolV1.PpmCtrlType.PPM_CTRL_TYPE_PID_NOACCELERATION,
                VescProtocolV1.PpmCtrlType.PPM_CTRL_TYPE_NONE,
        };
    }

    @Override
    Enum[] getChuckControlTypes() {
        // All three types in ordinal order; values() returns a new array on each call.
        return VescProtocolV1.ChuckCtrlType.values();
    }

    @Override
    Enum[] getAdcModes() {
        return new Enum[0];
    }
}
