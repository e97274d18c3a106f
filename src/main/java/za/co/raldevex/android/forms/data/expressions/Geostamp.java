package za.co.raldevex.android.forms.data.expressions;

import android.location.Location;

import za.co.raldevex.android.forms.data.answers.Answer;

/**
 * Expression class that implements the data model's <code>dm_geostamp()</code> function. 
 */
public class Geostamp extends LocationExpression implements Function {
	/**
	 * The list of function arguments
	 */
	private ExpressionList args;
	
	/**
	 * Constructor
	 */
	Geostamp() {}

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
		// True once any non-null list has been set, after which the parser treats this function as
		// a complete value.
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
		// The only accepted argument is a single node reference whose node is an Answer.
		if (args == null || args.itemCount() != 1) {
			throw new IllegalStateException("dm_geostamp(...) requires a single form question as its argument");
		} else {
			Expression e = args.getItem(0);
			if (e instanceof NodeExpression) {
				DataModelNode n = ((NodeExpression)e).getDataModelNode();
				if (n instanceof Answer) {
					args.validate();
					return;
				}
			} 
			// Reached for a non-node argument, or for a node that is not an Answer.
			throw new IllegalStateException("dm_geostamp(...) requires a single form question as its argument");
		}
	}

	/**
	 * @see Expression#getLocationValue
	 */
	@Override
	public Location getLocationValue() {
		// These casts rely on validate having passed, since validate alone checks the argument's
		// shape.
		Answer a = (Answer)((NodeExpression)args.getItem(0)).getDataModelNode();
		return a.getGeostamp();
	}

	//
	// NodeDependentExpression interface methods
	//

	/* (non-Javadoc)
	 * @see NodeDependentExpression#substituteNode
	 */
	@Override
	public void substituteNode(DataModelNode currentNode, DataModelNode newNode) {
		// Delegating lets the referenced answer node be swapped for another.
		args.substituteNode(currentNode, newNode);
		
	}
}
