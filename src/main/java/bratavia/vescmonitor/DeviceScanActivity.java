/*
 * Lists Bluetooth LE boards the user can open. Boards remembered in the shared settings file are
 * loaded first as stored rows. Devices found by a timed LE scan are merged into the same list,
 * either attaching to the stored row with the same address or becoming new rows. A scan starts on
 * each resume and stops on pause, on a tap on a scanned device, or from the menu, and the scanning
 * flag decides which menu items show. Tapping a scanned row opens the control screen for it, and
 * tapping a stored row opens the settings screen.
 */
package bratavia.vescmonitor;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.InputFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

public class DeviceScanActivity extends ListActivity {
    /**
     * Runs the delayed scan timeout on the thread that created it; it is created in onCreate, so
     * setScanning must not run before that.
     */
    private Handler handler;

    BluetoothAdapter bluetoothAdapter;
    /**
     * True while an LE scan runs; onCreateOptionsMenu reads it to choose between the scan and stop
     * items, and onListItemClick reads it to stop the scan before leaving.
     */
    boolean scanning;
    /**
     * One callback instance is kept for the whole activity because stopLeScan has to receive the
     * same object that was passed to startLeScan.
     */
    BluetoothAdapter.LeScanCallback scanCallback = new ScanResultCallback(this);
    /**
     * Replaced with a new adapter on each resume and each manual scan, which reloads the stored
     * boards and drops earlier scan results.
     */
    DeviceListAdapter deviceAdapter;

    /**
     * Caches a row's text views in the row's tag, so findViewById runs only when a row is first
     * inflated, not each time it is recycled.
     */
    static class ViewHolder {
        TextView boardNameView;
        TextView addressView;
        TextView nameView;
        TextView kmView;
        TextView kmUnitView;
        TextView avgWhView;
        TextView avgWhUnitView;
    }

    /**
     * Holds the entries behind the list; entries for stored boards start with no device and get
     * one when a scan reports their address.
     */
    class DeviceListAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private ArrayList<DeviceEntry> devices;
        /**
         * A board's name is stored under its bare address as key, and its per-board values under
         * the address followed by a suffix, as getView reads them.
         */
        final SharedPreferences prefs;

        public DeviceEntry getEntry(int i)
        {
            return devices.get(i);
        }

        public void clearDevices()
        {
            devices.clear();
        }

        /**
         * Merges a scanned device into the list and returns true only when it was appended at the
         * end; an insert in the middle, or a device already present, returns false.
         */
        boolean addDevice(DeviceEntry device)
        {
            // First attaches the scanned device to any stored row with its address. For example, a
            // stored row for the same board gets the device here, so the contains check below then
            // finds it and no second row is made.
            Iterator idev = devices.iterator();
            while(idev.hasNext())
            {
                DeviceEntry localdevice = (DeviceEntry) idev.next();
                if(localdevice.getDevice() == null)
                {
                    if(localdevice.address.equals(device.getDevice().getAddress()))
                    {
                        localdevice.setDevice(device.getDevice());
                    }
                }
            }
            // BluetoothDevice equality compares addresses, so a new device object from a later
            // scan result still matches one already in the list.
            if(!getDevices().contains(device.getDevice()))
            {
                String deviceName = prefs.getString(device.getDevice().getAddress(), "");
                boolean inserted = false;

                // A device with a stored board name goes in front of the first scanned row that
                // has no stored name, keeping named scanned boards ahead of unnamed ones; rows
                // with no device are never used as that anchor.
                if(deviceName != null && !deviceName.equals(""))
                {
                    for(int i = 0; i < devices.size(); i++)
                    {
                        if(devices.get(i).getDevice() != null && prefs.getString(devices.get(i).getDevice().getAddress(), "").equals(""))
                        {
                            devices.add(i, device);
                            inserted = true;
                            break;
                        }
                    }
                }

                if(!inserted)
                {
                    devices.add(device);
                    return true;
                }
            }
            return false;
        }

        /**
         * Returns one element per entry, including null for stored rows not yet matched by a scan,
         * so the list can hold nulls.
         */
        public ArrayList<BluetoothDevice> getDevices()
        {
            ArrayList<BluetoothDevice> List = new ArrayList<BluetoothDevice>();
            Iterator idevices = devices.iterator();
            while(idevices.hasNext())
            {
                DeviceEntry localdevice = (DeviceEntry) idevices.next();
                if(localdevice != null ) {
                    List.add(localdevice.getDevice());
                }
            }
            return List;
        }

        public void removeDevice(DeviceEntry device)
        {
            devices.remove(device);
        }

