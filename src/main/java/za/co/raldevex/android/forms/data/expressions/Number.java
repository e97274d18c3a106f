/*
 * Holds one numeric value in either exact long form or double form, with a flag saying which form
 * is live. The static arithmetic helpers return null when either operand is null. They keep the
 * long form only when both inputs are long, and otherwise widen both to double. Comparisons and
 * doubleValue widen mixed operands the same way. intValue can switch a whole-valued double into
 * long form in place. tryParse chooses the form from whether the text contains a decimal point.
 */
package za.co.raldevex.android.forms.data.expressions;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Stores a number either as a long integer or as a double-precision decimal.
 */
public final
class Number
{
    /**
     * Selects which of integer or decimal holds the value; the other field is left at its default
     * and is not read.
     */
    private boolean  isDecimal;
    private long     integer;
    private double   decimal;


    public
    Number(long integer)
    {
        this.integer   = integer;
        this.isDecimal = false;
    }


    public
    Number(double decimal)
    {
        this.decimal   = decimal;
        this.isDecimal = true;
    }


    public boolean
    isIntegral()
    {
        return(!this.isDecimal);
    }


    public double
    doubleValue()
    {
        return(this.isDecimal ? this.decimal : this.integer);
    }


    /**
     * A decimal such as 3.0 is first converted in place to integer 3, so isIntegral returns true
     * afterwards. Values such as 3.5, or longs outside the int range, throw.
     */
    int
    intValue()
    {
        if (this.isDecimal)
        {
                long longVal = Math.round(this.decimal);

                if (this.decimal == longVal)
                {
                        this.integer   = longVal;
                        this.isDecimal = false;
                }
        }

        if ((this.isDecimal)
        ||  this.integer < Integer.MIN_VALUE
        ||  this.integer > Integer.MAX_VALUE)
        {
                throw new IllegalStateException("number is not integral");
        }

        return((int)this.integer);
    }


    public String
    toString()
    {
        // Double.toString prints a whole decimal with a fraction, so decimal 3.0 gives "3.0" while
        // integer 3 gives "3".
        return(this.isDecimal
               ? Double.toString(this.decimal)
               : Long.toString(this.integer));
    }


    boolean
    greaterThan(Number other)
    {
        // With mixed forms, the long side is widened to double; for example, integer 2 compared
        // with decimal 1.5 evaluates 2 > 1.5.
        return(this.isDecimal == other.isDecimal
	       ? (this.isDecimal
		  ? this.decimal > other.decimal
		  : this.integer > other.integer)
	       : (this.isDecimal
		  ? this.decimal > other.integer
		  : this.integer > other.decimal));
    }


    boolean
    greaterThanOrEqualTo(Number other)
    {
        return(this.isDecimal == other.isDecimal
	       ? (this.isDecimal
		  ? this.decimal >= other.decimal
		  : this.integer >= other.integer)
	       : (this.isDecimal
		  ? this.decimal >= other.integer
		  : this.integer >= other.decimal));
    }


    boolean
    lessThan(Number other)
    {
        return(this.isDecimal == other.isDecimal
	       ? (this.isDecimal
		  ? this.decimal < other.decimal
		  : this.integer < other.integer)
	       : (this.isDecimal
		  ? this.decimal < other.integer
		  : this.integer < other.decimal));
    }


    boolean
    lessThanOrEqualTo(Number other)
    {
        return(this.isDecimal == other.isDecimal
	       ? (this.isDecimal
		  ? this.decimal <= other.decimal
		  : this.integer <= other.integer)
	       : (this.isDecimal
		  ? this.decimal <= other.integer
		  : this.integer <= other.decimal));
    }


    /**
     * A value that is already integral is returned as the same object unless expectedDecimals is
     * negative. Anything that is rounded comes back in decimal form. For example, 2.5 with 0
     * decimals gives 3.0 under HALF_UP, and integer 1234 with -2 gives 1200.0.
     */
    Number
    round(int expectedDecimals)
    {
        Number rounded = this;

        if ((!this.isIntegral()) || expectedDecimals < 0)
        {
                // The BigDecimal is built from the exact binary value of the double, not from its
                // printed text.
                BigDecimal bigDecimal = new BigDecimal(this.doubleValue());
                rounded = new Number(bigDecimal.setScale(expectedDecimals,
							 RoundingMode.HALF_UP)
                                         .doubleValue());
        }

        return(rounded);
    }


    static Number
    add(Number augend, Number addend)
    {
        Number sum;

        if (augend == null || addend == null)
        {
                sum = null;
        }
        else if (!augend.isDecimal && !addend.isDecimal)
        {
                // Both operands are long, so the sum stays exact in long form; any overflow wraps
                // as Java long arithmetic does.
                sum = new Number(augend.integer + addend.integer);
        }
        else
        {
                sum = new Number((augend.isDecimal
				  ? augend.decimal
				  : augend.integer)
				 + (addend.isDecimal
				    ? addend.decimal
				    : addend.integer));
        }

        return(sum);
    }


