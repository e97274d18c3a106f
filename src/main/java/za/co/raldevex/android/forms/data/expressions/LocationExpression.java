/*
 * Gives location-typed expressions the shared Expression behaviour: they report as locations,
 * serve as their own location view, and take text and presence from the subclass's
 * getLocationValue.
 */
package za.co.raldevex.android.forms.data.expressions;

import za.co.raldevex.android.forms.data.answers.LocationAnswer;

/**
 * A location expression.
 */
abstract class LocationExpression
    extends Expression
    implements LocationValue
{
    @Override
    public boolean isLocation()
    {
        return true;
    }

    @Override
    public LocationValue asLocation()
    {
        return this;
    }

    @Override
    public String getValue()
    {
        return LocationAnswer.locationToString(getLocationValue());
    }

    @Override
    public boolean hasValue()
    {
        return getLocationValue() != null;
    }
}
