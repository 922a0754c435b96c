/*
 * Decodes a VESC controller's real-time values and configuration payloads at fixed byte offsets,
 * and names the ADC control modes. parseValues and applyAppStatus use the same offsets as
 * LegacyValuesParser and extend them, with two more value fields and an ADC branch.
 * parseStatusFields is handed to a LegacyValuesParser, while fault text, packet building and
 * command ids come from the VescProtocolV1 in protocol. applyExtraStatus decodes a compact
 * settings payload, reports the remote type through Utils.setRemoteType, and sets maxWattValid by
 * comparing the decoded watt limit with the battery current limit.
 */
package bratavia.vescmonitor;

import android.content.Context;

public class ValuesParser extends VescProtocol {
    @Override
    VescValues parseValues(byte[] data) {
        // Offsets run back to back as in LegacyValuesParser. The 4-byte read at 54 means data must
        // hold at least 58 bytes, and the controller id at 58 one more.
        VescValues result = new VescValues();
        result.tempMosfet = Utils.bufferGetFloat16(data, 10.0f, 1);
        result.tempMotor = Utils.bufferGetFloat16(data, 10.0f, 3);
        result.currentMotor = Utils.bufferGetFloat32(data, 100.0f, 5);
        result.currentIn = Utils.bufferGetFloat32(data, 100.0f, 9);
        result.currentId = Utils.bufferGetFloat32(data, 100.0f, 13);
        result.currentIq = Utils.bufferGetFloat32(data, 100.0f, 17);
        result.dutyCycle = Utils.bufferGetFloat16(data, 10.0f, 21);
        result.rpm = Utils.bufferGetInt32(data, 23);
        result.voltageIn = Utils.bufferGetFloat16(data, 10.0f, 27);
        result.ampHours = Utils.bufferGetFloat32(data, 10000.0f, 29);
        result.ampHoursCharged = Utils.bufferGetFloat32(data, 10000.0f, 33);
        result.wattHours = Utils.bufferGetFloat32(data, 10000.0f, 37);
        result.wattHoursCharged = Utils.bufferGetFloat32(data, 10000.0f, 41);
        result.tachometer = Utils.bufferGetInt32(data, 45);
        result.tachometerAbs = Utils.bufferGetInt32(data, 49);
        result.faultCode = Utils.toUnsigned(data[53]);
        // pidPosition uses scale 1000000.0f, where the currents use 100 and the energy counters
        // 10000.
        result.pidPosition = Utils.bufferGetFloat32(data, 1000000.0f, 54);
        // This controllerId is taken from the values payload through toUnsigned, whereas
        // applyAppStatus assigns the raw byte data[1].
        result.controllerId = Utils.toUnsigned(data[58]);
        return result;
    }

    @Override
    String getFaultMessage(int faultCode) {
        return protocol.getFaultMessage(faultCode);
    }

