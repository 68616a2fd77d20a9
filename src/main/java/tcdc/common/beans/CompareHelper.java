package tcdc.common.beans;

/**
 * Helpers for comparing the properties of beans.
 */
public class CompareHelper {

    private CompareHelper() {
        // static methods only
    }

    /**
     * @return true when both are null or the first equals the second, false when only one is null
     */
    public static boolean safeEquals(Object first, Object second) {
        if (first == null) {
            return second == null;
        }
        return second != null && first.equals(second);
    }
}
