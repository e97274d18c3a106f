package za.co.raldevex.android.forms.data.expressions;

/**
 * Common interface for Boolean-type expressions
 */
public interface BooleanValue extends Value {

    /**
     * Gets the Boolean value or Java null if not defined
     */
    Boolean getBooleanValue();
}
