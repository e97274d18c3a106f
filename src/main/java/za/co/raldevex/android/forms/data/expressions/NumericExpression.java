/*
 * Supplies the shared behaviour of numeric expressions: they report themselves as numeric, and
 * their string value and presence are derived from getNumericValue.
 */
package za.co.raldevex.android.forms.data.expressions;

/**
 * Base class for expressions evaluating to numeric results.
 */
abstract class NumericExpression extends Expression implements NumericValue
{
    @Override
    public boolean
    isNumeric()
    {
        return(true);
    }


    @Override
    public NumericValue
    asNumeric()
    {
        return(this);
    }


    @Override
    public String
    getValue()
    {
        // The string form comes from Number.toString, so decimal 2.0 is exposed as "2.0".
        Number value = this.getNumericValue();
        return(value == null ? null : value.toString());
    }


    @Override
    public boolean
    hasValue()
    {
        return(this.getNumericValue() != null);
    }
}
