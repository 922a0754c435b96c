/*
 * Adapts the generic VescProtocol hooks to one controller firmware layout by reading fixed byte
 * offsets and mapping numbers to enum constants. parseValues turns a values reply into a new
 * VescValues object, while applyAppStatus and parseStatusFields copy configuration bytes into a
 * shared VescStatus. Every command id, fault code, app type and control type used here is the
 * ordinal of a private enum, so each enum's declaration order is the numeric code compared against
 * message bytes and commands, and must not change. Features this firmware lacks answer with null,
 * false, -1 or an empty array.
 */
package bratavia.vescmonitor;

import android.content.Context;

public class VescFirmwareProtocol extends VescProtocol
{
	@Override
	VescValues parseValues(byte[] data)
	{
		// Reads start at offset 1, so byte 0 is not a value field. Offsets advance by 2 after each
		// 16-bit read and by 4 after each 32-bit read, and the float readers get the scale as
		// their second argument. data must be at least 54 bytes long because data[53] is indexed
		// directly.
		final VescValues vescValues = new VescValues();
		vescValues.tempMosfet = Utils.bufferGetFloat16(data, 10.0f, 1);
		vescValues.tempMotor = Utils.bufferGetFloat16(data, 10.0f, 3);
		vescValues.currentMotor = Utils.bufferGetFloat32(data, 100.0f, 5);
		vescValues.currentIn = Utils.bufferGetFloat32(data, 100.0f, 9);
		vescValues.currentId = Utils.bufferGetFloat32(data, 100.0f, 13);
		vescValues.currentIq = Utils.bufferGetFloat32(data, 100.0f, 17);
		vescValues.dutyCycle = Utils.bufferGetFloat16(data, 10.0f, 21);
		vescValues.rpm = Utils.bufferGetInt32(data, 23);
		vescValues.voltageIn = Utils.bufferGetFloat16(data, 10.0f, 27);
		vescValues.ampHours = Utils.bufferGetFloat32(data, 10000.0f, 29);
		vescValues.ampHoursCharged = Utils.bufferGetFloat32(data, 10000.0f, 33);
        vescValues.wattHours = Utils.bufferGetFloat32(data, 10000.0f, 37);
        vescValues.wattHoursCharged = Utils.bufferGetFloat32(data, 10000.0f, 41);
        vescValues.tachometer = Utils.bufferGetInt32(data, 45);
        vescValues.tachometerAbs = Utils.bufferGetInt32(data, 49);
        vescValues.faultCode = Utils.toUnsigned(data[53]);
		return vescValues;
	}
	
    /**
     * Ordinal equals the fault number: 0 for none, 1 for over voltage, up to 6 for motor over
     * temperature.
     */
    private enum FaultCode {
        FAULT_CODE_NONE,
        FAULT_CODE_OVER_VOLTAGE,
        FAULT_CODE_UNDER_VOLTAGE,
        FAULT_CODE_DRV,
        FAULT_CODE_ABS_OVER_CURRENT,
        FAULT_CODE_OVER_TEMP_FET,
        FAULT_CODE_OVER_TEMP_MOTOR
    };
    
 	@Override
 	String getFaultMessage(int faultCode)
 	{
        // Compared by ordinal against the raw number; e.g. 4 returns the absolute over-current
        // text. Code 0 still gets an "Error :" prefix, and anything outside 0–6 returns the
        // unknown-fault text.
        if (faultCode == FaultCode.FAULT_CODE_NONE.ordinal()) {
        	return "Error : FAULT_CODE_NONE";
        } else if (faultCode == FaultCode.FAULT_CODE_OVER_VOLTAGE.ordinal()) {
        	return "Error : FAULT_CODE_OVER_VOLTAGE";
        } else if (faultCode == FaultCode.FAULT_CODE_UNDER_VOLTAGE.ordinal()) {
        	return "Error : FAULT_CODE_UNDER_VOLTAGE";
        } else if (faultCode == FaultCode.FAULT_CODE_DRV.ordinal()) {
        	return "Error : FAULT_CODE_DRV";
        } else if (faultCode == FaultCode.FAULT_CODE_ABS_OVER_CURRENT.ordinal()) {
        	return "Error : FAULT_CODE_ABS_OVER_CURRENT";
        } else if (faultCode == FaultCode.FAULT_CODE_OVER_TEMP_FET.ordinal()) {
        	return "Error : FAULT_CODE_OVER_TEMP_FET";
        } else if (faultCode == FaultCode.FAULT_CODE_OVER_TEMP_MOTOR.ordinal()) {
        	return "Error : FAULT_CODE_OVER_TEMP_MOTOR";
        } else return "Error : Unknown fault";
 	}

