/*
 * Base of the expression tree. Each node keeps its parent and by default is a plain value: the
 * is-methods answer false and the as-methods throw IllegalStateException. Subclasses override a
 * matching pair to expose a boolean, date-time, numeric, list or location view, and they must
 * implement validation and node substitution.
 */
package za.co.raldevex.android.forms.data.expressions;

public abstract class Expression implements Value {

	protected Expression parent;
	
	Expression getParent() {
		return parent;
	}
	
	void setParent(Expression parent) {
		this.parent = parent;
	}

	public boolean isBoolean() {
		return false;
	}
	
	public BooleanValue asBoolean() {
		throw new IllegalStateException("expression is not boolean");
	}
	
	public boolean isDateTime() {
		return false;
	}
	
	public DateTimeValue asDateTime() {
		throw new IllegalStateException("expression is not date-time");
	}
	
	public boolean isNumeric() {
		return false;
	}
	
	public NumericValue asNumeric() {
		throw new IllegalStateException("expression is not numeric");
	}
	
	public boolean isList() {
		return false;
	}
	
	public ValueList asList() {
		throw new IllegalStateException("expression is not a list");
	}

	public boolean isLocation() {
		return false;
	}
	
	public LocationValue asLocation() {
		throw new IllegalStateException("expression is not a location");
	}

	public abstract void substituteNode(DataModelNode existingNode, DataModelNode replacementNode);
	
	public abstract void validate();
}