    static Number
    subtract(Number minuend, Number subtrahend)
    {
        Number difference;

        if (minuend == null || subtrahend == null)
        {
                difference = null;
        }
        else if (!minuend.isDecimal && !subtrahend.isDecimal)
        {
                difference = new Number(minuend.integer - subtrahend.integer);
        }
        else
        {
                difference = new Number((minuend.isDecimal
					 ? minuend.decimal
					 : minuend.integer)
					- (subtrahend.isDecimal
					   ? subtrahend.decimal
					   : subtrahend.integer));
        }

        return(difference);
    }


    static Number
    multiply(Number multiplicand, Number multiplier)
    {
        Number product;

        if (multiplicand == null || multiplier == null)
        {
                product = null;
        }
        else if (!multiplicand.isDecimal && !multiplier.isDecimal)
        {
                // Long multiplication keeps integer form, for example 6 * 7 gives integer 42.
                product = new Number(multiplicand.integer * multiplier.integer);
        }
        else
        {
                product = new Number((multiplicand.isDecimal
				      ? multiplicand.decimal
				      : multiplicand.integer)
				     * (multiplier.isDecimal
					? multiplier.decimal
					: multiplier.integer));
        }

        return(product);
    }


    /**
     * Two longs with a non-zero divisor give a long when the division is exact and a double
     * otherwise: 6/3 gives 2 and 7/2 gives 3.5. An integer zero divisor is sent to the double
     * branch.
     */
    static Number
    divide(Number dividend, Number divisor)
    {
        Number quotient;

        if (dividend == null || divisor == null)
        {
                quotient = null;
        }
        else if ((!dividend.isDecimal)
        &&        !divisor.isDecimal
        &&       !(divisor.integer == 0))
        {
                quotient = (dividend.integer % divisor.integer == 0L
                            ? new Number(dividend.integer / divisor.integer)
                            : new Number((double)dividend.integer
                                         / divisor.integer));
        }
        else
        {
                // Double division follows IEEE rules, so 5 divided by integer 0 gives Infinity and
                // 0 by 0 gives NaN.
                quotient = new Number((dividend.isDecimal
				       ? dividend.decimal
				       : dividend.integer)
				      / (divisor.isDecimal
					 ? divisor.decimal
					 : divisor.integer));
        }

        return(quotient);
    }


    static Number
    modulus(Number dividend, Number divisor)
    {
        Number modulus;

        if (dividend == null || divisor == null)
        {
                modulus = null;
        }
        else if (!dividend.isDecimal && !divisor.isDecimal)
        {
                // Java's % takes the sign of the dividend, so -7 mod 3 gives -1.
                modulus = new Number(dividend.integer % divisor.integer);
        }
        else
        {
                modulus = new Number(dividend.doubleValue()
                                     % divisor.doubleValue());
        }

        return(modulus);
    }


    static Number
    power(Number base, Number exponent)
    {
        Number power = null;

        if (base != null && exponent != null)
	{
                // Math.pow always yields a double, so even 2 to the power 3 comes back in decimal
                // form as 8.0.
                power = new Number(Math.pow(base.doubleValue(),
					    exponent.doubleValue()));
	}

        return(power);
    }


    /**
     * Accepts an optional leading minus, then digits with at most one point. A blank or null
     * string gives null.
     */
    public static Number
    tryParse(String numStr)
    {
        Number number = null;

        if (numStr != null && numStr.length() != 0)
        {
                int  i       = 0;
                char c       = numStr.charAt(0);
                boolean decimal = false;

                if (c == '-')
                {
                        if (numStr.length() == 0)
                        {
                                return(null);
                        }
                        else
                        {
                                ++i;
                        }
                }

		// The scan stops at the first character that is not allowed. A second '.' falls through to
		// default and also ends the scan, so "1.2.3" stops at index 3.
		loop:
		for (; i < numStr.length(); ++i)
		{
			c = numStr.charAt(i);
			switch (c)
			{
			case '0':
			case '1':
			case '2':
			case '3':
			case '4':
			case '5':
			case '6':
			case '7':
			case '8':
			case '9':
			    break;

                        case '.':
                            if (!decimal)
                            {
                                    decimal = true;
                                    break;
                            }
                            /* Fall through. */

                        default:
                            break loop;
			}
                }

                // Parsing happens only if every character passed the scan: "12" gives a long,
                // "12.5" a double, and "12a" gives null.
                if (i == numStr.length())
                {
                        try
                        {
                                number = (decimal
					  ? new Number(Double.parseDouble(numStr))
					  : new Number(Long.parseLong(numStr)));
			}
                        catch (Exception exception)
                        {
                                // Texts that pass the scan but still fail to parse end up here and
                                // give null, such as "-", ".", or a digit string too long for a
                                // long.
                                number = null;
			}
		}
        }

        return(number);
    }
}
