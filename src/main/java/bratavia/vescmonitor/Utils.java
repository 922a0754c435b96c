package bratavia.vescmonitor;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.view.WindowManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Locale;

/**
 * Shared helpers: the controller's byte order, preference keys of the current board, the drive
 * factors, packet framing and the firmware table.
 *
 * <p>parseFirmwareVersion picks the protocol class for the version the board reported, stored as
 * "major.minor" under getSettingKey("FIRWMWARE_VERSION"):
 * <pre>
 * null or ""       null (nothing stored yet)
 * 1.x              VescV1PacketDecoder   no COMM_SET_HANDBRAKE (GET_MCCONF is 13), values from
 *                                        offset 13 with the PCB temperature, no drive modes
 * 2.x              VescProtocolV3        the same numbering and layout, plus the drive-mode
 *                                        commands at 36 to 40 and the TC_* throttle curve
 * "3" 0 to 19      VescProtocolV1        expo throttle (THROTTLE_EXP), drive modes at 43,
 *                                        app configuration bytes 13/14/120
 * "3" 20 to 29     LegacyValuesParser    as above, app configuration bytes 14/15/121
 * "3" 30 and up    ValuesParser          as above, plus PID position, controller id and ADC
 * 4.x              VescFirmwareProtocol  COMM_SET_HANDBRAKE numbering, no drive modes, app
 *                                        configuration bytes 13/14/112
 * 5.x              VescProtocolV12       the same, app configuration bytes 13/14/120
 * 23.x             VescDataDecoder       the dual (master and slave) controller, which answers
 *                                        COMM_GET_UNITY_VALUES
 * anything else    DefaultVescProtocol   app configuration bytes 14/15/121
 * </pre>
 * "3" means every version that starts with "3", as ThrottleCurveActivity and ModeSettings test
 * it; the numbers after it are the minor version.
 */
final class Utils {

    private Utils() {
    }

    /** Time column of the CSV log that the dashboard writes and LineChartActivity reads. */
    static final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

    /** Terminal command texts; TerminalCommand's ordinals index this list. */
    static final TerminalCommandList terminalCommands = new TerminalCommandList();

    enum TerminalCommand {
        TERMINAL_FAULTA,
        TERMINAL_CAN_MEMBER,
        TERMINAL_KV,
        TERMINAL_TACHO,
        TERMINAL_RPM,
        TERMINAL_VOLT,
        TERMINAL_CAN_ERPMS
    }

    /** Ordinal 0 is "no PPM control" in every protocol's numbering. */
    enum PpmControlType {
        PPM_CTRL_TYPE_NONE
    }

    // ---- Byte order: most significant byte first, signed.

    static int bufferGetInt16(byte[] buffer, int index) {
        return (short) ((buffer[index] & 0xFF) << 8 | (buffer[index + 1] & 0xFF));
    }

    static int bufferGetInt32(byte[] buffer, int index) {
        return (buffer[index] & 0xFF) << 24 | (buffer[index + 1] & 0xFF) << 16
                | (buffer[index + 2] & 0xFF) << 8 | (buffer[index + 3] & 0xFF);
    }

    static float bufferGetFloat16(byte[] buffer, float scale, int index) {
        return bufferGetInt16(buffer, index) / scale;
    }

    static float bufferGetFloat32(byte[] buffer, float scale, int index) {
        return bufferGetInt32(buffer, index) / scale;
    }

    /** An IEEE-754 single as sent. */
    static float readFloat(byte[] buffer, int index) {
        return Float.intBitsToFloat(bufferGetInt32(buffer, index));
    }

    static int toUnsigned(byte b) {
        return b & 0xFF;
    }

    /** Writes value's low 16 bits at index and returns the index after them. */
    static int bufferAppendInt16(byte[] buffer, int value, int index) {
        buffer[index++] = (byte) (value >> 8);
        buffer[index++] = (byte) value;
        return index;
    }

    static int bufferAppendInt32(byte[] buffer, int value, int index) {
        index = bufferAppendInt16(buffer, value >> 16, index);
        return bufferAppendInt16(buffer, value, index);
    }

    /** Master and slave readings of a dual controller: their mean. */
    static float combineDualFloat(float master, float slave) {
        return (master + slave) / 2;
    }

    static int combineDualInt(int master, int slave) {
        return (master + slave) / 2;
    }

