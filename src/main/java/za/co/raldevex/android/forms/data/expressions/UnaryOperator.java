package za.co.raldevex.android.forms.data.expressions;

/**
 * Interface implemented by unary operators
 *
 */
interface UnaryOperator extends Operator {
    /**
     * Returns the operand
     */
    Expression getOperand();

    /**
     * Sets the operand
     *
     * @param expr The operand
     */
    void setOperand(Expression expr);
}
