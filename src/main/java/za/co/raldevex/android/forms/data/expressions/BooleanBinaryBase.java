package za.co.raldevex.android.forms.data.expressions;

/**
 * Base class for binary expressions with boolean operands
 */
abstract class BooleanBinaryBase extends BooleanExpression implements BinaryOperator {
	protected Expression left;
	protected Expression right;

	/**
	 * Gets the left subexpression
	 */
	public Expression getLeft() { return left; }

	/**
	 * Sets the left subexpression
	 */
	public void setLeft(Expression node) {
		this.left = node;
        // Setting the parent keeps the tree linked upward. A null operand is stored as-is, and
        // subclass validation rejects it.
        if (node != null) node.setParent(this);
	}

	/**
	 * Gets the right subexpression
	 */
	public Expression getRight() { return right; }

	/**
	 * Sets the right subexpression
	 */
	public void setRight(Expression node) {
		this.right = node;
        if (node != null) node.setParent(this);
    }

	/**
	 * Replaces all subnodes of the indicated existing node in this expression with the
	 * indicated replacement node
	 */
	public void substituteNode(DataModelNode existingNode, DataModelNode replacementNode) {
		// Both operands must be set. This is meant to run on a tree that has passed validation.
		left.substituteNode(existingNode, replacementNode);
		right.substituteNode(existingNode, replacementNode);
	}
}
