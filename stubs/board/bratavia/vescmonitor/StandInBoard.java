// Stand-in for the board: a skateboard's motor controller (firmware 3.10) behind its Bluetooth LE
// UART module. A device is not rebuilt: for tests and the start, this plays its side over
// Robolectric's shadowed Bluetooth LE. It shows up in the app's scan, takes the app's GATT
// connection, and answers each framed request from its own state, in firmware 3.10's byte layout,
// with framing and encoding code of its own.
package bratavia.vescmonitor;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * The board: {@code new StandInBoard(name, address)}, then {@link #advertise()} to be found by
 * the app's scan. It accepts the app's connection, offers the UART service, and answers over
 * notifications once the app has enabled them. Tests set its riding state (rpm, voltage, currents,
 * fault) in its fields, read what it was sent in {@link #requests}, and end the link with
 * {@link #goAway()}. Each values request counts as a tenth of a second of riding.
 */
public class StandInBoard {
    static final UUID UART_SERVICE = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID UART_RX = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID UART_TX = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    // Firmware 3.10's command numbers.
    static final int FW_VERSION = 0, GET_VALUES = 4, GET_MCCONF = 14, GET_APPCONF = 17, TERMINAL_CMD = 20,
            PRINT = 21, FORWARD_CAN = 34, SET_SPEED_MODE = 43, GET_SPEED_MODE = 44, SET_MOTOR_TYPE = 46;
    static final int MOTOR_BLDC = 0, MOTOR_FOC = 2;
    static final String[] FAULT_NAMES = {"NONE", "OVER_VOLTAGE", "UNDER_VOLTAGE", "DRV", "ABS_OVER_CURRENT",
            "OVER_TEMP_FET", "OVER_TEMP_MOTOR"};

    final String name;
    final String address;

    // Riding state, reported by the values answer.
    int rpm;
    float voltage = 40f;
    float motorCurrent;
    float batteryCurrent;
    float duty;
    float tempFet = 30f;
    float tempMotor = 25f;
    int fault;
    long tachometer;
    long tachometerAbs;
    double ampHours;
    double ampHoursCharged;
    double wattHours;
    double wattHoursCharged;

    // Set-up: the motor and app configuration, the drive mode it was last set to, the CAN bus.
    int controllerId = 0;
    int motorType = MOTOR_FOC;
    int modeId;
    int modeControlType = 3;
    /** Max watt, then motor and battery currents (A x 10) and ERPM / 10: the motor configuration's until a mode is set. */
    byte[] modeLimits = ByteBuffer.allocate(12).putShort((short) 1500).putShort((short) 600).putShort((short) 400)
            .putShort((short) -600).putShort((short) -200).putShort((short) 6000).array();
    int throttleExp;
    int throttleExpBrake;
    int throttleExpMode;
    boolean useCruiseControlPid;
    int[] cruiseControlPid = new int[3];
    /** Motor KV of each controller on the CAN bus, this one included. */
    final Map<Integer, Integer> kvById = new TreeMap<>(Map.of(0, 190, 1, 210));
    /** Faults this controller registered, as "faulta" lists them. */
    final List<String> faults = new ArrayList<>();
    /** Every payload the app sent, in order. */
    final List<byte[]> requests = new ArrayList<>();

    private final Handler air = new Handler(Looper.getMainLooper());
    private final ByteArrayOutputStream inbox = new ByteArrayOutputStream();
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic tx;
    private boolean inRange = true;
    /** The link is up: the board hears and sends nothing over a link that is down. */
    private boolean linked;
    private boolean notifying;

    StandInBoard(String name, String address) {
        this.name = name;
        this.address = address;
    }

    /** Shows up in the scan the app runs: each LeScanCallback it passed to startLeScan hears this board. */
    void advertise() {
        BluetoothAdapter adapter = ((BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // The adapter keeps one device per address: the one the app connects to later.
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks()) {
            callback.onLeScan(device, -60, new byte[0]);
        }
    }

    /** The board leaves the app's range: the link drops. */
    void goAway() {
        inRange = false;
        if (gatt != null) shadowOf(gatt).notifyDisconnection(address);
    }

    /** The app connects: offer the UART service and report the link up once connectGatt has returned. */
    private void accept(BluetoothGatt newGatt) {
        if (!inRange) return;
        gatt = newGatt;
        ShadowBluetoothGatt link = shadowOf(gatt);
        app = link.getGattCallback();
        link.setGattCallback(new Link());
        BluetoothGattService service = new BluetoothGattService(UART_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(UART_RX,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        tx = new BluetoothGattCharacteristic(UART_TX, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        tx.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(rx);
        service.addCharacteristic(tx);
        link.addDiscoverableService(service);
        link.allowCharacteristicNotification(tx);
        air.post(() -> link.notifyConnection(address));
    }

    /** The board's end of the GATT link: hears the app's writes and passes the other events on. */
    private class Link extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            linked = newState == BluetoothProfile.STATE_CONNECTED;
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            app.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            byte[] bytes = characteristic.getValue().clone();
            air.post(() -> {
                if (linked) receive(bytes);
            });
            app.onCharacteristicWrite(g, characteristic, status);
        }
    }

    /** Collects the app's bytes and handles each whole frame: 2,len or 3,lenHi,lenLo, payload, CRC, 3. */
    private void receive(byte[] bytes) {
        inbox.write(bytes, 0, bytes.length);
        byte[] buffer = inbox.toByteArray();
        int start = 0;
        while (start < buffer.length) {
            int head = buffer[start];
            if (head != 2 && head != 3) {
                start++;
                continue;
            }
            if (buffer.length - start < head) break;
            int length = head == 2 ? buffer[start + 1] & 0xFF : (buffer[start + 1] & 0xFF) << 8 | buffer[start + 2] & 0xFF;
            int end = start + head + length + 2;
            if (end >= buffer.length) break;
            byte[] payload = Arrays.copyOfRange(buffer, start + head, start + head + length);
            int crc = (buffer[end - 2] & 0xFF) << 8 | buffer[end - 1] & 0xFF;
            if (buffer[end] == 3 && crc == crc(payload)) {
                requests.add(payload);
                handle(payload, controllerId);
                start = end + 1;
            } else {
                start++;
            }
        }
        inbox.reset();
        inbox.write(buffer, start, buffer.length - start);
    }

    /** Answers one request, as the controller with the given CAN id. */
    private void handle(byte[] payload, int id) {
        switch (payload[0] & 0xFF) {
            case FW_VERSION:
                send(new byte[]{FW_VERSION, 3, 10});
                break;
            case GET_VALUES:
                ride();
                send(values());
                break;
            case GET_MCCONF:
                send(motorConfiguration());
                break;
            case GET_APPCONF:
                send(appConfiguration());
                break;
            case SET_SPEED_MODE:
                setDriveMode(ByteBuffer.wrap(payload));
                break;
            case GET_SPEED_MODE:
                send(driveMode());
                break;
            case SET_MOTOR_TYPE:
                motorType = motorType == MOTOR_FOC ? MOTOR_BLDC : MOTOR_FOC;
                send(new byte[]{SET_MOTOR_TYPE, (byte) motorType});
                break;
            case TERMINAL_CMD:
                byte[] text = terminal(new String(payload, 1, payload.length - 1, StandardCharsets.US_ASCII), id).getBytes(StandardCharsets.US_ASCII);
                send(ByteBuffer.allocate(text.length + 1).put((byte) PRINT).put(text).array());
                break;
            case FORWARD_CAN:
                if (kvById.containsKey(payload[1] & 0xFF)) handle(Arrays.copyOfRange(payload, 2, payload.length), payload[1] & 0xFF);
                break;
            default:
                break;
        }
    }

    /** A tenth of a second of riding at the current rpm and currents. */
    private void ride() {
        long steps = Math.round(rpm * 6 / 60.0 * 0.1);
        tachometer += steps;
        tachometerAbs += Math.abs(steps);
        double ah = batteryCurrent * 0.1 / 3600;
        if (ah >= 0) {
            ampHours += ah;
            wattHours += ah * voltage;
        } else {
            ampHoursCharged -= ah;
            wattHoursCharged -= ah * voltage;
        }
        if (fault != 0 && (faults.isEmpty() || !faults.get(faults.size() - 1).endsWith(FAULT_NAMES[fault]))) {
            faults.add("FAULT_CODE_" + FAULT_NAMES[fault]);
        }
    }

    private byte[] values() {
        return ByteBuffer.allocate(54).put((byte) GET_VALUES)
                .putShort((short) Math.round(tempFet * 10)).putShort((short) Math.round(tempMotor * 10))
                .putInt(Math.round(motorCurrent * 100)).putInt(Math.round(batteryCurrent * 100))
                .putInt(0).putInt(Math.round(motorCurrent * 100))
                .putShort((short) Math.round(duty * 10)).putInt(rpm).putShort((short) Math.round(voltage * 10))
                .putInt((int) Math.round(ampHours * 10000)).putInt((int) Math.round(ampHoursCharged * 10000))
                .putInt((int) Math.round(wattHours * 10000)).putInt((int) Math.round(wattHoursCharged * 10000))
                .putInt((int) tachometer).putInt((int) tachometerAbs).put((byte) fault).array();
    }

    /** Motor configuration: 60/-60 A motor, 40/-20 A battery, 60000 ERPM, cut-off 34-31 V, temperature limits, 1500 W. */
    private byte[] motorConfiguration() {
        return ByteBuffer.allocate(90).put((byte) GET_MCCONF)
                .putFloat(5, 60f).putFloat(9, -60f).putFloat(13, 40f).putFloat(17, -20f).putFloat(29, 60000f)
                .putFloat(53, 34f).putFloat(57, 31f).putFloat(62, 80f).putFloat(66, 100f).putFloat(70, 90f)
                .putFloat(74, 110f).putFloat(86, 1500f).array();
    }

    /** App configuration: this controller's CAN id, PPM remote (app 1) with control type 3. */
    private byte[] appConfiguration() {
        return ByteBuffer.allocate(121).put((byte) GET_APPCONF).put((byte) controllerId)
                .put(13, (byte) 1).put(14, (byte) 3).array();
    }

    /** Keeps the mode the app sends: id, control type, limits, then the flagged optional parts. */
    private void setDriveMode(ByteBuffer request) {
        request.position(1);
        modeId = request.get() & 0xFF;
        modeControlType = request.get() & 0xFF;
        request.get(modeLimits);
        if (request.get() == 1) {
            throttleExp = request.getShort();
            throttleExpBrake = request.getShort();
            throttleExpMode = request.get();
        }
        if (request.get() == 1) request.get();
        useCruiseControlPid = request.get() == 1;
        if (useCruiseControlPid) {
            for (int i = 0; i < 3; i++) cruiseControlPid[i] = request.getInt();
        }
    }

    /** The active drive mode with the battery and temperature limits, as GET_SPEED_MODE answers. */
    private byte[] driveMode() {
        ByteBuffer b = ByteBuffer.allocate(47).put((byte) GET_SPEED_MODE).put((byte) modeId).put((byte) modeControlType)
                .put(modeLimits).putShort((short) 3400).putShort((short) 3100).putShort((short) 8000)
                .putShort((short) 10000).putShort((short) 9000).putShort((short) 11000).put((byte) 1)
                .putShort((short) throttleExp).putShort((short) throttleExpBrake).put((byte) throttleExpMode)
                .put((byte) (useCruiseControlPid ? 1 : 0));
        for (int gain : cruiseControlPid) b.putInt(gain);
        return b.array();
    }

    /** What the firmware's terminal prints for a command, on the controller with the given id. */
    private String terminal(String command, int id) {
        switch (command) {
            case "faulta":
                return faults.isEmpty() ? "No faults since start" : "Faults since start: " + String.join(", ", faults);
            case "can_member":
                StringBuilder ids = new StringBuilder("CAN members:");
                for (int member : kvById.keySet()) ids.append(' ').append(member);
                return ids.toString();
            case "kv":
                return "Motor KV: " + kvById.get(id);
            case "can_erpms":
                return "CAN ERPMs: " + rpm;
            default:
                return "Invalid command: " + command;
        }
    }

    /** Frames a payload and notifies it in 20-byte pieces, as the UART module does. */
    private void send(byte[] payload) {
        int head = payload.length > 255 ? 3 : 2;
        ByteBuffer frame = ByteBuffer.allocate(head + payload.length + 3).put((byte) head);
        if (head == 2) frame.put((byte) payload.length);
        else frame.putShort((short) payload.length);
        byte[] bytes = frame.put(payload).putShort((short) crc(payload)).put((byte) 3).array();
        for (int i = 0; i < bytes.length; i += 20) {
            byte[] piece = Arrays.copyOfRange(bytes, i, Math.min(i + 20, bytes.length));
            air.post(() -> {
                if (!linked || !notifying) return;
                tx.setValue(piece);
                app.onCharacteristicChanged(gatt, tx, piece);
            });
        }
    }

    /** CRC-16/XMODEM. */
    private static int crc(byte[] data) {
        int crc = 0;
        for (byte b : data) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x8000) != 0 ? crc << 1 ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xFFFF;
    }
}
