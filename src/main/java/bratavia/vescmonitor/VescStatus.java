package bratavia.vescmonitor;

/**
 * What the board reports about its set-up: the motor configuration limits (parseStatusFields),
 * the app configuration (applyAppStatus) and the active drive mode (applyExtraStatus).
 */
class VescStatus {
    // Motor configuration limits; applyExtraStatus also reports those of the active mode.
    float maxMotorCurrent;
    float minMotorCurrent;
    float maxBatteryCurrent;
    float minBatteryCurrent;
    int maxErpm;
    float batteryCutStart;
    float batteryCutEnd;
    float fetTempStart;
    float fetTempEnd;
    float motorTempStart;
    float motorTempEnd;
    int maxWatt;
    int motorPoles;
    /** The motor configuration's value at offset 93 (DefaultVescProtocol, VescDataDecoder). */
    int mcConfValueAt93;

    // App configuration.
    int controllerId;
    int controlType;

    // Active drive mode.
    int speedMode;
    int speedModeOption;
    boolean useMaxWatt;
    /** False when maxWatt / 60 is above maxBatteryCurrent. */
    boolean maxWattValid;
    float throttleExp;
    float throttleExpBrake;
    int throttleExpMode;
    int brakingPidMode;
    boolean useCruiseControlPid;
    float cruiseControlKp;
    float cruiseControlKi;
    float cruiseControlKd;
    boolean useThrottleCurve;
    float tcY1;
    float tcY2;
    float tcY3;
    float tcX1;
    float tcX2;
    float tcX3;
    float tcBezierPos;
    float tcNY1;
    float tcNY2;
    float tcNY3;
    float tcNX1;
    float tcNX2;
    float tcNX3;
    float tcBezierNeg;
}