 	@Override
 	String getAdcModeName(int appMode, boolean longName)
 	{
 		// No mode names for this firmware; callers receive null for every mode.
 		return null; 
 	}
 	
    /**
     * Ordinal matches the app number read at offset 13, e.g. 1 PPM, 4 PPM with UART, 6 nunchuk, 7
     * NRF.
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
    };
    
 	@Override
 	void applyAppStatus(VescStatus status, Context context, byte[] vescMessage)
 	{
        // Byte 1 holds the controller id. The message must be at least 113 bytes, since byte 112
        // is read unconditionally.
        status.controllerId = vescMessage[1];

        // fixed offsets in the app configuration packet
        final byte appToUse = vescMessage[13];
        final byte ppm_ctrl_used = vescMessage[14];
        final byte chuk_ctrl_used = vescMessage[112];
        
        // Nunchuk and NRF share the nunchuk control byte from offset 112; PPM and PPM-with-UART
        // use the byte at 14. Any other app, such as ADC or UART, leaves both the remote type and
        // controlType unchanged.
        if ((appToUse == AppType.APP_NUNCHUK.ordinal()
                || appToUse == AppType.APP_NRF.ordinal())) {
            Utils.setRemoteType(true, false, context);
            status.controlType = chuk_ctrl_used;
        } else if (appToUse == AppType.APP_PPM.ordinal()
                || appToUse == AppType.APP_PPM_UART.ordinal()) {
            Utils.setRemoteType(false, false, context);
            status.controlType = ppm_ctrl_used;      
        }	
 	}
 	
 	/**
 	 * Nothing beyond applyAppStatus is taken from the message for this firmware.
 	 */
 	@Override
 	void applyExtraStatus(VescStatus status, Context context, byte[] vescMessage)
 	{
 	}
 	
 	@Override
 	void parseStatusFields(VescStatus status, byte[] vescMessage)
 	{
        // Offsets step by four bytes per float; the skipped offsets (21, 25, 33–49, 61, 81, 85)
        // are fields left unread. maxErpm and motorPoles arrive as floats and are truncated by the
        // int cast, so 6.9 becomes 6.
        status.maxMotorCurrent = Utils.readFloat(vescMessage, 5);
        status.minMotorCurrent = Utils.readFloat(vescMessage, 9);
        status.maxBatteryCurrent = Utils.readFloat(vescMessage, 13);
        status.minBatteryCurrent = Utils.readFloat(vescMessage, 17);
        status.maxErpm = (int) Utils.readFloat(vescMessage, 29);
        status.batteryCutStart = Utils.readFloat(vescMessage, 53);
        status.batteryCutEnd = Utils.readFloat(vescMessage, 57);
        status.fetTempStart = Utils.readFloat(vescMessage, 65);
        status.fetTempEnd = Utils.readFloat(vescMessage, 69);
        status.motorTempStart = Utils.readFloat(vescMessage, 73);
        status.motorTempEnd = Utils.readFloat(vescMessage, 77);
        status.motorPoles = (int) Utils.readFloat(vescMessage, 89);

 	}
 	
 	@Override
 	byte[] buildPacket(Context context, int speedModeId)
 	{
		// No packet is built here; callers get null for any speed mode id.
		return null;
 	}

 	/**
 	 * Ordinal is the command number: GET_VALUES is 4, GET_MCCONF 14, GET_APPCONF 17, TERMINAL_CMD
 	 * 20, PRINT 21, FORWARD_CAN 34. Inserting or reordering a constant shifts every later number.
 	 */
 	private enum CommandType
	{
 		COMM_FW_VERSION,
 		COMM_JUMP_TO_BOOTLOADER,
 		COMM_ERASE_NEW_APP,
 		COMM_WRITE_NEW_APP_DATA,
 		COMM_GET_VALUES,
 		COMM_SET_DUTY,
 		COMM_SET_CURRENT,
 		COMM_SET_CURRENT_BRAKE,
 		COMM_SET_RPM,
 		COMM_SET_POS,
 		COMM_SET_HANDBRAKE,
 		COMM_SET_DETECT,      
 		COMM_SET_SERVO_POS,
 		COMM_SET_MCCONF,
 		COMM_GET_MCCONF,
 		COMM_GET_MCCONF_DEFAULT,
 		COMM_SET_APPCONF,
 		COMM_GET_APPCONF,
 		COMM_GET_APPCONF_DEFAULT,
 		COMM_SAMPLE_PRINT,
 		COMM_TERMINAL_CMD,
 		COMM_PRINT,
 		COMM_ROTOR_POSITION,
 		COMM_EXPERIMENT_SAMPLE,
 		COMM_DETECT_MOTOR_PARAM,
 		COMM_DETECT_MOTOR_R_L,
 		COMM_DETECT_MOTOR_FLUX_LINKAGE,
 		COMM_DETECT_ENCODER,
 		COMM_DETECT_HALL_FOC,
 		COMM_REBOOT,
 		COMM_ALIVE,
 		COMM_GET_DECODED_PPM,
 		COMM_GET_DECODED_ADC,
 		COMM_GET_DECODED_CHUK,
 		COMM_FORWARD_CAN,
 		COMM_SET_CHUCK_DATA,
 		COMM_CUSTOM_APP_DATA,
 		COMM_NRF_START_PAIRING
	}

