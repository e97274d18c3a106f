package za.co.raldevex.android.forms.data.expressions;

/**
 * Base interface for binary operators
 */
interface BinaryOperator extends Operator {
	Expression getLeft();
	Expression getRight();
	/**
	 * In BooleanBinaryBase these setters also make this node the operand's parent.
	 */
	void setLeft(Expression node);
	void setRight(Expression node);
}
