package bratavia.vescmonitor;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Pattern;

public class FloatRangeInputFilter implements InputFilter{
	private float minValue, maxValue;
	Pattern numberPattern;

	public FloatRangeInputFilter(float minValue, float maxValue, int integerCount, int decimalCount) {
		// This allows an optional sign, up to integerCount digits, and an optional "." with up to
		// decimalCount digits. The empty alternatives also let "" and a lone "." through. With
		// counts 3 and 2, "-12.34" matches but "1234" does not.
		String customString = "[-+]?[0-9]{0,"+integerCount+"}+((\\.[0-9]{0,"+decimalCount+"})?)||(\\.)?";
		numberPattern = Pattern.compile(customString);
		this.minValue = minValue;
		this.maxValue = maxValue;
	}

	private boolean isInRange(float a, float b, float c) {
		return b > a ? c >= a && c <= b : c >= b && c <= a;
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		// Removes string that is to be replaced from destination
		// and adds the new string in to create the "result"
		String result = (dest.subSequence(0, dstart)).toString() + source + dest.subSequence(dend, dest.length());
		// The new string still might not be a number but
		// could be non numeric character
		if (result.equals("-") && minValue < 0) {
			return null;
		}

		// The pattern check runs before parsing, so digit limits apply even to values inside the
		// range.
		if (!numberPattern.matcher(result).matches()) {
			return "";
		}

		try {
			// "" and "." pass the pattern but throw here, so they are rejected.
			float input = Float.parseFloat(result);
			if (isInRange(minValue, maxValue, input))
				return null;
			// With a positive minimum, a smaller value may be the first digits of one in range,
			// such as "5" on the way to "50" with a range of 10 to 100.
			if (minValue > 0 && input >= 0 && input < minValue)
				return null;

			// When the whole range is at or below zero, a positive entry is replaced by "-". For
			// example, with a range of -10 to -1, typing "5" into an empty field inserts "-".
			if (maxValue <=0) {
				if (input > maxValue && start == 0)return "-";
			}
		} catch (NumberFormatException nfe) { }

		// If the resulting number would not be inside specified range
		// nothing is returned which means that the characters
		// from source are not accepted
		return "";}
}
