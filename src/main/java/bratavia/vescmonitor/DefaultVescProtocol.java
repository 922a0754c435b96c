/*
 * Decodes this protocol variant's byte messages and supplies its command numbers, which are the
 * ordinal positions of the private enums, so reordering or inserting an enum constant changes the
 * numbers sent and recognized. parseValues turns a values reply into VescValues, while
 * parseStatusFields and applyAppStatus fill a VescStatus from configuration replies. The name
 * methods turn stored ordinals into display labels. Speed mode, motor type and ADC modes have no
 * entries in this variant, so their methods return -1, false, null or an empty array.
 */
package bratavia.vescmonitor;

import android.content.Context;

public class DefaultVescProtocol extends VescProtocol {
	/**
	 * Command ids are these ordinals: COMM_GET_VALUES is 4, COMM_GET_MCCONF 14, COMM_GET_APPCONF
	 * 17, COMM_TERMINAL_CMD 20, COMM_PRINT 21 and COMM_FORWARD_CAN 34, so the constants must stay
	 * in this order.
	 */
	private enum CommandType {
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
		COMM_NRF_START_PAIRING,
	};

	/**
	 * Ordinals are the stored PPM control values, 0 for PPM_CTRL_TYPE_NONE up to 7 for
	 * PPM_CTRL_TYPE_PID_NOREV, and they are compared against raw message bytes and caller values.
	 */
	private enum PpmControlType {
		PPM_CTRL_TYPE_NONE,
		PPM_CTRL_TYPE_CURRENT,
		PPM_CTRL_TYPE_CURRENT_NOREV,
		PPM_CTRL_TYPE_CURRENT_NOREV_BRAKE,
		PPM_CTRL_TYPE_DUTY,
		PPM_CTRL_TYPE_DUTY_NOREV,
		PPM_CTRL_TYPE_PID,
		PPM_CTRL_TYPE_PID_NOREV
	};

	private enum ChuckControlType {
		CHUK_CTRL_TYPE_NONE,
		CHUK_CTRL_TYPE_CURRENT,
		CHUK_CTRL_TYPE_CURRENT_NOREV
	};

