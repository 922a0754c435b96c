/*
 * Checks, under Robolectric, that Utils.parseFirmwareVersion maps each reported version string to
 * a protocol class, and that this class decodes hand-built big-endian packets into VescValues and
 * VescStatus, with remote-type flags stored in the VESC_SETTINGS preferences under the board
 * address. Each builder below writes packet fields at fixed offsets, and a matching check method
 * asserts the decoded, scaled values, so one builder serves several firmware layouts through its
 * offset arguments. Drive-mode tests store per-mode preferences and compare buildPacket output
 * byte for byte. Framing tests feed framed bytes in pieces to the static receive queue in Utils.
 * Utils holds the address, the queue and the speed factor statically, so tests reset or restore
 * them.
 */
package bratavia.vescmonitor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * The protocol that Utils.parseFirmwareVersion picks decodes the board's packets (values, motor
 * configuration, app configuration, active drive mode); buildPacket writes a drive mode; frames
 * are assembled from Bluetooth chunks.
 */
@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {
    /**
     * The board address that selectBoard registers with Utils; the remote-type preferences are
     * read back under keys that start with it, as in ADDRESS + "IS_NUNCHUK".
     */
    private static final String ADDRESS = "74:DA:EA:B1:5F:F3";
    /**
     * App-mode bytes written into the app configuration; the tests expect PPM and PPM over UART to
     * give the PPM type, nunchuk and NRF to give the nunchuk type, and ADC to give the ADC type.
     */
    private static final int APP_PPM = 1, APP_ADC = 2, APP_PPM_UART = 4, APP_NUNCHUK = 6, APP_NRF = 7;
    /**
     * PPM_TYPE is written right after the app mode and CHUCK_TYPE at the nunchuk offset, so the
     * expected control type shows which of the two bytes a decoder chose.
     */
    private static final int PPM_TYPE = 4, CHUCK_TYPE = 2, ADC_TYPE = 5;

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The store that checkRemote reads the remote flags back from after applyAppStatus or
     * applyExtraStatus.
     */
    private final SharedPreferences prefs = context.getSharedPreferences("VESC_SETTINGS", Context.MODE_PRIVATE);

    @Before
    public void selectBoard() {
        // The address and the received-payload queue are static state in Utils, shared by all
        // tests, so each test selects the board again and empties the queue before it starts.
        Utils.setDeviceAddress(ADDRESS);
        while (Utils.nextReceivedPayload() != null) {
            // left by an earlier test
        }
    }

    // ---- Packets the board sends, written here byte by byte (most significant byte first).

    /** Values of firmware 3.x and later: one reading each, from offset 1. */
    private static ByteBuffer values(int size) {
        // Temperatures, duty cycle and voltage are shorts in tenths, currents are ints in
        // hundredths, and amp and watt hours are in ten-thousandths, so 253 gives 25.3 and 12345
        // gives 1.2345. Byte 0, the command, stays zero. The buffer is returned so a test can
        // append fields past the fault code.
        return ByteBuffer.allocate(size).putShort(1, (short) 253).putShort(3, (short) 412)
                .putInt(5, -1234).putInt(9, 567).putInt(13, 100).putInt(17, -200)
                .putShort(21, (short) 955).putInt(23, -12000).putShort(27, (short) 369)
                .putInt(29, 12345).putInt(33, 5000).putInt(37, 444000).putInt(41, 25000)
                .putInt(45, 100000).putInt(49, 150000).put(53, (byte) 200);
    }

    private static void checkValues(VescValues v) {
        assertEquals(25.3f, v.tempMosfet, 1e-4f);
        assertEquals(41.2f, v.tempMotor, 1e-4f);
        assertEquals(1.0f, v.currentId, 1e-4f);
        assertEquals(-2.0f, v.currentIq, 1e-4f);
        // Rpm and both tachometers are compared unscaled.
        assertEquals(-12000, v.rpm);
        assertEquals(100000, v.tachometer);
        assertEquals(150000, v.tachometerAbs);
        // -12.34 A is the -1234 at offset 5 in hundredths, and 36.9 V is the 369 at offset 27 in
        // tenths.
        checkCommonValues(v, -12.34f, 36.9f);
    }

    /** Values of firmware 1.x and 2.x: the PCB temperature at 13, no d/q currents. */
    private static byte[] oldValues() {
        // Bytes 1 to 12 stay zero and there are no d/q currents, so every field after the motor
        // current sits at a different offset than in values(); the fault code ends the 56-byte
        // packet at 55.
        return ByteBuffer.allocate(56).putShort(13, (short) 253).putInt(15, -1234).putInt(19, 567)
                .putShort(23, (short) 955).putInt(25, -12000).putShort(29, (short) 369)
                .putInt(31, 12345).putInt(35, 5000).putInt(39, 444000).putInt(43, 25000)
                .putInt(47, 100000).putInt(51, 150000).put(55, (byte) 200).array();
    }

    private static void checkCommonValues(VescValues v, float currentMotor, float voltage) {
        assertEquals(currentMotor, v.currentMotor, 1e-4f);
        assertEquals(5.67f, v.currentIn, 1e-4f);
        assertEquals(95.5f, v.dutyCycle, 1e-4f);
        assertEquals(voltage, v.voltageIn, 1e-4f);
        assertEquals(1.2345f, v.ampHours, 1e-4f);
        assertEquals(0.5f, v.ampHoursCharged, 1e-4f);
        assertEquals(44.4f, v.wattHours, 1e-4f);
        assertEquals(2.5f, v.wattHoursCharged, 1e-4f);
        assertEquals(200, v.faultCode);
    }

    /**
     * Voltage is a parameter because the two old decoders scale the same 369: version 1.9 expects
     * 36.9 and 2.18 expects 3.69.
     */
    private static void checkOldValues(VescValues v, float voltage) {
        assertEquals(25.3f, v.tempPcb, 1e-4f);
        assertEquals(-12000, v.rpm);
        assertEquals(100000, v.tachometer);
        assertEquals(150000, v.tachometerAbs);
        checkCommonValues(v, -12.34f, voltage);
    }

    /** Motor configuration sent as IEEE floats: limits at 5 to 57, the temperatures from tempsAt. */
    private static byte[] floatConf(int size, int tempsAt, int lastAt, float last) {
        // The maximum ERPM float 45000.7 is expected back as the integer 45000. tempsAt and lastAt
        // move with the firmware layout, and last is whatever that version reads at lastAt:
        // maximum watt, motor poles or the value at 93.
        return ByteBuffer.allocate(size).putFloat(5, 60f).putFloat(9, -60f).putFloat(13, 40f)
                .putFloat(17, -20f).putFloat(29, 45000.7f).putFloat(53, 34f).putFloat(57, 30f)
                .putFloat(tempsAt, 80f).putFloat(tempsAt + 4, 100f).putFloat(tempsAt + 8, 90f)
                .putFloat(tempsAt + 12, 110f).putFloat(lastAt, last).array();
    }

    /** Motor configuration of firmware 1.x and 2.x: 32-bit numbers scaled by 1000. */
    private static ByteBuffer scaledConf(int size) {
        // Each value is the float times 1000, so 45000700 gives 45000 ERPM and 34000 gives 34 V.
        // Here the battery cutoffs sit at 49 and 53, not 53 and 57, and the temperatures at 59 to
        // 71. The buffer is returned so firmware 2 can add its watt short.
        return ByteBuffer.allocate(size).putInt(5, 60000).putInt(9, -60000).putInt(13, 40000)
                .putInt(17, -20000).putInt(29, 45000700).putInt(49, 34000).putInt(53, 30000)
                .putInt(59, 80000).putInt(63, 100000).putInt(67, 90000).putInt(71, 110000);
    }

    /**
     * Every configuration layout and both drive-mode decodings must reach these same eleven
     * values.
     */
    private static void checkConf(VescStatus s) {
        assertEquals(60f, s.maxMotorCurrent, 1e-4f);
        assertEquals(-60f, s.minMotorCurrent, 1e-4f);
        assertEquals(40f, s.maxBatteryCurrent, 1e-4f);
        assertEquals(-20f, s.minBatteryCurrent, 1e-4f);
        assertEquals(45000, s.maxErpm);
        assertEquals(34f, s.batteryCutStart, 1e-4f);
        assertEquals(30f, s.batteryCutEnd, 1e-4f);
        assertEquals(80f, s.fetTempStart, 1e-4f);
        assertEquals(100f, s.fetTempEnd, 1e-4f);
        assertEquals(90f, s.motorTempStart, 1e-4f);
        assertEquals(110f, s.motorTempEnd, 1e-4f);
    }

    /** App configuration: controller id 3, the app mode and PPM type from appAt, the nunchuk type. */
    private static ByteBuffer appConf(int size, int appAt, int chuckAt, int appMode) {
        // Byte 1 is the controller id. Since the PPM and nunchuk types sit at different offsets,
        // the decoded control type reveals which app the decoder recognised.
        return ByteBuffer.allocate(size).put(1, (byte) 3).put(appAt, (byte) appMode)
                .put(appAt + 1, (byte) PPM_TYPE).put(chuckAt, (byte) CHUCK_TYPE);
    }

    private void checkApp(VescStatus s, int controlType, boolean nunchuk, boolean adc) {
        assertEquals(3, s.controllerId);
        assertEquals(controlType, s.controlType);
        checkRemote(nunchuk, adc);
    }

    private void checkRemote(boolean nunchuk, boolean adc) {
        // The default is the opposite of the expected value, so the assertion fails both when the
        // key was never written and when it holds the wrong value.
        assertEquals(nunchuk, prefs.getBoolean(ADDRESS + "IS_NUNCHUK", !nunchuk));
        assertEquals(adc, prefs.getBoolean(ADDRESS + "IS_ADC", !adc));
    }

    /** The active drive mode as the expo firmware reports it. */
    private static byte[] expoMode() {
        // Speed mode and control type bytes come first, then shorts: watt unscaled, currents in
        // tenths (600 gives 60 A), ERPM in tens (4500 gives 45000), cutoffs and temperatures in
        // hundredths (3400 gives 34 V). Then come the app byte at 27, exponents in hundredths (125
        // gives 1.25), the mode byte, the cruise PID flag, gains in millionths (4000 gives 0.004)
        // and the braking PID mode at 46.
        return ByteBuffer.allocate(47).put(1, (byte) 2).put(2, (byte) 6).putShort(3, (short) 3000)
                .putShort(5, (short) 600).putShort(7, (short) 400).putShort(9, (short) -600)
                .putShort(11, (short) -200).putShort(13, (short) 4500).putShort(15, (short) 3400)
                .putShort(17, (short) 3000).putShort(19, (short) 8000).putShort(21, (short) 10000)
                .putShort(23, (short) 9000).putShort(25, (short) 11000).put(27, (byte) APP_NUNCHUK)
                .putShort(28, (short) 125).putShort(30, (short) -50).put(32, (byte) 2).put(33, (byte) 1)
                .putInt(34, 4000).putInt(38, 2000).putInt(42, 0).put(46, (byte) 1).array();
    }

    private void checkExpoMode(VescStatus s) {
        assertEquals(2, s.speedMode);
        assertEquals(6, s.controlType);
        assertEquals(3000, s.maxWatt);
        checkConf(s);
        // The APP_NUNCHUK byte at 27 sets the nunchuk flag and clears the ADC flag.
        checkRemote(true, false);
        assertEquals(1.25f, s.throttleExp, 1e-4f);
        assertEquals(-0.5f, s.throttleExpBrake, 1e-4f);
        assertEquals(2, s.throttleExpMode);
        assertTrue(s.useCruiseControlPid);
        assertEquals(0.004f, s.cruiseControlKp, 1e-6f);
        assertEquals(0.002f, s.cruiseControlKi, 1e-6f);
        assertEquals(0f, s.cruiseControlKd, 1e-6f);
        assertEquals(1, s.brakingPidMode);
        // 3000 W / 60 is 50 A, above the 40 A battery limit.
        assertFalse(s.maxWattValid);
    }

    // ---- One test per protocol class, picked by the firmware version the board reported.

    @Test
    public void firmware1DecodesTheFirstPacketLayout() {
        // Null and empty version strings give no protocol.
        assertNull(Utils.parseFirmwareVersion(null));
        assertNull(Utils.parseFirmwareVersion(""));
        VescProtocol protocol = Utils.parseFirmwareVersion("1.9");
        assertTrue(protocol instanceof VescV1PacketDecoder);
        checkOldValues(protocol.parseValues(oldValues()), 36.9f);
        VescStatus status = new VescStatus();
        // The 75-byte scaled layout ends right after the last temperature at 71.
        protocol.parseStatusFields(status, scaledConf(75).array());
        checkConf(status);
        // App mode at 13, PPM type at 14 and nunchuk type at 85 of an 86-byte packet; the PPM app
        // picks the byte at 14.
        protocol.applyAppStatus(status, context, appConf(86, 13, 85, APP_PPM).array());
        checkApp(status, PPM_TYPE, false, false);
    }

    @Test
    public void firmware2DecodesTheThrottleCurveMode() {
        VescProtocol protocol = Utils.parseFirmwareVersion("2.18");
        assertTrue(protocol instanceof VescProtocolV3);
        checkOldValues(protocol.parseValues(oldValues()), 3.69f);
        VescStatus status = new VescStatus();
        // Firmware 2 adds a maximum watt short at 284, read unscaled, to the scaled layout.
        protocol.parseStatusFields(status, scaledConf(286).putShort(284, (short) 1500).array());
        checkConf(status);
        assertEquals(1500, status.maxWatt);
        // The NRF app takes the nunchuk type from byte 85 and sets the nunchuk flag.
        protocol.applyAppStatus(status, context, appConf(86, 13, 85, APP_NRF).array());
        checkApp(status, CHUCK_TYPE, true, false);

        // Speed mode, control type, max-watt flag at 3, watt at 4, limits from 6 to 22, app byte
        // at 24, throttle-curve flag at 25, fourteen curve points from 26, cruise flag at 54,
        // gains from 55 to 63 and the speed-mode option at 67.
        ByteBuffer mode = ByteBuffer.allocate(68).put(1, (byte) 3).put(2, (byte) 11).put(3, (byte) 1)
                .putShort(4, (short) 2000).putShort(6, (short) 600).putShort(8, (short) 400)
                .putShort(10, (short) -600).putShort(12, (short) -200).putShort(14, (short) 4500)
                .putShort(16, (short) 3400).putShort(18, (short) 3000).putShort(20, (short) 8000)
                .putShort(22, (short) 10000).put(24, (byte) APP_PPM).put(25, (byte) 1).put(54, (byte) 1)
                .putInt(55, 4000).putInt(59, 2000).putInt(63, 0).put(67, (byte) 4);
        // Point i holds 100 + i, so each assertion shows its index: tcY1 is point 0 (0.100), tcX3
        // point 5, tcNY1 point 7 and tcNX3 point 12, all in thousandths. The Bézier weights,
        // points 6 and 13, are in hundredths, giving 1.06 and 1.13.
        for (int i = 0; i < 14; i++) {
            mode.putShort(26 + 2 * i, (short) (100 + i));
        }
        protocol.applyExtraStatus(status, context, mode.array());
        assertEquals(3, status.speedMode);
        assertEquals(11, status.controlType);
        assertTrue(status.useMaxWatt);
        assertEquals(2000, status.maxWatt);
        assertEquals(-20f, status.minBatteryCurrent, 1e-4f);
        assertEquals(45000, status.maxErpm);
        assertEquals(100f, status.fetTempEnd, 1e-4f);
        // The APP_PPM byte at 24 clears the nunchuk flag that the NRF configuration above had set.
        checkRemote(false, false);
        assertTrue(status.useThrottleCurve);
        assertEquals(0.100f, status.tcY1, 1e-5f);
        assertEquals(0.105f, status.tcX3, 1e-5f);
        assertEquals(1.06f, status.tcBezierPos, 1e-5f);
        assertEquals(0.107f, status.tcNY1, 1e-5f);
        assertEquals(0.112f, status.tcNX3, 1e-5f);
        assertEquals(1.13f, status.tcBezierNeg, 1e-5f);
        assertTrue(status.useCruiseControlPid);
        assertEquals(0.004f, status.cruiseControlKp, 1e-6f);
        assertEquals(0.002f, status.cruiseControlKi, 1e-6f);
        assertEquals(4, status.speedModeOption);
    }

    @Test
    public void firmware3DecodesTheExpoMode() {
        VescProtocol protocol = Utils.parseFirmwareVersion("3.10");
        assertTrue(protocol instanceof VescProtocolV1);
        // A 54-byte values packet ends with the fault code at 53.
        checkValues(protocol.parseValues(values(54).array()));
        VescStatus status = new VescStatus();
        // In this layout the temperatures start at 62 and the maximum watt is the float at 86.
        protocol.parseStatusFields(status, floatConf(90, 62, 86, 1500f));
        checkConf(status);
        assertEquals(1500, status.maxWatt);
        // 121 bytes, with the type bytes at 13 and 14 and the nunchuk type at 120.
        protocol.applyAppStatus(status, context, appConf(121, 13, 120, APP_NRF).array());
        checkApp(status, CHUCK_TYPE, true, false);
        protocol.applyExtraStatus(status, context, expoMode());
        checkExpoMode(status);
    }

    @Test
    public void firmware3LegacyDecodesItsOwnConfigurations() {
        VescProtocol protocol = Utils.parseFirmwareVersion("3.25");
        assertTrue(protocol instanceof LegacyValuesParser);
        checkValues(protocol.parseValues(values(54).array()));
        VescStatus status = new VescStatus();
        // Four bytes longer than the 3.10 layout, with the maximum watt at 90.
        protocol.parseStatusFields(status, floatConf(94, 62, 90, 1500f));
        checkConf(status);
        assertEquals(1500, status.maxWatt);
        // The app mode moves to 14 and PPM over UART picks the PPM type at 15.
        protocol.applyAppStatus(status, context, appConf(122, 14, 121, APP_PPM_UART).array());
        checkApp(status, PPM_TYPE, false, false);
    }

    @Test
    public void firmware3WithPidPositionDecodesAdcRemote() {
        VescProtocol protocol = Utils.parseFirmwareVersion("3.38");
        assertTrue(protocol instanceof ValuesParser);
        // Five bytes past the fault code: the PID position int at 54 in millionths (1500000 gives
        // 1.5) and the controller id byte at 58.
        VescValues values = protocol.parseValues(values(59).putInt(54, 1500000).put(58, (byte) 7).array());
        checkValues(values);
        assertEquals(1.5f, values.pidPosition, 1e-5f);
        assertEquals(7, values.controllerId);
        VescStatus status = new VescStatus();
        // The ADC app takes its control type from byte 61, sets the ADC flag and clears the
        // nunchuk flag.
        protocol.applyAppStatus(status, context, appConf(122, 14, 121, APP_ADC).put(61, (byte) ADC_TYPE).array());
        checkApp(status, ADC_TYPE, false, true);
        protocol.applyExtraStatus(status, context, expoMode());
        checkExpoMode(status);
    }

    @Test
    public void firmware4DecodesItsConfigurations() {
        VescProtocol protocol = Utils.parseFirmwareVersion("4.2");
        assertTrue(protocol instanceof VescFirmwareProtocol);
        checkValues(protocol.parseValues(values(54).array()));
        VescStatus status = new VescStatus();
        // Temperatures start at 65, and the motor pole count comes from the float at 89.
        protocol.parseStatusFields(status, floatConf(93, 65, 89, 14f));
        checkConf(status);
        assertEquals(14, status.motorPoles);
        protocol.applyAppStatus(status, context, appConf(113, 13, 112, APP_NUNCHUK).array());
        checkApp(status, CHUCK_TYPE, true, false);
    }

    @Test
    public void firmware5DecodesItsConfigurations() {
        VescProtocol protocol = Utils.parseFirmwareVersion("5.1");
        assertTrue(protocol instanceof VescProtocolV12);
        checkValues(protocol.parseValues(values(54).array()));
        VescStatus status = new VescStatus();
        protocol.parseStatusFields(status, floatConf(93, 65, 89, 14f));
        checkConf(status);
        assertEquals(14, status.motorPoles);
        protocol.applyAppStatus(status, context, appConf(121, 13, 120, APP_PPM).array());
        checkApp(status, PPM_TYPE, false, false);
    }

    @Test
    public void otherFirmwareDecodesWithTheDefaultProtocol() {
        VescProtocol protocol = Utils.parseFirmwareVersion("6.05");
        assertTrue(protocol instanceof DefaultVescProtocol);
        checkValues(protocol.parseValues(values(54).array()));
        VescStatus status = new VescStatus();
        // A 97-byte configuration; the float at 93 is kept as mcConfValueAt93.
        protocol.parseStatusFields(status, floatConf(97, 65, 93, 14f));
        checkConf(status);
        assertEquals(14, status.mcConfValueAt93);
        protocol.applyAppStatus(status, context, appConf(122, 14, 121, APP_NRF).array());
        checkApp(status, CHUCK_TYPE, true, false);
    }

    @Test
    public void dualControllerFirmwareCombinesMasterAndSlave() {
        VescProtocol protocol = Utils.parseFirmwareVersion("23.46");
        assertTrue(protocol instanceof VescDataDecoder);
        // Most readings come in pairs: two MOSFET and two motor temperatures, two motor currents,
        // one input current at 17, two d and two q currents, two duty cycles and two rpms. Then
        // come one voltage and the energy counters, two tachometer pairs and the fault code.
        VescValues v = protocol.parseValues(ByteBuffer.allocate(84)
                .putShort(1, (short) 253).putShort(3, (short) 301).putShort(5, (short) 412)
                .putShort(7, (short) 380).putInt(9, -1234).putInt(13, -1000).putInt(17, 567)
                .putInt(21, 100).putInt(25, 50).putInt(29, -200).putInt(33, -100)
                .putShort(37, (short) 900).putShort(39, (short) 1010).putInt(41, 12000)
                .putInt(45, 11000).putShort(49, (short) 369).putInt(51, 12345).putInt(55, 5000)
                .putInt(59, 444000).putInt(63, 25000).putInt(67, 100000).putInt(71, 100003)
                .putInt(75, 150000).putInt(79, 150002).put(83, (byte) 200).array());
        // Pairs combine by kind: temperatures take the larger (301 gives 30.1), currents add
        // (-1234 and -1000 give -22.34 A), and duty, rpm and tachometers average with the
        // remainder dropped ((100000 + 100003) / 2 gives 100001).
        assertEquals(30.1f, v.tempMosfet, 1e-4f);
        assertEquals(41.2f, v.tempMotor, 1e-4f);
        assertEquals(1.5f, v.currentId, 1e-4f);
        assertEquals(-3.0f, v.currentIq, 1e-4f);
        assertEquals(11500, v.rpm);
        assertEquals(100001, v.tachometer);
        assertEquals(150001, v.tachometerAbs);
        checkCommonValues(v, -22.34f, 36.9f);
        VescStatus status = new VescStatus();
        protocol.parseStatusFields(status, floatConf(97, 65, 93, 14f));
        checkConf(status);
        assertEquals(14, status.mcConfValueAt93);
        protocol.applyAppStatus(status, context, appConf(122, 14, 121, APP_PPM).array());
        checkApp(status, PPM_TYPE, false, false);
    }

    // ---- Drive modes sent to the board.

    private void storeMode(int mode, Object... namesAndValues) {
        // Writes a base mode under keys from Utils.getModeKey: PPM mode 1, watt 3000 and currents
        // 600, 300, -600 and -100. The pairs passed as arguments are written afterwards and
        // replace any of these.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(Utils.getModeKey(mode, "PPM_MODE"), 1).putInt(Utils.getModeKey(mode, "MAX_WATT"), 3000)
                .putInt(Utils.getModeKey(mode, "MAX_MOTOR_C"), 600).putInt(Utils.getModeKey(mode, "MAX_BATTERY_C"), 300)
                .putInt(Utils.getModeKey(mode, "MIN_MOTOR_C"), -600).putInt(Utils.getModeKey(mode, "MIN_BATTERY_C"), -100);
        // Arguments alternate key name and value. An Integer is stored as an int and a Float as a
        // float; anything else is cast to Boolean, so an odd count or another type throws.
        for (int i = 0; i < namesAndValues.length; i += 2) {
            String key = Utils.getModeKey(mode, (String) namesAndValues[i]);
            Object value = namesAndValues[i + 1];
            if (value instanceof Integer) {
                editor.putInt(key, (Integer) value);
            } else if (value instanceof Float) {
                editor.putFloat(key, (Float) value);
            } else {
                editor.putBoolean(key, (Boolean) value);
            }
        }
        // commit writes synchronously, so buildPacket sees the values as soon as this returns.
        editor.commit();
    }

    private static ByteBuffer packet(int size, int command, int mode, int ppmType) {
        // The position moves past the three header bytes, so the relative puts that follow append
        // in order.
        return ByteBuffer.allocate(size).put((byte) command).put((byte) mode).put((byte) ppmType);
    }

    private static ByteBuffer limits(ByteBuffer b, int maxWatt, int erpm) {
        // Six shorts: watt, the four currents as storeMode stores them, then the ERPM figure.
        return b.putShort((short) maxWatt).putShort((short) 600).putShort((short) 300)
                .putShort((short) -600).putShort((short) -100).putShort((short) erpm);
    }

    @Test
    public void expoModePacketCarriesOnlyTheEnabledParts() {
        // The speed factor is static Utils state. It is set to 1000 for the expected numbers and
        // restored in finally, so a failing assertion can't leak it into other tests.
        float speedFactor = Utils.getErpmPerSpeedUnit();
        Utils.setErpmPerSpeedUnit(1000f);
        try {
            expoModePackets();
        } finally {
            Utils.setErpmPerSpeedUnit(speedFactor);
        }
    }

    private void expoModePackets() {
        storeMode(2, "MAX_SPEED", 30f);
        // At 1000 ERPM per unit, MAX_SPEED 30 gives 30000 ERPM, sent in tens as 3000. Without
        // USE_MAX_WATT the watt field holds 15000 rather than the stored 3000. With no option
        // enabled, only five single bytes follow the limits.
        byte[] plain = limits(packet(20, StandInBoard.SET_SPEED_MODE, 2, 1), 15000, 3000).put((byte) 0).put((byte) 0)
                .put((byte) 0).put((byte) 9).put((byte) 9).array();
        assertArrayEquals(plain, new VescProtocolV1().buildPacket(context, 2));

        storeMode(3, "MAX_SPEED", 30f, "USE_MAX_WATT", true, "PPM_MODE", 6,
                "USE_SPECIAL_THROOTLE_CURVE", true, "THROTTLE_EXP", 1.25f, "THROTTLE_EXP_BRAKE", -0.5f,
                "THROTTLE_EXP_MODE", 2, "KEY_USE_SPECIAL_CRUISE_CONTROL_PID", true,
                "KEY_CRUISE_CONTROL_PID_KP", 0.004f, "KEY_USE_OTHER_SETTINGS_FOR_FRONT", true,
                "KEY_FRONT_CAN_CONTROLLERID_FIRST", 1, "FRONT_MAX_WATT", 2000, "FRONT_MAX_MOTOR_C", 400,
                "FRONT_MAX_BATTERY_C", 200, "FRONT_MIN_MOTOR_C", -400, "FRONT_MIN_BATTERY_C", -50);
        // PID control without a nunchuk turns the braking PID on.
        byte[] full = limits(packet(48, StandInBoard.SET_SPEED_MODE, 3, 6), 3000, 3000).put((byte) 1).putShort((short) 125)
                .putShort((short) -50).put((byte) 2).put((byte) 1).put((byte) 1).put((byte) 1)
                .putInt(4000).putInt(2000).putInt(0).put((byte) 1).put((byte) 9).putShort((short) 15000)
                .putShort((short) 400).putShort((short) 200).putShort((short) -400).putShort((short) -50).array();
        // With the expo flag on, the exponents in hundredths and the mode follow it, and the gains
        // are sent in millionths. The front section writes the stored first id 1 before the other
        // id byte, and its watt is 15000 although FRONT_MAX_WATT is 2000, because
        // FRONT_USE_MAX_WATT is not set.
        assertArrayEquals(full, new VescProtocolV1().buildPacket(context, 3));
    }

    @Test
    public void throttleCurveModePacketCarriesOnlyTheEnabledParts() {
        storeMode(2, "MAX_ERPM", 45009);
        // This layout puts a max-watt flag before the limits and sends the stored 3000 watt even
        // with the flag off. MAX_ERPM 45009 is sent in tens as 4500, with the remainder dropped.
        byte[] plain = limits(packet(21, 36, 2, 1).put((byte) 0), 3000, 4500).put((byte) 0)
                .put((byte) 0).put((byte) 0).put((byte) 9).put((byte) 9).array();
        assertArrayEquals(plain, new VescProtocolV3().buildPacket(context, 2));

        storeMode(3, "MAX_ERPM", 45009, "USE_MAX_WATT", true, "PPM_MODE", 11,
                "USE_SPECIAL_THROOTLE_CURVE", true, "TC_Y1", 0.3f, "KEY_USE_SPECIAL_BRAKING_PID", true,
                "KEY_PID_BRAKING_AT_ENABLED", true, "KEY_USE_SPECIAL_CRUISE_CONTROL_PID", true,
                "KEY_CRUISE_CONTROL_PID_KP", 0.004f, "KEY_USE_OTHER_SETTINGS_FOR_FRONT", true,
                "KEY_FRONT_CAN_CONTROLLERID_SECOND", 2, "FRONT_USE_MAX_WATT", true, "FRONT_MAX_WATT", 2000,
                "FRONT_MAX_MOTOR_C", 400, "FRONT_MAX_BATTERY_C", 200, "FRONT_MIN_MOTOR_C", -400,
                "FRONT_MIN_BATTERY_C", -50);
        // 73 bytes: header, max-watt flag, limits, curve flag, fourteen points, three flag bytes,
        // three gains, two front id bytes, the front watt flag and the front limits.
        ByteBuffer full = limits(packet(73, 36, 3, 11).put((byte) 1), 3000, 4500).put((byte) 1);
        // Points are in thousandths: the stored TC_Y1 of 0.3 gives 300, and the other thirteen are
        // what the builder writes for points not stored.
        for (int point : new int[] {300, 500, 750, 250, 500, 750, 100, 250, 500, 750, 250, 500, 750, 100}) {
            full.putShort((short) point);
        }
        // The stored second front id 2 follows the byte for the unset first id. The front watt
        // flag is 1, so FRONT_MAX_WATT 2000 is sent.
        full.put((byte) 1).put((byte) 1).put((byte) 1).putInt(4000).putInt(2000).putInt(0).put((byte) 9)
                .put((byte) 2).put((byte) 1).putShort((short) 2000).putShort((short) 400).putShort((short) 200)
                .putShort((short) -400).putShort((short) -50);
        assertArrayEquals(full.array(), new VescProtocolV3().buildPacket(context, 3));
    }

    // ---- Framing.

    @Test
    public void framesSplitOverChunksComeOutWhole() {
        // A frame is start byte 2, one length byte, the payload, two checksum bytes and end byte
        // 3.
        assertArrayEquals(new byte[] {2, 1, 4, 0x40, (byte) 0x84, 3}, Utils.framePacket(new byte[] {4}));
        // Byte 0 is set to the values command, so the payload starts like a values reply.
        byte[] shortPayload = values(54).put(0, (byte) StandInBoard.GET_VALUES).array();
        // 300 bytes is more than one length byte can count, so this frame checks the longer length
        // form.
        byte[] longPayload = new byte[300];
        Arrays.fill(longPayload, (byte) 3);
        byte[] stream = concat(Utils.framePacket(shortPayload), Utils.framePacket(longPayload));
        // Feeding the stream in 20-byte pieces, like Bluetooth chunks, makes both frames cross
        // piece boundaries, so partial frames must be buffered between calls.
        for (int from = 0; from < stream.length; from += 20) {
            Utils.processReceivedBytes(Arrays.copyOfRange(stream, from, Math.min(stream.length, from + 20)));
        }
        // Payloads come out in arrival order with the framing removed, and null once the queue is
        // empty.
        assertArrayEquals(shortPayload, Utils.nextReceivedPayload());
        assertArrayEquals(longPayload, Utils.nextReceivedPayload());
        assertNull(Utils.nextReceivedPayload());
    }

    @Test
    public void corruptFrameIsDropped() {
        byte[] corrupt = Utils.framePacket(new byte[] {4, 1, 2, 3});
        // Byte 4 is inside the payload (start at 0, length at 1, payload from 2), so the flipped
        // bit keeps the framing intact but breaks the checksum.
        corrupt[4] ^= 0x10;
        byte[] good = Utils.framePacket(new byte[] {17, 5});
        byte[] stream = concat(corrupt, good);
        // Splitting after five bytes leaves the corrupt frame unfinished at the end of the first
        // piece.
        Utils.processReceivedBytes(Arrays.copyOfRange(stream, 0, 5));
        Utils.processReceivedBytes(Arrays.copyOfRange(stream, 5, stream.length));
        // Only the good frame's payload is queued; the corrupt frame yields nothing.
        assertArrayEquals(new byte[] {17, 5}, Utils.nextReceivedPayload());
        assertNull(Utils.nextReceivedPayload());
    }

    private static byte[] concat(byte[] a, byte[] b) {
        // copyOf pads a with zeros to the combined length, and arraycopy then fills that tail with
        // b.
        byte[] all = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }
}