    /**
     * Compares appMode with AdcControlType ordinals (NONE = 0 up to PID_REV_BUTTON = 13) in an if
     * chain. Short names abbreviate the long ones, so appMode 4 gives "Current Reverse ADC2 Brake
     * Button" when long and "Cur R ADC2 B" when short. 0 gives "Disabled" in both branches, and
     * any value outside 0 to 13, negative ones included, gives "Unknown".
     */
    @Override
    String getAdcModeName(int appMode, boolean longName) {
        if (longName) {
            if (appMode == AdcControlType.ADC_CTRL_TYPE_NONE.ordinal()) {
                return "Disabled";
            } else if (appMode == AdcControlType.ADC_CTRL_TYPE_CURRENT.ordinal()) {
                return "Current";
            } else if (appMode == AdcControlType.ADC_CTRL_TYPE_CURRENT_REV_CENTER.ordinal()) {
                return "Current Reverse Center";
            } else if (appMode == AdcControlType.ADC_CTRL_TYPE_CURRENT_REV_BUTTON.ordinal()) {
                return "Current Reverse Button";
            } else if (appMode
                    == AdcControlType.ADC_CTRL_TYPE_CURRENT_REV_BUTTON_BRAKE_ADC.ordinal()) {
                return "Current Reverse ADC2 Brake Button";
            } else if (appMode == AdcControlType.ADC_CTRL_TYPE_CURRENT_NOREV_BRAKE_CENTER
                    .ordinal()) {
                return "Current No Reverse Brake Center";
            } else if (appMode == AdcControlType.ADC_CTRL_TYPE_CURRENT_NOREV_BRAKE_BUTTON
                    .ordinal()) {
                return "Current No Reverse Brake Button";
            } else if (appMode == AdcControlType.ADC_CTRL_TYPE_CURRENT_NOREV_BRAKE_ADC.ordinal()) {
                return "Current No Reverse Brake ADC2";
            } else if (appMode == AdcControlType.ADC_CTRL_TYPE_DUTY.ordinal()) {
                return "Duty Cylce";
            } else if (appMode == AdcControlType.ADC_CTRL_TYPE_DUTY_REV_CENTER.ordinal()) {
                return "Duty Cycle Reverse Center";
            } else if (appMode == AdcControlType.ADC_CTRL_TYPE_DUTY_REV_BUTTON.ordinal()) {
                return "Duty Cycle Reverse Button";
            } else if (appMode == AdcControlType.ADC_CTRL_TYPE_PID.ordinal()) {
                return "PID Speed";
            } else if (appMode == AdcControlType.ADC_CTRL_TYPE_PID_REV_CENTER.ordinal()) {
                return "PID Speed Reverse Center";
            } else if (appMode == AdcControlType.ADC_CTRL_TYPE_PID_REV_BUTTON.ordinal()) {
                return "PID Speed Reverse Button";
            } else {
                return "Unknown";
            }
        } else {
            if (appMode == AdcControlType.ADC_CTRL_TYPE_NONE.ordinal()) {
                return "Disabled";
            } else if (appMode == AdcControlType.ADC_CTRL_TYPE_CURRENT.ordinal()) {
                return "Cur";
            } else if (appMode == AdcControlType.ADC_CTRL_TYPE_CURRENT_REV_CENTER.ordinal()) {
                return "Cur R C";
            } else if (appMode == AdcControlType.ADC_CTRL_TYPE_CURRENT_REV_BUTTON.ordinal()) {
                return "Cur R B";
            } else if (appMode
                    == AdcControlType.ADC_CTRL_TYPE_CURRENT_REV_BUTTON_BRAKE_ADC.ordinal()) {
                return "Cur R ADC2 B";
            } else if (appMode == AdcControlType.ADC_CTRL_TYPE_CURRENT_NOREV_BRAKE_CENTER
                    .ordinal()) {
                return "Cur n R C";
            } else if (appMode == AdcControlType.ADC_CTRL_TYPE_CURRENT_NOREV_BRAKE_BUTTON
                    .ordinal()) {
                return "Cur n R B";
            } else if (appMode == AdcControlType.ADC_CTRL_TYPE_CURRENT_NOREV_BRAKE_ADC.ordinal()) {
                return "Cur n R ADC2";
            } else if (appMode == AdcControlType.ADC_CTRL_TYPE_DUTY.ordinal()) {
                return "Duty";
            } else if (appMode == AdcControlType.ADC_CTRL_TYPE_DUTY_REV_CENTER.ordinal()) {
                return "Duty R C";
            } else if (appMode == AdcControlType.ADC_CTRL_TYPE_DUTY_REV_BUTTON.ordinal()) {
                return "Duty R B";
            } else if (appMode == AdcControlType.ADC_CTRL_TYPE_PID.ordinal()) {
                return "PID";
            } else if (appMode == AdcControlType.ADC_CTRL_TYPE_PID_REV_CENTER.ordinal()) {
                return "PID R C";
            } else if (appMode == AdcControlType.ADC_CTRL_TYPE_PID_REV_BUTTON.ordinal()) {
                return "PID R B";
            } else {
                return "Unknown";
            }
        }
    }

    /**
     * Reads the same indexes as LegacyValuesParser plus 61, so data still needs at least 122
     * bytes. App types 2 and 5 now take the ADC control byte, with setRemoteType's second flag
     * set. Types 6 or 7 and 1 or 4 are handled as in the legacy parser. Any other type, or a byte
     * above 127 that reads as negative, leaves status.controlType and the remote setting
     * unchanged. The three pairs share no value, so the order of the checks does not change the
     * result.
     */
    @Override
    void applyAppStatus(VescStatus status, Context context, byte[] data) {
        status.controllerId = data[1];
        byte appType = data[14];
        byte ppmControlType = data[15];
        byte adcControlType = data[61];
        byte chuckControlType = data[121];
        if(appType == AppType.APP_NUNCHUK.ordinal()
                || appType == AppType.APP_NRF.ordinal()) {
            Utils.setRemoteType(true, false, context);
            status.controlType = chuckControlType;
        } else if(appType == AppType.APP_ADC.ordinal()
                || appType == AppType.APP_ADC_UART.ordinal()) {
            Utils.setRemoteType(false, true, context);
            status.controlType = adcControlType;
        } else if(appType == AppType.APP_PPM.ordinal()
                || appType == AppType.APP_PPM_UART.ordinal()) {
            Utils.setRemoteType(false, false, context);
            status.controlType = ppmControlType;
        }
    }