	/**
	 * The fault byte of a values reply is matched against these ordinals, 0 through 6.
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

	/**
	 * The app type byte at message index 14 is matched against these ordinals, for example 1 for
	 * APP_PPM, 6 for APP_NUNCHUK and 7 for APP_NRF.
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
		APP_CUSTOM,
	};

	@Override
	VescValues parseValues(byte[] message) {

		// Byte 0 is skipped, so fields start at index 1. Each 16-bit field advances the offset by
		// 2 and each 32-bit field by 4. The float readers get a factor per field: 10 for
		// temperatures, duty and input voltage, 100 for currents, 10000 for charge and energy.
		VescValues result = new VescValues();
		
		result.tempMosfet = Utils.bufferGetFloat16(message, 10.0f, 1);
		result.tempMotor = Utils.bufferGetFloat16(message, 10.0f, 3);
		result.currentMotor = Utils.bufferGetFloat32(message, 100.0f, 5);
		result.currentIn = Utils.bufferGetFloat32(message, 100.0f, 9);
		result.currentId = Utils.bufferGetFloat32(message, 100.0f, 13);
		result.currentIq = Utils.bufferGetFloat32(message, 100.0f, 17);
		result.dutyCycle = Utils.bufferGetFloat16(message, 10.0f, 21);
		result.rpm = Utils.bufferGetInt32(message, 23);
		result.voltageIn = Utils.bufferGetFloat16(message, 10.0f, 27);
		result.ampHours = Utils.bufferGetFloat32(message, 10000.0f, 29);
		result.ampHoursCharged = Utils.bufferGetFloat32(message, 10000.0f, 33);
		result.wattHours = Utils.bufferGetFloat32(message, 10000.0f, 37);
		result.wattHoursCharged = Utils.bufferGetFloat32(message, 10000.0f, 41);
		result.tachometer = Utils.bufferGetInt32(message, 45);
		result.tachometerAbs = Utils.bufferGetInt32(message, 49);
		// Direct indexing here means a message shorter than 54 bytes throws
		// ArrayIndexOutOfBoundsException.
		result.faultCode = Utils.toUnsigned(message[53]);
		
		return result;
	}
	
	@Override
	String getFaultMessage(int fault) {
		// Compares against ordinals in enum order, so fault 3 gives the FAULT_CODE_DRV text. Fault
		// 7 or any negative value falls through to the unknown message, and even 0 returns text
		// starting with "Error".
		if (fault == FaultCode.FAULT_CODE_NONE.ordinal()) {
			return "Error : FAULT_CODE_NONE";
		} else if (fault == FaultCode.FAULT_CODE_OVER_VOLTAGE.ordinal()) {
			return "Error : FAULT_CODE_OVER_VOLTAGE";
		} else if (fault == FaultCode.FAULT_CODE_UNDER_VOLTAGE.ordinal()) {
			return "Error : FAULT_CODE_UNDER_VOLTAGE";
		} else if (fault == FaultCode.FAULT_CODE_DRV.ordinal()) {
			return "Error : FAULT_CODE_DRV";
		} else if (fault == FaultCode.FAULT_CODE_ABS_OVER_CURRENT.ordinal()) {
			return "Error : FAULT_CODE_ABS_OVER_CURRENT";
		} else if (fault == FaultCode.FAULT_CODE_OVER_TEMP_FET.ordinal()) {
			return "Error : FAULT_CODE_OVER_TEMP_FET";
		} else if (fault == FaultCode.FAULT_CODE_OVER_TEMP_MOTOR.ordinal()) {
			return "Error : FAULT_CODE_OVER_TEMP_MOTOR";
		}
		
		return "Error : Unknown fault";
	}

	@Override
	String getAdcModeName(int value, boolean longName) {
		// Returns null for every value, in line with the empty array from getAdcModes.
		return null;
	}

	@Override
	boolean isMcConfCommand(int commandType) {
		// The is* checks and get*Command methods use the same ordinals, so
		// isMcConfCommand(getMcConfCommand()) is true, with both at 14.
		return (commandType == CommandType.COMM_GET_MCCONF.ordinal());
	}

	@Override
	boolean isAppConfCommand(int commandType) {
		return (commandType == CommandType.COMM_GET_APPCONF.ordinal());
	}

	@Override
	boolean isGetValuesCommand(int commandType) {
		return (commandType == CommandType.COMM_GET_VALUES.ordinal());
	}

	@Override
	boolean isPrintCommand(int commandType) {
		return (commandType == CommandType.COMM_PRINT.ordinal());
	}

	@Override
	boolean isSetMotorTypeCommand(int commandType) {
		return false;
	}

	@Override
	int getForwardCanCommand() {
		return CommandType.COMM_FORWARD_CAN.ordinal();
	}

	@Override
	int getMcConfCommand() {
		return CommandType.COMM_GET_MCCONF.ordinal();
	}

	@Override
	int getAppConfCommand() {
		return CommandType.COMM_GET_APPCONF.ordinal();
	}

	@Override
	int getTerminalCommand() {
		return CommandType.COMM_TERMINAL_CMD.ordinal();
	}

	@Override
	int getSpeedModeCommand() {
		// -1 is below every ordinal, so it never matches a received command type.
		return -1;
	}

	@Override
	int getSetConfAsDefaultCommand() {
		return -1;
	}

	@Override
	int getSetMotorTypeCommand() {
		return -1;
	}

	@Override
	boolean isSpeedModeCommand(int commandType) {
		return false;
	}

	@Override
	Enum[] getAdcModes() {
		return new Enum[0];
	}

	@Override
	Enum[] getPpmControlTypes() {
		// Returns a subset in display order rather than ordinal order: position 0 holds ordinal 1
		// and position 4 holds ordinal 0. A position in this array is therefore not the stored
		// value; ordinal() gives that.
		return new Enum[]{PpmControlType.PPM_CTRL_TYPE_CURRENT, PpmControlType.PPM_CTRL_TYPE_CURRENT_NOREV_BRAKE,
				PpmControlType.PPM_CTRL_TYPE_DUTY, PpmControlType.PPM_CTRL_TYPE_PID,
				PpmControlType.PPM_CTRL_TYPE_NONE};
	}

	@Override
	Enum[] getChuckControlTypes() {
		// All three constants in ordinal order, so an array index equals the stored value.
		return ChuckControlType.values();
	}

	@Override
	String getPpmControlName(int value, boolean longName) {
		// value is an ordinal, and longName picks the full label over the abbreviation; for
		// example, 3 gives "Current no Rev. with Break" or "Cur n R w Br". Values outside 0 to 7
		// reach "Unknown".
		if (longName) {
			if (value == PpmControlType.PPM_CTRL_TYPE_NONE.ordinal()) {
				return "Disabled";
			} else if (value == PpmControlType.PPM_CTRL_TYPE_CURRENT.ordinal()) {
				return "Current (with Reverse)";
			} else if (value == PpmControlType.PPM_CTRL_TYPE_CURRENT_NOREV.ordinal()) {
				return "Current no Reverse";
			} else if (value == PpmControlType.PPM_CTRL_TYPE_CURRENT_NOREV_BRAKE.ordinal()) {
				return "Current no Rev. with Break";
			} else if (value == PpmControlType.PPM_CTRL_TYPE_DUTY.ordinal()) {
				return "Duty (with Reverse)";
			} else if (value == PpmControlType.PPM_CTRL_TYPE_DUTY_NOREV.ordinal()) {
				return "Duty no Reverse";
			} else if (value == PpmControlType.PPM_CTRL_TYPE_PID.ordinal()) {
				return "PID (with Reverse)";
			} else if (value == PpmControlType.PPM_CTRL_TYPE_PID_NOREV.ordinal()) {
				return "PID no Reverse";
			}
		} else {
			if (value == PpmControlType.PPM_CTRL_TYPE_NONE.ordinal()) {
				return "Disabled";
			} else if (value == PpmControlType.PPM_CTRL_TYPE_CURRENT.ordinal()) {
				return "Cur";
			} else if (value == PpmControlType.PPM_CTRL_TYPE_CURRENT_NOREV.ordinal()) {
				return "Cur n R";
			} else if (value == PpmControlType.PPM_CTRL_TYPE_CURRENT_NOREV_BRAKE.ordinal()) {
				return "Cur n R w Br";
			} else if (value == PpmControlType.PPM_CTRL_TYPE_DUTY.ordinal()) {
				return "Duty";
			} else if (value == PpmControlType.PPM_CTRL_TYPE_DUTY_NOREV.ordinal()) {
				return "Duty n R";
			} else if (value == PpmControlType.PPM_CTRL_TYPE_PID.ordinal()) {
				return "PID";
			} else if (value == PpmControlType.PPM_CTRL_TYPE_PID_NOREV.ordinal()) {
				return "PID n R";
			}
		}
		return "Unknown";
	}

	@Override
	String getChuckControlName(int value, boolean longName) {
		// Same scheme for the three chuck types; values outside 0 to 2 return "Unknown".
		if (longName) {
			if (value == ChuckControlType.CHUK_CTRL_TYPE_NONE.ordinal()) {
				return "Disabled";
			} else if (value == ChuckControlType.CHUK_CTRL_TYPE_CURRENT.ordinal()) {
				return "Current with Reverse";
			} else if (value == ChuckControlType.CHUK_CTRL_TYPE_CURRENT_NOREV.ordinal()) {
				return "Current";
			}
		} else {
			if (value == ChuckControlType.CHUK_CTRL_TYPE_NONE.ordinal()) {
				return "Disabled";
			} else if (value == ChuckControlType.CHUK_CTRL_TYPE_CURRENT.ordinal()) {
				return "Cur w Rev";
			} else if (value == ChuckControlType.CHUK_CTRL_TYPE_CURRENT_NOREV.ordinal()) {
				return "Cur";
			}
		}
		return "Unknown";
	}

	@Override
	void applyAppStatus(VescStatus status, Context context, byte[] message) {
		// Reads fixed indices up to 121, so the message needs at least 122 bytes.
		status.controllerId = message[1];

		// Bytes are signed, which still matches here because the ordinals compared are all small
		// and positive.
		byte appType = message[14];
		byte ppmControl = message[15];
		byte chuckControl = message[121];
		// App types 6 and 7 take the control type from index 121, while 1 and 4 take it from index
		// 15. Any other app type leaves both controlType and the remote type setting unchanged.
		if (appType == AppType.APP_NUNCHUK.ordinal() || appType == AppType.APP_NRF.ordinal()) {
			Utils.setRemoteType(true, false, context);
			status.controlType = chuckControl;
		} else if (appType == AppType.APP_PPM.ordinal() || appType == AppType.APP_PPM_UART.ordinal()) {
			Utils.setRemoteType(false, false, context);
			status.controlType = ppmControl;
		}
	}

	@Override
	void applyExtraStatus(VescStatus status, Context context, byte[] message) {
		// nothing to apply for this protocol
	}

	@Override
	void parseStatusFields(VescStatus status, byte[] message) {
		// Each setting is a float read at a fixed offset; the offsets between the ones read here
		// are skipped.
		status.maxMotorCurrent = Utils.readFloat(message, 5);
		status.minMotorCurrent = Utils.readFloat(message, 9);
		status.maxBatteryCurrent = Utils.readFloat(message, 13);
		status.minBatteryCurrent = Utils.readFloat(message, 17);
		// The int casts truncate toward zero, so 59999.9 becomes 59999.
		status.maxErpm = (int) Utils.readFloat(message, 29);
		status.batteryCutStart = Utils.readFloat(message, 53);
		status.batteryCutEnd = Utils.readFloat(message, 57);
		status.fetTempStart = Utils.readFloat(message, 65);
		status.fetTempEnd = Utils.readFloat(message, 69);
		status.motorTempStart = Utils.readFloat(message, 73);
		status.motorTempEnd = Utils.readFloat(message, 77);
		status.mcConfValueAt93 = (int) Utils.readFloat(message, 93);
	}

	@Override
	byte[] buildPacket(Context context, int speedModeId) {
		// Returns null for every speed mode id, in line with getSpeedModeCommand returning -1.
		return null;
	}
}
