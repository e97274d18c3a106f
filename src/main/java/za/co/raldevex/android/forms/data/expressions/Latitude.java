package za.co.raldevex.android.forms.data.expressions;

import android.location.Location;

/**
 * Latitude function. One argument must be provided, which is expected to be of
 * location type. Returns the latitude part of the given location, or null if
 * the location is missing or invalid.
 */
final class Latitude extends NumericExpression implements Function
{
    private ExpressionList args;

    public void setArgs(ExpressionList args, DataModelNode context)
    {
        this.args = args;
    }

    public boolean hasArgs()
    {
        return args != null;
    }

    public boolean deferArgumentParsing()
    {
        return false;
    }

    public void validate()
    {
        // The null check on the first item must come before isLocation(), or a missing argument
        // would throw NullPointerException instead of the state error.
        if (args == null || args.itemCount() != 1 || args.getItem(0) == null || !args.getItem(0).isLocation()) {
            throw new IllegalStateException("function requires exactly one location argument");
        }
        args.validate();
    }

    @Override
    public Number getNumericValue()
    {
        Number n = null;
        // Any failure while reading the argument yields null, so a bad location behaves like a
        // missing one.
        try {
            LocationValue lv = args.getItem(0).asLocation();
            Location l = lv == null ? null : lv.getLocationValue();
            if (l != null) {
                n = new Number(l.getLatitude());
            }
        } catch (Exception e) {
            // n remains null
        }
        return n;
    }

    @Override
    public void substituteNode(DataModelNode existingNode, DataModelNode replacementNode)
    {
        args.substituteNode(existingNode, replacementNode);
    }
}
