package bratavia.vescmonitor;

import java.util.Date;

/**
 * One reading of the controller's live values, as a protocol's parseValues decodes it, and one
 * row of a CSV log, as LineChartActivity reads it back.
 */
class VescValues {
    // Decoded by the protocol classes.
    float tempMosfet;
    float tempMotor;
    /** PCB temperature, sent by the older layout (VescProtocolV3, VescV1PacketDecoder). */
    float tempPcb;
    float currentMotor;
    float currentIn;
    float currentId;
    float currentIq;
    float dutyCycle;
    int rpm;
    float voltageIn;
    float ampHours;
    float ampHoursCharged;
    float wattHours;
    float wattHoursCharged;
    int tachometer;
    int tachometerAbs;
    int faultCode;
    float pidPosition;
    int controllerId;

    // One CSV log row (columns 0 to 6 and 12).
    Date time;
    float temperature;
    float motorAmps;
    float batteryAmps;
    float duty;
    float speed;
    float voltage;
    float watts;
}
