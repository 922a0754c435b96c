/*
 * Fills a list with one row per ModeProfile, showing its name, control mode, current limits, an
 * optional wattage limit and its max speed. The firmware version, distance unit and nunchuk or ADC
 * flags are read from preferences once, in the constructor. A change to those settings needs a new
 * adapter before it shows. Rows are reused through a ViewHolder kept in each view's tag.
 */
package bratavia.vescmonitor;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ModeListAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<ModeProfile> items = new ArrayList<>();
    /**
     * This is the index saved by the distance unit spinner. Only 1 switches the speed title to
     * mi/h.
     */
    int distanceUnit = 0;
    VescProtocol firmware;
    boolean isNunchuk = false;
    boolean isAdc = false;

    public ModeListAdapter(Context context, List<ModeProfile> items) {
        this.items = items;
        inflater = LayoutInflater.from(context);
        SharedPreferences prefs = context.getSharedPreferences("VESC_SETTINGS", Context.MODE_PRIVATE);
        // The firmware version decides which names the control mode numbers are turned into.
        firmware = Utils.parseFirmwareVersion(prefs.getString(Utils.getSettingKey("FIRWMWARE_VERSION"),""));
        distanceUnit = prefs.getInt(Utils.getSettingKey("DISTANCE_UNIT"), 0);
        isNunchuk = prefs.getBoolean(Utils.getSettingKey("IS_NUNCHUK"), false);
        isAdc = prefs.getBoolean(Utils.getSettingKey("IS_ADC"), false);
    }


    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The item's position is used as its id.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        final ViewHolder holder;

        // A new row is inflated and its views are looked up once. Reused rows take the holder from
        // their tag instead.
        if (view == null) {
            view = inflater.inflate(R.layout.list_row_mode, null);

            holder = new ViewHolder();
            holder.name = view.findViewById(R.id.modeName);
            holder.ppmType = view.findViewById(R.id.modePpmType);
            holder.motorMax = view.findViewById(R.id.modeMotorMax);
            holder.motorMin = view.findViewById(R.id.modeMotorMin);
            holder.batteryMax = view.findViewById(R.id.modeBatteryMax);
            holder.batteryMin = view.findViewById(R.id.modeBatteryMin);
            holder.maxWattsTitle = view.findViewById(R.id.modeMaxWattsTitel);
            holder.maxWatts = view.findViewById(R.id.modeMaxWatts);
            holder.maxWattsUnit = view.findViewById(R.id.modeMaxWattsUnit);
            holder.maxSpeed = view.findViewById(R.id.modeMaxSpeed);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // Profile id 0 is shown as "Default". Other profiles show as, for example, "2 : Race".
        if(items.get(i).getProfileId() == 0)
            holder.name.setText("Default");
        else
            holder.name.setText(items.get(i).getProfileId()+ " : " + items.get(i).getName());

        // Nunchuk wins over ADC, so when both flags are set the nunchuk names are used. When
        // neither is set, the PPM names are used.
        if(isNunchuk) {
            holder.ppmType.setText(firmware.getChuckControlName(items.get(i).getPpmMode(), false));
        }else{
            if(isAdc){
                holder.ppmType.setText(firmware.getAdcModeName(items.get(i).getPpmMode(), false));
            }else{
                holder.ppmType.setText(firmware.getPpmControlName(items.get(i).getPpmMode(), false));
            }
        }

        holder.motorMax.setText(String.valueOf(items.get(i).getMaxMotorC()));
        holder.motorMin.setText(String.valueOf(items.get(i).getMinMotorC()));
        holder.batteryMax.setText(String.valueOf(items.get(i).getMaxBatteryC()));
        holder.batteryMin.setText(String.valueOf(items.get(i).getMinBatteryC()));

        // Rows are reused, so both branches set all three wattage fields, and no text is left over
        // from an earlier row.
        if(!items.get(i).isUseMaxWatt()) {
            holder.maxWatts.setText("");
            holder.maxWattsTitle.setText("");
            holder.maxWattsUnit.setText("");
        }else{
            holder.maxWattsTitle.setText(R.string.maxWatt);
            holder.maxWatts.setText(String.valueOf(items.get(i).getMaxWatt()));
            holder.maxWattsUnit.setText(" W");
        }

        // Locale.US forces a dot as the decimal mark, so 25.46 shows as "25.5".
        holder.maxSpeed.setText(String.format(Locale.US, "%.1f", items.get(i).getMaxSpeed()));

        // This title is looked up on every call because it is not held in the ViewHolder.
        TextView maxSpeedTitle = view.findViewById(R.id.modeMaxSpeedTitel);
        maxSpeedTitle.setText(distanceUnit == 1 ? "Max mi/h" : "Max km/h");

        return view;
    }

    static class ViewHolder {
        TextView name;
        TextView ppmType;
        TextView motorMax;
        TextView motorMin;
        TextView batteryMax;
        TextView batteryMin;
        TextView maxWatts;
        TextView maxWattsTitle;
        TextView maxWattsUnit;
        TextView maxSpeed;
    }
}
