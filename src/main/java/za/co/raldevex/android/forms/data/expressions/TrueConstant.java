package za.co.raldevex.android.forms.data.expressions;

/**
 * Represents the boolean TRUE literal.
 *
 */
final class TrueConstant extends BooleanConstant {
    /* (non-Javadoc)
     * @see za.co.raldevex.android.forms.data.expressions.BooleanConstant#getBooleanValue()
     */
    public Boolean getBooleanValue() {
        // The constant is autoboxed, so this never returns null.
        return true;
    }
}
