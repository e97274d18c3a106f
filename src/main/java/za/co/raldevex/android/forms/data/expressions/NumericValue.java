package za.co.raldevex.android.forms.data.expressions;

/**
 * Expression component that refers to a numeric value.
 */
public
interface NumericValue extends Value
{
    /**
     * Returns null when the value is unknown; the arithmetic in this package passes that null on.
     */
    Number
    getNumericValue();
}
