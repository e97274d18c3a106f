/*
 * Two-argument power function: validate insists on exactly two numeric arguments, and the value is
 * Number.power of base and exponent, always in decimal form or null.
 */
package za.co.raldevex.android.forms.data.expressions;

/**
 * Evaluates numeric powers.  This function accepts exactly two arguments:
 * the base and the exponent.
 */
final
class Power extends NumericFunction
{
    @Override
    public void
    validate()
    {
        // Replaces the base rule of at least one argument with an exact count of two.
        if (this.args == null || this.args.itemCount() != 2)
        {
                throw new IllegalStateException("power() accepts exactly two"
                                                + " arguments");
        }

        if (!this.args.getItem(0).isNumeric())
        {
                throw new IllegalStateException("round() base argument must be"
                                                + " numeric");
        }

        if (!this.args.getItem(1).isNumeric())
        {
                throw new IllegalStateException("round() exponent argument must"
                                                + " be numeric");
        }

        // The list is validated after the type checks, so wrong types are reported before any
        // error inside an argument.
        this.args.validate();
    }


    @Override
    public Number
    getNumericValue()
    {
	Number base = this.argValue(0);
        Number exp  = this.argValue(1);

        // Null propagates: if either argument has no value, the result is null.
        return(Number.power(base, exp));
    }
}
