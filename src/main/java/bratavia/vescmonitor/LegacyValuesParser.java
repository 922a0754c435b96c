/*
 * Decodes a VESC controller's real-time values payload and a configuration payload at fixed byte
 * offsets, with no support for ADC control modes. Only parseValues, applyAppStatus and
 * parseStatusFields decode bytes themselves; the other overrides forward unchanged to the
 * VescProtocolV1 held in protocol, so fault text, packet building and command ids all come from
 * there. applyAppStatus also reports the remote type through Utils.setRemoteType with the given
 * Context.
 */
package bratavia.vescmonitor;

import android.content.Context;

public class LegacyValuesParser extends  VescProtocol {
    /**
     * Reads fields from index 1 onward; index 0 is never read. Each two-byte read advances the
     * offset by 2 and each four-byte read by 4, so the fields sit back to back and end with the
     * single fault byte at 53. Data shorter than 54 bytes throws ArrayIndexOutOfBoundsException.
     */
    @Override
    VescValues parseValues(byte[] data) {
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
        return result;
    }

    @Override
    String getFaultMessage(int faultCode) {
        return protocol.getFaultMessage(faultCode);
    }

    /**
     * Returns null for every mode, which matches the empty getAdcModes result; ValuesParser
     * returns "Unknown" for an unmatched mode instead.
     */
    @Override
    String getAdcModeName(int appMode, boolean longName) {
        return null;
    }

    /**
     * Reads indexes 1, 14, 15 and 121, so data needs at least 122 bytes. appType is a signed byte
     * compared with AppType ordinals: 6 or 7 picks the chuck control byte, and 1 or 4 picks the
     * PPM byte, each with its own setRemoteType flags. Any other type, including the ADC types 2
     * and 5 or a byte above 127 that reads as negative, leaves status.controlType and the remote
     * setting untouched.
     */
    @Override
    void applyAppStatus(VescStatus status, Context context, byte[] data) {
        status.controllerId = data[1];
        byte appType = data[14];
        byte ppmControlType = data[15];
        byte chuckControlType = data[121];
        if(appType == AppType.APP_NUNCHUK.ordinal()
                || appType == AppType.APP_NRF.ordinal()) {
            Utils.setRemoteType(true, false, context);
            status.controlType = chuckControlType;
        } else if(appType == AppType.APP_PPM.ordinal()
                || appType == AppType.APP_PPM_UART.ordinal()) {
            Utils.setRemoteType(false, false, context);
            status.controlType = ppmControlType;
        }
    }

    /**
     * Each readFloat spans four bytes, as the offset spacing shows, so bytes 21 to 28, 33 to 52,
     * 61 and 78 to 89 are skipped. The int casts on maxErpm and maxWatt drop any fraction, toward
     * zero.
     */
    @Override
    void parseStatusFields(VescStatus status, byte[] data) {
        status.maxMotorCurrent = Utils.readFloat(data, 5);
        status.minMotorCurrent = Utils.readFloat(data, 9);
        status.maxBatteryCurrent = Utils.readFloat(data, 13);
        status.minBatteryCurrent = Utils.readFloat(data, 17);
        status.maxErpm = (int) Utils.readFloat(data, 29);
        status.batteryCutStart = Utils.readFloat(data, 53);
        status.batteryCutEnd = Utils.readFloat(data, 57);
        status.fetTempStart = Utils.readFloat(data, 62);
        status.fetTempEnd = Utils.readFloat(data, 66);
        status.motorTempStart = Utils.readFloat(data, 70);
        status.motorTempEnd = Utils.readFloat(data, 74);
        status.maxWatt = (int) Utils.readFloat(data, 90);
    }

    @Override
    byte[] buildPacket(Context context, int speedModeId) {
        return protocol.buildPacket(context, speedModeId);
    }

    @Override
    Enum[] getAdcModes() {
        // The array is empty, not null, so callers iterating it see no ADC modes.
        return new Enum[0];
    }

    @Override
    String getPpmControlName(int ctrlType, boolean longName) {
        return protocol.getPpmControlName(ctrlType, longName);
    }

    @Override
    void applyExtraStatus(VescStatus status, Context context, byte[] data) {
        protocol.applyExtraStatus(status, context, data);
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
     * All overrides other than parseValues, getAdcModeName, applyAppStatus, parseStatusFields and
     * getAdcModes forward to this instance.
     */
    VescProtocolV1 protocol = new VescProtocolV1();

    /**
     * Ordinals run from APP_NONE = 0 to APP_CUSTOM = 8 and are compared with the app-type byte, so
     * reordering or inserting constants changes which branch applyAppStatus takes.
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
}
