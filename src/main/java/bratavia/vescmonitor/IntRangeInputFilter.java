package bratavia.vescmonitor;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Returning null accepts the edit; returning "" discards the typed characters.
 */
class IntRangeInputFilter implements InputFilter {
	private int minValue, maxValue;

	IntRangeInputFilter(int minValue, int maxValue) {
		this.minValue = minValue;
		this.maxValue = maxValue;
	}

	/**
	 * The bounds may be given in either order and both are inclusive, e.g. a=10, b=-5 accepts 0.
	 */
	private boolean isInRange(int a, int b, int c) {
		return b > a ? c >= a && c <= b : c >= b && c <= a;
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

		try {
			// Removes string that is to be replaced from destination
			// and adds the new string in to create the "result"
			String result = (dest.subSequence(0, dstart)).toString() + source + dest.subSequence(dend, dest.length());
			// The new string still might not be a number but
			// could be non numeric character
			if (result.equals("-") && minValue < 0) {
				return null;
			}
			// Text that is not an int, or lies outside the int range, throws and is rejected.
			int input = Integer.parseInt(result);
			if (isInRange(minValue, maxValue, input))
				return null;
			// With a positive minimum, a smaller value may be the first digits of one in range,
			// such as "5" on the way to "50" with a range of 10 to 100.
			if (minValue > 0 && input >= 0 && input < minValue)
				return null;
		} catch (NumberFormatException nfe) { }

		// If the resulting number would not be inside specified range
		// nothing is returned which means that the characters
		// from source are not accepted
		return "";
	}
}