    static int clampInt(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    static float clampFloat(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    // ---- Preference keys. The board's name is stored under its bare address.

    private static String deviceAddress = "";

    static void setDeviceAddress(String address) {
        deviceAddress = address;
    }

    static String getSettingKey(String name) {
        return deviceAddress + name;
    }

    static String getModeKey(int mode, String name) {
        return deviceAddress + "MODE" + mode + "_" + name;
    }

    static String getBoardNameKey() {
        return deviceAddress;
    }

    static String getSavedDirectory(SharedPreferences prefs) {
        return prefs.getString("SAVED_DIRECTORY", null);
    }

    /** Stores which remote the current board's app configuration uses. */
    static void setRemoteType(boolean isNunchuk, boolean isAdc, Context context) {
        context.getSharedPreferences("VESC_SETTINGS", Context.MODE_PRIVATE).edit()
                .putBoolean(getSettingKey("IS_NUNCHUK"), isNunchuk)
                .putBoolean(getSettingKey("IS_ADC"), isAdc)
                .apply();
    }

    // ---- Drive factors, set by Settings.updateDriveFactors; these start values are those of the
    // default gear (14 magnets, 83 mm wheel, 36:15 pulleys, km).

    private static float erpmPerSpeedUnit = 14f / 2 * 36 / 15 / (83 * (float) Math.PI / 1000) * 60 / 3.6f;
    private static float distanceFactor = 0.083f * (float) Math.PI / (36f / 15) / 14 / 3;

    static void setErpmPerSpeedUnit(float factor) {
        erpmPerSpeedUnit = factor;
    }

    /** ERPM per km/h, or per mph. */
    static float getErpmPerSpeedUnit() {
        return erpmPerSpeedUnit;
    }

    static void setDistanceFactor(float factor) {
        distanceFactor = factor;
    }

    /** Metres, or 1/1000 mile, per tachometer step. */
    static float getDistanceFactor() {
        return distanceFactor;
    }

    // ---- Video resolutions, written "(AxB)" with A the display's y and B its x.

    static String getDisplayResolution(WindowManager windowManager) {
        Point size = new Point();
        windowManager.getDefaultDisplay().getSize(size);
        return "(" + size.y + "x" + size.x + ")";
    }

    /**
     * Reads "(AxB)" and any label after it into y = A, x = B. The entries are already in the
     * display's order, so the orientation changes nothing.
     */
    static Point parseResolution(String resolution, int orientation) {
        int y = Integer.parseInt(resolution.substring(resolution.indexOf("(") + 1, resolution.indexOf("x")));
        int x = Integer.parseInt(resolution.substring(resolution.indexOf("x") + 1, resolution.indexOf(")")));
        return new Point(x, y);
    }

    static VescProtocol parseFirmwareVersion(String version) {
        if (version == null || version.isEmpty()) {
            return null;
        }
        int dot = version.indexOf('.');
        int major = parseNumber(dot < 0 ? version : version.substring(0, dot));
        int minor = dot < 0 ? 0 : parseNumber(version.substring(dot + 1));
        if (version.startsWith("3")) {
            if (minor < 20) {
                return new VescProtocolV1();
            }
            return minor < 30 ? new LegacyValuesParser() : new ValuesParser();
        }
        switch (major) {
            case 1:
                return new VescV1PacketDecoder();
            case 2:
                return new VescProtocolV3();
            case 4:
                return new VescFirmwareProtocol();
            case 5:
                return new VescProtocolV12();
            case 23:
                return new VescDataDecoder();
            default:
                return new DefaultVescProtocol();
        }
    }

    private static int parseNumber(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    // ---- Framing: 2, length, payload, CRC high, CRC low, 3; or 3, length high, length low, ...
    // when the payload is longer than 255 bytes. The CRC is CRC16-CCITT (XMODEM) of the payload.

    private static byte[] received = new byte[0];
    private static final ArrayDeque<byte[]> receivedPayloads = new ArrayDeque<>();

    static byte[] framePacket(byte[] payload) {
        int head = payload.length > 255 ? 3 : 2;
        byte[] packet = new byte[head + payload.length + 3];
        packet[0] = (byte) head;
        if (head == 2) {
            packet[1] = (byte) payload.length;
        } else {
            bufferAppendInt16(packet, payload.length, 1);
        }
        System.arraycopy(payload, 0, packet, head, payload.length);
        int index = bufferAppendInt16(packet, crc16(payload), head + payload.length);
        packet[index] = 3;
        return packet;
    }

    /**
     * Adds a chunk from the board and queues the payload of each whole frame in it. A frame whose
     * CRC or end byte is wrong is dropped; bytes of an unfinished frame wait for the next chunk.
     */
    static synchronized void processReceivedBytes(byte[] chunk) {
        byte[] buffer = Arrays.copyOf(received, received.length + chunk.length);
        System.arraycopy(chunk, 0, buffer, received.length, chunk.length);
        int start = 0;
        while (start < buffer.length) {
            int head = buffer[start] == 2 || buffer[start] == 3 ? buffer[start] : 0;
            if (head == 0) {
                start++;
                continue;
            }
            if (buffer.length - start < head) {
                break;
            }
            int length = head == 2 ? toUnsigned(buffer[start + 1])
                    : toUnsigned(buffer[start + 1]) << 8 | toUnsigned(buffer[start + 2]);
            int end = start + head + length + 2;
            if (end >= buffer.length) {
                break;
            }
            byte[] payload = Arrays.copyOfRange(buffer, start + head, start + head + length);
            int crc = toUnsigned(buffer[end - 2]) << 8 | toUnsigned(buffer[end - 1]);
            if (buffer[end] != 3) {
                start++;
                continue;
            }
            if (length > 0 && crc == crc16(payload)) {
                receivedPayloads.add(payload);
            }
            start = end + 1;
        }
        received = Arrays.copyOfRange(buffer, start, buffer.length);
    }

    /** The oldest payload received and not yet taken, or null. */
    static synchronized byte[] nextReceivedPayload() {
        return receivedPayloads.poll();
    }

    private static int crc16(byte[] data) {
        int crc = 0;
        for (byte b : data) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xFFFF;
    }
}
