package za.co.raldevex.android.forms.data.expressions;

/**
 * Numeric rounding function.  This function accepts either one or two
 * arguments.  If two arguments are supplied, the second argument is considered
 * to be the number of decimal places to honour when rounding.
 */
final
class Round extends NumericFunction
{
    @Override
    public void
    validate()
    {
        if (this.args == null
            ||  (!(this.args.itemCount() == 1
                   || this.args.itemCount() == 2)))
        {
                throw new IllegalStateException("round() only accepts one or"
                                                + " two arguments");
        }

        if (!this.args.getItem(0).isNumeric())
        {
                throw new IllegalStateException("round() first argument must"
                                                + " be numeric");
        }

        if (this.args.itemCount() == 2 && !this.args.getItem(1).isNumeric())
        {
                throw new IllegalStateException("round() second argument must"
                                                + " be numeric");
        }

        this.args.validate();
    }


    @Override
    public Number
    getNumericValue()
    {
	int    expectedDecimals = 0;
	Number value        = this.argValue(0);
        // A missing or null second argument means zero decimals.
        Number decimals     = (this.args.itemCount() == 2
			       ? this.argValue(1)
			       : null);

        if (decimals != null)
	{
                // The decimals argument must be integral and fit an int. 2.0 is accepted as 2, but
                // 2.5 throws IllegalStateException.
                expectedDecimals = decimals.intValue();
	}

        // An integral value with non-negative decimals comes back as the same Number; see
        // Number.round().
        return(value == null
	       ? null
	       : value.round(expectedDecimals));
    }
}
