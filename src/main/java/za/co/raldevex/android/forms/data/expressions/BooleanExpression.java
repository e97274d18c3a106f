package za.co.raldevex.android.forms.data.expressions;

/**
 * Base class for expressions that return boolean values
 */
public abstract class BooleanExpression extends Expression implements BooleanValue {

    public final static String TRUE = "true";
    public final static String FALSE = "false";

    /**
     * Returns true, since this is a boolean expression
     */
    @Override
    public boolean isBoolean() {
        return true;
    }

    /**
     * Casts this expression to a BooleanValue
     */
    public BooleanValue asBoolean() {
        return this;
    }

    /**
     * Returns the string representation of a boolean expression, returning either
     * "true" or "false"
     */
    @Override
    public String getValue() {
        Boolean value = getBooleanValue();
        // Null stays null rather than becoming "false", so an unknown value stays distinct from
        // false.
        return value == null ? null : value ? TRUE : FALSE;
    }

    /**
     * Returns whether a non-null boolean value is available from the value for this
     * expression
     */
    @Override
    public boolean hasValue() {
        // False is a value here. Only null counts as missing.
        return getBooleanValue() != null;
    }
}
