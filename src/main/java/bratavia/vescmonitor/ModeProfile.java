/*
 * Loads one riding mode's limits from preferences into a plain value object, with keys built from
 * the profile id and zero defaults where nothing is stored. Current limits are stored as integers
 * in tenths and become floats on load. The top speed comes either from a stored speed converted by
 * the distance unit, or from a stored ERPM value. Setters change only this in-memory copy and
 * write nothing back.
 */
package bratavia.vescmonitor;

import android.content.SharedPreferences;

class ModeProfile {

    private int profileId;
    private String name;
    private int ppmMode;
    private boolean useMaxWatt;
    private int maxWatt;
    private float maxMotorC;
    private float maxBatteryC;
    private float minMotorC;
    private float minBatteryC;
    private float maxSpeed;

    ModeProfile(SharedPreferences pref, int profileId) {
        this.profileId = profileId;
        // A missing name falls back to "Mode " plus the id, e.g. "Mode 2", and the PPM mode falls
        // back to the NONE control type's ordinal.
        this.name = pref.getString(Utils.getModeKey(profileId, "NAME"), "Mode " + profileId);
        this.ppmMode = pref.getInt(Utils.getModeKey(profileId, "PPM_MODE"), Utils.PpmControlType.PPM_CTRL_TYPE_NONE.ordinal());
        this.useMaxWatt = pref.getBoolean(Utils.getModeKey(profileId, "USE_MAX_WATT"), false);
        this.maxWatt = pref.getInt(Utils.getModeKey(profileId, "MAX_WATT"), 0);
        // Currents are stored as integer tenths, so a stored 355 loads as 35.5; a missing key
        // gives 0.
        this.maxMotorC = pref.getInt(Utils.getModeKey(profileId, "MAX_MOTOR_C"), 0) / 10f;
        this.maxBatteryC = pref.getInt(Utils.getModeKey(profileId, "MAX_BATTERY_C"), 0) / 10f;
        this.minMotorC = pref.getInt(Utils.getModeKey(profileId, "MIN_MOTOR_C"), 0) / 10f;
        this.minBatteryC = pref.getInt(Utils.getModeKey(profileId, "MIN_BATTERY_C"), 0) / 10f;

        // Fallback speed: the stored MAX_ERPM integer divided by Utils.getErpmPerSpeedUnit(); it
        // is used only when no MAX_SPEED is stored.
        float maxSpeedErpm = pref.getInt(Utils.getModeKey(profileId, "MAX_ERPM"), 0) / Utils.getErpmPerSpeedUnit();
        float maxSpeedDynamic = pref.getFloat(Utils.getModeKey(profileId, "MAX_SPEED"), 0L);
        // A stored MAX_SPEED of exactly 0 counts as unset, so the ERPM-derived value is used
        // instead.
        if (maxSpeedDynamic != 0) {
            int distanceUnit = pref.getInt(Utils.getSettingKey("DISTANCE_UNIT"), 0); // 0 = km, 1 = miles
            if (distanceUnit == 1) {
                // With unit 1 the stored speed is divided by 1.60934, e.g. 20 becomes about 12.43;
                // any other unit keeps the stored number unchanged.
                this.maxSpeed = maxSpeedDynamic / 1.60934f;
            } else {
                this.maxSpeed = maxSpeedDynamic;
            }
        } else {
            this.maxSpeed = maxSpeedErpm;
        }

    }

    float getMaxBatteryC() {
        return maxBatteryC;
    }

    void setMaxBatteryC(float maxBatteryC) {
        this.maxBatteryC = maxBatteryC;
    }

    void setMaxWatt(int maxWatt) {
        this.maxWatt = maxWatt;
    }

    void setUseMaxWatt(boolean useMaxWatt) {
        this.useMaxWatt = useMaxWatt;
    }

    float getMaxMotorC() {
        return maxMotorC;
    }

    void setMaxMotorC(float maxMotorC) {
        this.maxMotorC = maxMotorC;
    }

    void setPpmMode(int ppmMode) {
        this.ppmMode = ppmMode;
    }

    float getMaxSpeed() {
        return maxSpeed;
    }

    void setMaxSpeed(float maxSpeed) {
        this.maxSpeed = maxSpeed;
    }

    void setMinBatteryC(float minBatteryC) {
        this.minBatteryC = minBatteryC;
    }

    int getMaxWatt() {
        return maxWatt;
    }

    float getMinBatteryC() {
        return minBatteryC;
    }

    void setMinMotorC(float minMotorC) {
        this.minMotorC = minMotorC;
    }

    float getMinMotorC() {
        return minMotorC;
    }

    String getName() {
        return name;
    }

    int getProfileId() {
        return profileId;
    }

    int getPpmMode() {
        return ppmMode;
    }

    boolean isUseMaxWatt() {
        return useMaxWatt;
    }
}