        /**
         * Seeds the list with every stored key that has the 17-character colon-separated form of a
         * Bluetooth address. Per-board keys, being the address plus a suffix, are longer and so
         * are skipped. The order follows the key set of the preferences map and is not sorted.
         */
        public DeviceListAdapter() {
            super();
            devices = new ArrayList<DeviceEntry>();
            prefs = getSharedPreferences("VESC_SETTINGS", Context.MODE_PRIVATE);
            inflater = DeviceScanActivity.this.getLayoutInflater();

            if(prefs != null)
            {
                Set<String> keys = prefs.getAll().keySet();
                if(keys != null) {
                    for (String key : keys) {
                        if (key != null && key.contains(":") && key.length() == 17) {
                            devices.add(new DeviceEntry(null, key));
                        }
                    }
                }
            }
        }
        @Override
        public int getCount() {
            return devices.size();
        }
        @Override
        public Object getItem(int i) {
            return devices.get(i);
        }
        @Override
        public long getItemId(int i) {
            // The position serves as the id, so an entry's id changes when another entry is
            // inserted before it.
            return i;
        }
        @Override
        public View getView(int i, View view, ViewGroup viewGroup)
        {
            ViewHolder viewHolder;
            // General ListView optimization code.
            if (view == null)
            {
                view = inflater.inflate(R.layout.listitem_device, null);
                viewHolder = new ViewHolder();
                viewHolder.addressView = (TextView) view.findViewById(R.id.device_address);
                viewHolder.nameView = (TextView) view.findViewById(R.id.device_name);
                viewHolder.boardNameView = (TextView) view.findViewById(R.id.device_board_name);
                viewHolder.kmView = (TextView) view.findViewById(R.id.device_km);
                viewHolder.kmUnitView = (TextView) view.findViewById(R.id.device_kmUnit);
                viewHolder.avgWhView = (TextView) view.findViewById(R.id.device_avgWh);
                viewHolder.avgWhUnitView = (TextView) view.findViewById(R.id.device_avgWhUnit);


                view.setTag(viewHolder);
            }
            else
            {
                viewHolder = (ViewHolder) view.getTag();
            }

            DeviceEntry deviceEntry = devices.get(i);
            // A recycled row still holds the texts of the row it showed before, and each branch
            // below fills only its own fields.
            viewHolder.nameView.setText("");
            viewHolder.addressView.setText("");
            viewHolder.boardNameView.setText("");
            viewHolder.kmView.setText("");
            viewHolder.kmUnitView.setText("");
            viewHolder.avgWhView.setText("");
            viewHolder.avgWhUnitView.setText("");
            // Stored rows without a scanned device show the saved board name and trip totals in
            // gray; a stored row with no saved name stays blank.
            if(deviceEntry.getDevice() == null)
            {
                Log.i("key", devices.get(i).getAddress());
                String deviceName = prefs.getString(devices.get(i).getAddress(), "");

                if(deviceName != null && !deviceName.equals(""))
                {
                    viewHolder.boardNameView.setText(deviceName);
                    // A distance unit of 1 means miles: the stored total is divided by 1.60934, so
                    // a stored 16.09 shows as 10.0 with the miles label.
                    int distUnit = prefs.getInt(devices.get(i).getAddress() + "DISTANCE_UNIT", 0);
                    float km = prefs.getFloat(devices.get(i).getAddress() + "BI_TOTAL_KM", 0) / (distUnit == 1 ? 1.60934f : 1.0f);
                    viewHolder.kmView.setText(String.format(Locale.US, "%.1f", km));
                    viewHolder.kmUnitView.setText(getResources().getString(distUnit == 1 ? R.string.spaceMiles : R.string.spaceKm));

                    // Net energy is drawn minus charged. For example, 300 Wh drawn and 20 Wh
                    // charged over 20 km shows 14.0 Wh/km. No distance yet shows 0.
                    float wh = prefs.getFloat(devices.get(i).getAddress() + "BI_WH_DRAWN", 0) - prefs.getFloat(devices.get(i).getAddress() + "BI_WH_CHARGED", 0);
                    viewHolder.avgWhView.setText(String.format(Locale.US, "%.1f", km > 0 ? wh / km : 0));
                    // The unit label follows the same setting; with miles the divisor above has
                    // already converted the distance, so the figure is per mile.
                    viewHolder.avgWhUnitView.setText(" Wh/" + getResources().getString(distUnit == 1 ? R.string.mi : R.string.km));

                    viewHolder.boardNameView.setTextColor(Color.GRAY);
                }
            }
            else
            {
                // Scanned rows show the advertised name, or a placeholder when it is null or
                // empty, then the address and any stored board name in red.
                final String deviceName = deviceEntry.getDevice().getName();
                if (deviceName != null && deviceName.length() > 0)
                {
                    viewHolder.nameView.setText(deviceName);
                }
                else
                {

                    viewHolder.nameView.setText(R.string.unknown_device);
                }
                viewHolder.addressView.setText(deviceEntry.getDevice().getAddress());

                String deviceBoardName = prefs.getString(deviceEntry.getDevice().getAddress(), "");

                if(deviceBoardName != null && !deviceBoardName.equals(""))
                {
                    viewHolder.boardNameView.setText(deviceBoardName);
                }
                else
                {
                    viewHolder.boardNameView.setText("");
                }

                viewHolder.boardNameView.setTextColor(Color.RED);

            }
            return view;
        }
    }

    class DeviceEntry {
        private BluetoothDevice device;
        private String address;

        public DeviceEntry(BluetoothDevice device, String address){
            this.device = device;
            this.address = address;
        }

        public BluetoothDevice getDevice() {
            return device;
        }

        public void setDevice(BluetoothDevice device) {
            this.device = device;
        }

        public String getAddress() {
            return address;
        }
    }

    /**
     * Builds a confirmation dialog that names the board when a name is stored; the text field,
     * preferences and entry go to DeleteConfirmClickListener, which handles the OK button.
     */
    void showDeleteConfirmDialog(final DeviceEntry deviceEntry)
    {
        if(deviceEntry.getDevice() != null)
        {
            // Only stored boards without a scanned device can be deleted
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        final SharedPreferences prefs = getSharedPreferences("VESC_SETTINGS", Context.MODE_PRIVATE);
        String deviceBoardName = prefs.getString(deviceEntry.getAddress(), "");

        if(deviceBoardName != null && !deviceBoardName.equals(""))
        {
            builder.setTitle("Delete info for the board \"" + deviceBoardName + "\".");
            builder.setMessage("Are you sure you really want to delete all settings and Trip infos for the board \"" + deviceBoardName + "\"?\n" +
                    " If you want to continue enter \"Delete\" in the textbox");
        }
        else
        {
            builder.setTitle("Delete info for the unnamed board.");
            builder.setMessage("Are you sure you really want to delete all settings and Trip infos for the unnamed board?\n" +
                    " If you want to continue enter \"Delete\" in the textbox");
        }
        final EditText input = new EditText(this);
        input.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, // Width of TextView
                LinearLayout.LayoutParams.MATCH_PARENT)); // Height of TextView
        // Limits input to 10 characters, which is enough for the word the message asks the user to
        // type.
        input.setFilters(new InputFilter[] {new InputFilter.LengthFilter(10)});
        builder.setView(input);

        // Set up the buttons
        builder.setPositiveButton("OK", new DeleteConfirmClickListener(this, input, prefs, deviceEntry));
        builder.setNegativeButton("Cancel", new DeleteCancelClickListener(this));
        builder.show();
    }

    /**
     * Both branches record the chosen address in Utils before starting the next screen; a stored
     * row opens settings, and a scanned device opens the control screen with its name and address.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        final BluetoothDevice device = deviceAdapter.getEntry(position).getDevice();
        if (device == null) { // stored board without a scanned device

            String address = deviceAdapter.getEntry(position).getAddress();
            Utils.setDeviceAddress(address);
            // launch the Settings-activity
            Intent localIntent = new Intent(getApplicationContext(), Settings.class);
            startActivity(localIntent);
        }
        else
        {
            final Intent intent = new Intent(this, DeviceControlActivity.class);
            intent.putExtra("DEVICE_NAME", device.getName());
            intent.putExtra("DEVICE_ADDRESS", device.getAddress());

            Utils.setDeviceAddress(device.getAddress());
            if (scanning) {
                setScanning(false);
            }
            startActivity(intent);
        }
    }

    /**
     * Starting posts a ScanTimeoutRunnable 10000 ms ahead, sets the flag and begins the LE scan.
     * Stopping clears the flag, ends the scan and removes handler messages with code 0. The flag
     * is updated before invalidateOptionsMenu, so the rebuilt menu shows the matching scan or stop
     * item.
     */
    void setScanning(boolean state) {
        if (state) {
            handler.postDelayed(new ScanTimeoutRunnable(this), 10000);
            scanning = true;
            bluetoothAdapter.startLeScan(scanCallback);
        } else {
            scanning = false;
            bluetoothAdapter.stopLeScan(scanCallback);
            handler.removeMessages(0);
        }
        invalidateOptionsMenu();
    }

    /**
     * Request code 1 is the enable-Bluetooth request made in onResume; if the user declines it,
     * this activity closes.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == 1 && resultCode == RESULT_CANCELED) {
            finish();
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getActionBar().setTitle(R.string.title_devices);
        try {
            // Appends the installed version name to the title; if the package lookup fails, the
            // plain title stays.
            String appName = getActionBar().getTitle() + " V" + this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
            getActionBar().setTitle(appName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        handler = new Handler();


        // Each missing permission is requested separately with its own code, 1 to 3;
        // onRequestPermissionsResult uses the code to pick the message shown when it is refused.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                    1);
        }
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    2);

        }
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    3);

        }

        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
            finish();
        }
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        // Without an adapter nothing on this screen can work, so the activity finishes and returns
        // before anything else is set up.
        if (bluetoothAdapter == null) {
            Toast.makeText(this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        String android_id = null;
        try
        {
            android_id = android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        // The test-device item stays visible only on a device whose ANDROID_ID equals one fixed
        // value; a failed lookup leaves the id null and hides the item.
        if(android_id == null || !android_id.equals("c28ea060b05efd49"))
        {
            MenuItem item = menu.findItem(R.id.test_device);
            item.setVisible(false);
        }
        // This runs again after every invalidateOptionsMenu, so the visible items follow the
        // scanning flag; while scanning, the refresh item shows an indeterminate progress layout
        // as its action view.
        if (!scanning) {
            menu.findItem(R.id.menu_stop).setVisible(false);
            menu.findItem(R.id.menu_scan).setVisible(true);
            menu.findItem(R.id.menu_refresh).setActionView(null);
        } else {
            menu.findItem(R.id.menu_stop).setVisible(true);
            menu.findItem(R.id.menu_scan).setVisible(false);
            menu.findItem(R.id.menu_refresh).setActionView(R.layout.actionbar_indeterminate_progress);
        }
        return true;
    }

    public boolean onOptionsItemSelected(final MenuItem item) {
        final Intent intent;
        switch (item.getItemId()) {
            case R.id.menu_scan:
                // A fresh adapter reloads the stored boards and drops the devices found by the
                // last scan before scanning again.
                deviceAdapter = new DeviceListAdapter();
                setListAdapter(deviceAdapter);
                setScanning(true);
                break;
            case R.id.menu_stop:
                setScanning(false);
                break;
            case R.id.menu_graphs:

                intent = new Intent(getApplicationContext(), FileChooserActivity.class);
                startActivity(intent);
                break;
            // Opens the control screen with a fixed name and address, with no scan needed; here
            // the scan is stopped by calling the adapter directly rather than through setScanning.
            case R.id.test_device:
                intent = new Intent(this, DeviceControlActivity.class);

                String name = "Testdevice";
                String address = "74:DA:EA:B1:5F:F3";

                intent.putExtra("DEVICE_NAME", name);
                intent.putExtra("DEVICE_ADDRESS", address);
                Utils.setDeviceAddress(address);

                if (scanning)
                {
                    bluetoothAdapter.stopLeScan(scanCallback);
                    scanning = false;
                }
                startActivity(intent);
                break;
        }
        return true;
    }

    /**
     * Stopping the scan here keeps scan callbacks from adding rows while the screen is hidden; the
     * list is emptied because onResume builds a new adapter anyway.
     */
    @Override
    protected void onPause() {
        super.onPause();
        setScanning(false);
        deviceAdapter.clearDevices();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Each case matches a request code from onCreate; a refusal only shows an informational
        // dialog, and nothing else about the screen changes.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d("Scan Activity", "coarse location permission granted");
                } else {
                    final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
                    builder.setTitle("Functionality limited");
                    builder.setMessage("Since location access has not been granted, this app will not be able to discover beacons when in the background.");
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.setOnDismissListener(new DeviceScanDismissListener(this));
                    builder.show();
                }
                return;
            }
            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d("Scan Activity", "coarse location permission granted");
                } else {
                    final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
                    builder.setTitle("Functionality limited");
                    builder.setMessage("Since the permission o write to the external stoage has not been granted, this app will not be able to store the realtime data.");
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.setOnDismissListener(new DeviceScanDismissListener(this));
                    builder.show();
                }
                return;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d("Scan Activity", "fine location permission granted");
                } else {
                    final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
                    builder.setTitle("Functionality limited");
                    builder.setMessage("Since the permission to access the fine GPS location has not been granted, this app will not be able to get the current location.");
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.setOnDismissListener(new DeviceScanDismissListener(this));
                    builder.show();
                }
        }
    }

    /**
     * Asks for Bluetooth to be turned on if it is off, and the answer arrives in onActivityResult
     * with code 1. The list is rebuilt and a scan started right away, even while that request is
     * still pending.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if(!bluetoothAdapter.isEnabled())
        {
            if (!bluetoothAdapter.isEnabled())
            {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, 1);
            }
        }
        deviceAdapter = new DeviceListAdapter();
        setListAdapter(deviceAdapter);
        // The long-press listener is set on each resume, together with the new adapter.
        getListView().setOnItemLongClickListener(new ItemLongClickListener(this));
        setScanning(true);
    }
}