    /**
     * Delegating keeps one copy of the readFloat offsets, so a change there affects both parsers.
     */
    @Override
    void parseStatusFields(VescStatus status, byte[] data) {
        legacyParser.parseStatusFields(status, data);
    }

    @Override
    byte[] buildPacket(Context context, int speedModeId) {
        return protocol.buildPacket(context, speedModeId);
    }

    /**
     * values() lists the 14 constants in declaration order, so each constant's index in the array
     * equals the ordinal that getAdcModeName expects.
     */
    @Override
    Enum[] getAdcModes() {
        return AdcControlType.values();
    }

    @Override
    String getPpmControlName(int ctrlType, boolean longName) {
        return protocol.getPpmControlName(ctrlType, longName);
    }

    /**
     * Reads indexes 1 through 46, so data needs at least 47 bytes: two-byte fields from 3 to 25,
     * the app type at 27, two-byte fields at 28 and 30, single bytes at 32 and 33, four-byte gains
     * at 34, 38 and 42, and a final byte at 46.
     */
    @Override
    void applyExtraStatus(VescStatus status, Context context, byte[] data) {
        status.speedMode = Utils.toUnsigned(data[1]);
        status.controlType = Utils.toUnsigned(data[2]);
        // Setting the flag to true first means each call judges it afresh; the check at the end is
        // the only place that clears it.
        status.maxWattValid = true;
        status.maxWatt = (int) Utils.bufferGetFloat16(data, 1.0f, 3);
        status.maxMotorCurrent = Utils.bufferGetFloat16(data, 10.0f, 5);
        status.maxBatteryCurrent = Utils.bufferGetFloat16(data, 10.0f, 7);
        status.minMotorCurrent = Utils.bufferGetFloat16(data, 10.0f, 9);
        status.minBatteryCurrent = Utils.bufferGetFloat16(data, 10.0f, 11);
        // The decoded value is cut to an int before the multiply by 10, so 6000 gives 60000 and
        // any fraction is lost first.
        status.maxErpm = ((int) Utils.bufferGetFloat16(data, 1.0f, 13)) * 10;
        status.batteryCutStart = Utils.bufferGetFloat16(data, 100.0f, 15);
        status.batteryCutEnd = Utils.bufferGetFloat16(data, 100.0f, 17);
        status.fetTempStart = Utils.bufferGetFloat16(data, 100.0f, 19);
        status.fetTempEnd = Utils.bufferGetFloat16(data, 100.0f, 21);
        status.motorTempStart = Utils.bufferGetFloat16(data, 100.0f, 23);
        status.motorTempEnd = Utils.bufferGetFloat16(data, 100.0f, 25);

        // Read through toUnsigned, unlike applyAppStatus, and not used for status.controlType,
        // which came from byte 2 above.
        int appType = Utils.toUnsigned(data[27]);

        // Same remote-type mapping as applyAppStatus; app types outside these three pairs leave
        // the setting unchanged.
        if(appType == AppType.APP_NUNCHUK.ordinal()
                || appType == AppType.APP_NRF.ordinal()) {
            Utils.setRemoteType(true, false, context);
        } else if(appType == AppType.APP_ADC.ordinal()
                || appType == AppType.APP_ADC_UART.ordinal()) {
            Utils.setRemoteType(false, true, context);
        } else if(appType == AppType.APP_PPM.ordinal()
                || appType == AppType.APP_PPM_UART.ordinal()) {
            Utils.setRemoteType(false, false, context);
        }

        status.throttleExp = Utils.bufferGetFloat16(data, 100.0f, 28);
        status.throttleExpBrake = Utils.bufferGetFloat16(data, 100.0f, 30);
        status.throttleExpMode = Utils.toUnsigned(data[32]);
        // Only exactly 1 counts as on; 2 or 255 read as false.
        status.useCruiseControlPid = Utils.toUnsigned(data[33]) == 1;
        status.cruiseControlKp = Utils.bufferGetFloat32(data, 1000000.0f, 34);
        status.cruiseControlKi = Utils.bufferGetFloat32(data, 1000000.0f, 38);
        status.cruiseControlKd = Utils.bufferGetFloat32(data, 1000000.0f, 42);
        status.brakingPidMode = Utils.toUnsigned(data[46]);
        // maxWatt / 60 is compared with maxBatteryCurrent, which was read from offset 7 above.
        // For example, 3000 gives 50: with maxBatteryCurrent 40 the watt limit is marked inactive,
        // and with 60 it stays active.
        double watts = status.maxWatt;
        if(watts / 60.0 > status.maxBatteryCurrent) {
            status.maxWattValid = false;
        }
    }

