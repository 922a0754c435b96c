/*
 * Abstract base for one protocol variant. It decodes raw byte messages into VescValues and
 * VescStatus, recognizes incoming command types, supplies outgoing command ids and turns stored
 * enum values into labels. DefaultVescProtocol implements it with command ids taken from enum
 * ordinals.
 */
package bratavia.vescmonitor;

import android.content.Context;

/**
 * Each protocol variant maps command ints to its own numbering. Commands a variant lacks are
 * reported as -1 by their get*Command methods, and isSetMotorTypeCommand or isSpeedModeCommand can
 * always return false.
 */
public abstract class VescProtocol {

	/**
	 * Each subclass sets where fields sit in the message; the default starts reading at index 1.
	 */
	abstract VescValues parseValues(byte[] message);

	abstract String getFaultMessage(int fault);

	abstract String getAdcModeName(int value, boolean longName);

	abstract boolean isMcConfCommand(int commandType);

	abstract boolean isAppConfCommand(int commandType);

	abstract boolean isGetValuesCommand(int commandType);

	abstract boolean isPrintCommand(int commandType);

	abstract boolean isSetMotorTypeCommand(int commandType);

	abstract int getForwardCanCommand();

	abstract int getMcConfCommand();

	abstract int getAppConfCommand();

	abstract int getTerminalCommand();

	abstract int getSetConfAsDefaultCommand();

	abstract int getSpeedModeCommand();

	abstract int getSetMotorTypeCommand();

	abstract boolean isSpeedModeCommand(int commandType);

	abstract Enum[] getAdcModes();

	/**
	 * Array order is display order and can differ from ordinal order, as in the default.
	 */
	abstract Enum[] getPpmControlTypes();

	abstract Enum[] getChuckControlTypes();

	abstract String getPpmControlName(int value, boolean longName);

	abstract String getChuckControlName(int value, boolean longName);

	/**
	 * Both take a Context so an implementation can pass it on, as the default does to
	 * Utils.setRemoteType.
	 */
	abstract void applyAppStatus(VescStatus status, Context context, byte[] message);

	abstract void applyExtraStatus(VescStatus status, Context context, byte[] message);

	abstract void parseStatusFields(VescStatus status, byte[] message);

	abstract byte[] buildPacket(Context context, int speedModeId);
}