    /**
     * Ordinals 0–2 are the nunchuk control numbers named by getChuckControlName.
     */
    private enum ChuckCtrlType
    {
        CHUK_CTRL_TYPE_NONE,
        CHUK_CTRL_TYPE_CURRENT,
        CHUK_CTRL_TYPE_CURRENT_NOREV
    };
    
    /**
     * Ordinals 0–7 are the PPM control numbers named by getPpmControlName.
     */
    private enum PpmCtrlType
    {
        PPM_CTRL_TYPE_NONE,
        PPM_CTRL_TYPE_CURRENT,
        PPM_CTRL_TYPE_CURRENT_NOREV,
        PPM_CTRL_TYPE_CURRENT_NOREV_BRAKE,
        PPM_CTRL_TYPE_DUTY,
        PPM_CTRL_TYPE_DUTY_NOREV,
        PPM_CTRL_TYPE_PID,
        PPM_CTRL_TYPE_PID_NOREV
    };
 	
    @Override
    String getChuckControlName(int control_type, boolean useLongText)
    {
        // Long and short labels for the same three ordinals; any other value returns "Unknown" in
        // both branches.
        if(useLongText)
        {
            if (control_type == ChuckCtrlType.CHUK_CTRL_TYPE_NONE.ordinal()) {
                return "Disabled";
            } else if (control_type == ChuckCtrlType.CHUK_CTRL_TYPE_CURRENT.ordinal()) {
                return "Current with Reverse";
            } else if (control_type == ChuckCtrlType.CHUK_CTRL_TYPE_CURRENT_NOREV.ordinal()) {
                return "Current";
            }
            return "Unknown";
        }
        else
        {
            if (control_type == ChuckCtrlType.CHUK_CTRL_TYPE_NONE.ordinal()) {
                return "Disabled";
            } else if (control_type == ChuckCtrlType.CHUK_CTRL_TYPE_CURRENT.ordinal()) {
                return "Cur w Rev";
            } else if (control_type == ChuckCtrlType.CHUK_CTRL_TYPE_CURRENT_NOREV.ordinal()) {
                return "Cur";
            }
            return "Unknown";
        }
    }
    
