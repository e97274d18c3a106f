/*
 * Function taking a substring by a one-based start and optional length. validate accepts two or
 * three arguments, requiring the start and length to be numeric while the first may be any type.
 * getValue returns an empty string instead of null whenever the text, start or range is empty. The
 * start position is clamped to zero.
 */
package za.co.raldevex.android.forms.data.expressions;

/**
 * String function returning a substring of the first argument specified by a
 * one-based start position and optional length.
 */
final
class Substring extends Expression implements Function
{
    private ExpressionList args;


    @Override
    public void
    setArgs(ExpressionList    args,
            DataModelNode node)
    {
        this.args = args;
    }


    @Override
    public boolean
    hasArgs()
    {
        return(this.args != null);
    }


    @Override
    public boolean
    deferArgumentParsing()
    {
        return(false);
    }


    @Override
    public void
    validate()
    {
        if (this.args == null
            ||  (!(this.args.itemCount() == 2
                   || this.args.itemCount() == 3)))
        {
                throw new IllegalStateException("substring() only accepts two"
                                                + " or three arguments");
        }

        // The whole list is validated before the type checks on the start and length.
        this.args.validate();

        if (!this.args.getItem(1).isNumeric())
        {
                throw new IllegalStateException("substring() second argument"
                                                + " must be numeric");
        }

        if (this.args.itemCount() == 3 && !this.args.getItem(2).isNumeric())
        {
                throw new IllegalStateException("substring() third argument"
                                                + " must be numeric");
        }
    }


    @Override
    public String
    getValue()
    {
        String result;
        String value = this.args.getItem(0).getValue();

        // Missing or empty source text gives "" without evaluating the other arguments.
        if (value == null || value.length() == 0)
        {
                result = "";
        }
        else
        {
                Number start = this.args.getItem(1)
                                        .asNumeric()
                                        .getNumericValue();

                if (start == null)
                {
                        result = "";
                }
                else
                {
                        // Converts the one-based start to a zero-based index. A start that is not
                        // a whole number makes intValue throw IllegalStateException.
                        int startIndex = start.intValue() - 1;

                        // A start past the end gives "": for "abcdef", start 7 gives index 6,
                        // which is at least the length of 6.
                        if (startIndex >= value.length())
                        {
                                result = "";
                        }
                        else
                        {
                                // The end index is measured from the unclamped start.
                                int startPos = (startIndex < 0 ? 0 : startIndex);

                                if (this.args.itemCount() == 2)
                                {
                                        // Without a length, the rest of the string is returned:
                                        // "abcdef" from start 3 gives "cdef".
                                        result = value.substring(startPos);
                                }
                                else
                                {
                                        Number length
                                               = (this.args.getItem(2)
                                                           .asNumeric()
                                                           .getNumericValue());

                                        if (length == null)
                                        {
                                                // A length argument with no value behaves as if no
                                                // length were given.
                                                result = value.substring(startPos);
                                        }
                                        else
                                        {
                                                int lengthVal = length.intValue();
                                                // For "abcdef" with start 0 and length 3: startIndex
                                                // -1, startPos 0, endIndex 2, which gives "ab", one
                                                // character short of the length.
                                                int endIndex  = startIndex + lengthVal;

                                                // A zero or negative length, or a range ending at or
                                                // before the start of the text, gives "".
                                                if (lengthVal <= 0
                                                    || endIndex <= 0)
                                                {
                                                        result = "";
                                                }
                                                else
                                                {
                                                        if (endIndex
                                                            > value.length())
							{
								// A range running past the end is cut to the text length: start 5
								// with length 10 on "abcdef" gives "ef".
								endIndex = value.length();
							}

							result = value.substring(startPos, endIndex);
						}
					}
				}
			}
		}
	}

	return(result);
    }


    @Override
    public boolean
    hasValue()
    {
        // Computes the full substring just to test whether it is non-empty.
        String value = this.getValue();
        return(value != null && value.length() > 0);
    }


    @Override
    public void
    substituteNode(DataModelNode node, DataModelNode replacement)
    {
        this.args.substituteNode(node, replacement);
    }
}
