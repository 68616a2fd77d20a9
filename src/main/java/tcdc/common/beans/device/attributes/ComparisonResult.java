package tcdc.common.beans.device.attributes;

import java.util.ArrayList;
import java.util.List;

/**
 * Class describing the result of a comparison. Is the object result true or
 * false, and if false, why is the object result false.
 */
public class ComparisonResult {
	/**
	 * Starts as equal: with no and() calls the result stays equal and the reasons list stays
	 * empty.
	 */
	private boolean equal = true;

	private List<String> reasons = new ArrayList<>();

	/**
	 * Construct an empty object.
	 */
	public ComparisonResult() {
	}

	/**
	 * Add a reason
	 * 
	 * @param reason
	 */
	public void addReason(String reason) {
		reasons.add(reason);
	}

	/**
	 * 
	 * @return a List of Strings describing the reason(s) for failure.
	 */
	public List getReasons() {
		// Returns the live list, not a copy.
		return reasons;
	}

	/**
	 * Were the compared objects equal?
	 * 
	 * @return true or false
	 */
	public boolean isEqual() {
		return equal;
	}

	public void setEqual(boolean equal) {
		this.equal = equal;
	}

	/**
	 * AND the given condition into this result
	 * 
	 * @param result
	 *            the boolean condition being 'and'-ed to this
	 * @param reason
	 *            the reason recorded when the condition is false
	 */
	public void and(boolean result, String reason) {
		// Once false it stays false; reasons accumulate in call order.
		equal &= result;
		if (!result) {
			addReason(reason);
		}
	}
}
