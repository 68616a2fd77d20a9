package tcdc.common.util;

import org.apache.oro.text.perl.Perl5Util;

public class StringUtilities {
	/**
	 * ensures that a perl substitution expression, for instance, with embedded backslashes
	 * can be passed to the perl interpreter (i.e doesn't contain unescaped chars that the 
	 * perl interpreter will choke on)
	 * @param expression
	 */

	public static String createPerlSafeExpression(String expression) {
		// Doubles every backslash, so a\b becomes a\\b and survives a later Perl5 substitution
		// that treats backslash as an escape.
		return util.substitute("s/\\\\/\\\\\\\\/g",expression);
	}


	public static boolean stringStartsWith(String string, String startsWith) {
		// Case-insensitive prefix test. Null arguments throw NullPointerException.
		return string.toLowerCase().startsWith(startsWith.toLowerCase());
	}

	private static Perl5Util util = new Perl5Util();
	
	public static boolean stringEmpty(String value) {
		return value == null || value.length() == 0;
	}


}