    @Override
    boolean isAppConfCommand(int responseId) {
        return protocol.isAppConfCommand(responseId);
    }

    @Override
    Enum[] getChuckControlTypes() {
        return protocol.getChuckControlTypes();
    }

    @Override
    int getForwardCanCommand() {
        return protocol.getForwardCanCommand();
    }

    @Override
    String getChuckControlName(int ctrlType, boolean longName) {
        return protocol.getChuckControlName(ctrlType, longName);
    }

    @Override
    boolean isMcConfCommand(int responseId) {
        return protocol.isMcConfCommand(responseId);
    }

    @Override
    int getAppConfCommand() {
        return protocol.getAppConfCommand();
    }

    @Override
    boolean isSpeedModeCommand(int responseId) {
        return protocol.isSpeedModeCommand(responseId);
    }

    @Override
    int getMcConfCommand() {
        return protocol.getMcConfCommand();
    }

    @Override
    boolean isGetValuesCommand(int responseId) {
        return protocol.isGetValuesCommand(responseId);
    }

    @Override
    int getSpeedModeCommand() {
        return protocol.getSpeedModeCommand();
    }

    @Override
    boolean isPrintCommand(int responseId) {
        return protocol.isPrintCommand(responseId);
    }

    @Override
    int getSetConfAsDefaultCommand() {
        return protocol.getSetConfAsDefaultCommand();
    }

    @Override
    boolean isSetMotorTypeCommand(int responseId) {
        return protocol.isSetMotorTypeCommand(responseId);
    }

    @Override
    int getSetMotorTypeCommand() {
        return protocol.getSetMotorTypeCommand();
    }

    @Override
    int getTerminalCommand() {
        return protocol.getTerminalCommand();
    }

    @Override
    Enum[] getPpmControlTypes() {
        return protocol.getPpmControlTypes();
    }

    /**
     * All overrides other than parseValues, getAdcModeName, applyAppStatus, parseStatusFields,
     * getAdcModes and applyExtraStatus forward to this instance.
     */
    VescProtocolV1 protocol = new VescProtocolV1();
    /**
     * This parser holds its own VescProtocolV1, separate from protocol. Only its status decoding
     * is used here.
     */
    LegacyValuesParser legacyParser = new LegacyValuesParser();

    /**
     * Separate from the identical enum in LegacyValuesParser, so changing the order of one does
     * not change the other. applyAppStatus and applyExtraStatus compare app-type bytes with these
     * ordinals.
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
     * getAdcModeName compares device bytes against these ordinals, so the order must not change.
     */
    private enum AdcControlType {
        ADC_CTRL_TYPE_NONE,
        ADC_CTRL_TYPE_CURRENT,
        ADC_CTRL_TYPE_CURRENT_REV_CENTER,
        ADC_CTRL_TYPE_CURRENT_REV_BUTTON,
        ADC_CTRL_TYPE_CURRENT_REV_BUTTON_BRAKE_ADC,
        ADC_CTRL_TYPE_CURRENT_NOREV_BRAKE_CENTER,
        ADC_CTRL_TYPE_CURRENT_NOREV_BRAKE_BUTTON,
        ADC_CTRL_TYPE_CURRENT_NOREV_BRAKE_ADC,
        ADC_CTRL_TYPE_DUTY,
        ADC_CTRL_TYPE_DUTY_REV_CENTER,
        ADC_CTRL_TYPE_DUTY_REV_BUTTON,
        ADC_CTRL_TYPE_PID,
        ADC_CTRL_TYPE_PID_REV_CENTER,
        ADC_CTRL_TYPE_PID_REV_BUTTON
    }
}
