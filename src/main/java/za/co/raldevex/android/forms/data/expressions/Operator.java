package za.co.raldevex.android.forms.data.expressions;

/**
 * Base interface for operators.  An operator has a precedence level
 * specifying the order in which operations should be performed.
 */
interface Operator
{
    /**
     * Returns the precedence value for the operator.
     *
     * @return Operator precedence.
     */
    double
    getPrecendence();
}
