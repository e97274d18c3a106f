package za.co.raldevex.android.forms.data.expressions;

import android.location.Location;

/**
 * Represents a location value.
 */
public interface LocationValue
    extends Value
{
    /**
     * @return  the location value, optionally {@code null}.
     */
    public abstract Location getLocationValue();
}
