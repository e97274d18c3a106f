package za.co.raldevex.android.forms.data.expressions;

/**
 * Implements hasvalue(x), which is true when its single argument has a value.
 */
public class HasValue extends BooleanExpression implements Function {
	/**
	 * The list holding the single allowed function argument
	 */
	private ExpressionList args;
	
	/**
	 * Constructor
	 */
	HasValue() {}

	//
	// Function interface methods
	//
	
	/**
	 * @see Function#setArgs
	 */
	@Override
	public void setArgs(ExpressionList args, DataModelNode startNode) {
		this.args = args;
	}
	
	/**
	 * @see Function#hasArgs
	 */
	@Override
	public boolean hasArgs() {
		return (args != null);
	}

	/**
	 * @see Function#deferArgumentParsing
	 */
	@Override
	public boolean deferArgumentParsing() {
		return false;
	}
	
	//
	// Expression interface methods
	//
	
	/**
	 * @see Expression#validate
	 */
	@Override
	public void validate() {
		if (args == null || args.itemCount() != 1) {
			// Exactly one argument is required, and a missing list fails the same way.
			throw new IllegalStateException("only accepts single argument");
		}
		args.validate();
	}
	
	/**
	 * @see Expression#getBooleanValue
	 */
	@Override
	public Boolean getBooleanValue() {
		Expression e = args.getItem(0);
		// A null argument gives false, so the result is never null.
		return (e == null ? Boolean.valueOf(false) : Boolean.valueOf(e.hasValue()));
	}
	
	//
	// NodeDependentExpression interface methods
	//
	
	@Override /* from NodeDependentExpression */
	public void substituteNode(DataModelNode currentNode, DataModelNode newNode) {
		// Delegating lets the tested node be swapped for another.
		args.substituteNode(currentNode, newNode);
	}
}
