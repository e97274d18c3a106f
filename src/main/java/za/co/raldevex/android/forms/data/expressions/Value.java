package za.co.raldevex.android.forms.data.expressions;

/**
 * Declares methods that return string values
 *
 */
public interface Value {
    /**
     * Returns the expression's string value as an object
     *
     * @return The string value or null
     */
    String getValue();

    /**
     * Returns whether the object has a string value.
     *
     * @return True if the expression has a string value, otherwise false
     */
    boolean hasValue();
}
