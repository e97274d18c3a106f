package za.co.raldevex.android.forms.data.expressions;

import android.location.Location;

/**
 * Longitude function. One argument must be provided, which is expected to be a
 * location. Returns the longitude part of the given location, or null if the
 * location is missing or invalid.
 * 
 * 
 */
final class Longitude extends NumericExpression implements Function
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
        // The first item is null-checked before isLocation() is called, so a missing argument
        // raises the state error, not NullPointerException.
        if (args == null || args.itemCount() != 1 || args.getItem(0) == null || !args.getItem(0).isLocation()) {
            throw new IllegalStateException("function requires exactly one location argument");
        }
        args.validate();
    }

    @Override
    public Number getNumericValue()
    {
        Number n = null;
        // Any exception while reading the location is swallowed and yields null, treating a bad
        // location like a missing one.
        try {
            LocationValue lv = args.getItem(0).asLocation();
            Location l = lv == null ? null : lv.getLocationValue();
            if (l != null) {
                n = new Number(l.getLongitude());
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