    @Override
    String getPpmControlName(int control_type, boolean useLongText)
    {
    	// Same numbering in both branches; e.g. 3 gives "Current no Rev. with Break" or "Cur n R w
    	// Br", and any value outside 0–7 gives "Unknown".
    	if(useLongText)
    	{
            if (control_type == PpmCtrlType.PPM_CTRL_TYPE_NONE.ordinal()) {
                return "Disabled";
            } else if (control_type == PpmCtrlType.PPM_CTRL_TYPE_CURRENT.ordinal()) {
                return "Current (with Reverse)";
            } else if (control_type == PpmCtrlType.PPM_CTRL_TYPE_CURRENT_NOREV.ordinal()) {
                return "Current no Reverse";
            } else if (control_type == PpmCtrlType.PPM_CTRL_TYPE_CURRENT_NOREV_BRAKE.ordinal()) {
                return "Current no Rev. with Break";
            } else if (control_type == PpmCtrlType.PPM_CTRL_TYPE_DUTY.ordinal()) {
                return "Duty (with Reverse)";
            } else if (control_type == PpmCtrlType.PPM_CTRL_TYPE_DUTY_NOREV.ordinal()) {
                return "Duty no Reverse";
            } else if (control_type == PpmCtrlType.PPM_CTRL_TYPE_PID.ordinal()) {
                return "PID (with Reverse)";
            } else if (control_type == PpmCtrlType.PPM_CTRL_TYPE_PID_NOREV.ordinal()) {
                return "PID no Reverse";
            }
            return "Unknown";
    	}
    	else
    	{
            if (control_type == PpmCtrlType.PPM_CTRL_TYPE_NONE.ordinal()) {
                return "Disabled";
            } else if (control_type == PpmCtrlType.PPM_CTRL_TYPE_CURRENT.ordinal()) {
                return "Cur";
            } else if (control_type == PpmCtrlType.PPM_CTRL_TYPE_CURRENT_NOREV.ordinal()) {
                return "Cur n R";
            } else if (control_type == PpmCtrlType.PPM_CTRL_TYPE_CURRENT_NOREV_BRAKE.ordinal()) {
                return "Cur n R w Br";
            } else if (control_type == PpmCtrlType.PPM_CTRL_TYPE_DUTY.ordinal()) {
                return "Duty";
            } else if (control_type == PpmCtrlType.PPM_CTRL_TYPE_DUTY_NOREV.ordinal()) {
                return "Duty n R";
            } else if (control_type == PpmCtrlType.PPM_CTRL_TYPE_PID.ordinal()) {
                return "PID";
            } else if (control_type == PpmCtrlType.PPM_CTRL_TYPE_PID_NOREV.ordinal()) {
                return "PID n R";
            }
            return "Unknown";
    	}
    }
 
    @Override
    Enum[] getAdcModes()
    {
    	// Empty, so no ADC modes are listed for this firmware.
    	return new Enum[] {};
    }
    
    @Override
    Enum[] getChuckControlTypes()
    {
    	// All three types, in ordinal order.
    	return ChuckCtrlType.values();
    }

    @Override
    boolean isSpeedModeCommand(int command)
    {
    	// No speed-mode command exists here, matching getSpeedModeCommand's -1.
    	return false;	
    }

    @Override
    Enum[] getPpmControlTypes()
    {
    	// Only five of the eight types, with NONE listed last; CURRENT_NOREV, DUTY_NOREV and
    	// PID_NOREV are left out, though getPpmControlName still names them.
    	return new Enum[] {PpmCtrlType.PPM_CTRL_TYPE_CURRENT, 
    					   PpmCtrlType.PPM_CTRL_TYPE_CURRENT_NOREV_BRAKE,
    					   PpmCtrlType.PPM_CTRL_TYPE_DUTY,
    					   PpmCtrlType.PPM_CTRL_TYPE_PID,
    					   PpmCtrlType.PPM_CTRL_TYPE_NONE};
    }


	@Override
	int getMcConfCommand() 
	{
		// Ordinal 14 of CommandType.
		return CommandType.COMM_GET_MCCONF.ordinal();
	}

	@Override
	int getAppConfCommand()
	{
		// Ordinal 17.
		return CommandType.COMM_GET_APPCONF.ordinal();
	}
	
	@Override
	boolean isAppConfCommand(int command)
	{
		// The is...Command checks compare a received number with the same ordinals the getters
		// return, here 17.
		return (command == CommandType.COMM_GET_APPCONF.ordinal());
	}
	
	@Override
	boolean isMcConfCommand(int command)
	{
		return (command == CommandType.COMM_GET_MCCONF.ordinal());
	}
	
	@Override
	boolean isPrintCommand(int command)
	{
		// Ordinal 21.
		return (command == CommandType.COMM_PRINT.ordinal());
	}

	@Override
	boolean isGetValuesCommand(int command)
	{
		// Ordinal 4.
		return (command == CommandType.COMM_GET_VALUES.ordinal());
	}
	
	@Override
	boolean isSetMotorTypeCommand(int command)
	{
		return false;
	}
	
	@Override
	int getSetMotorTypeCommand() 
	{
		// -1 lies outside every CommandType ordinal, so it can never equal a real command number.
		return -1;
	}
	
	@Override
	int getSetConfAsDefaultCommand()
	{
		// -1 as well: no set-as-default command.
		return -1;
	}

	@Override
	int getTerminalCommand() 
	{
		// Ordinal 20.
		return CommandType.COMM_TERMINAL_CMD.ordinal();
	}
	
	@Override
	int getForwardCanCommand()
	{
		// Ordinal 34.
		return CommandType.COMM_FORWARD_CAN.ordinal();
	}
	
	@Override
	int getSpeedModeCommand()
	{
		// -1, consistent with isSpeedModeCommand and buildPacket.
		return -1;
	}

}
