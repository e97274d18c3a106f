package za.co.raldevex.android.forms.data.expressions;

import java.util.Vector;

/**
 * An argument in a function declaration.  Each argument in a function is a list of value lists.
 * Most functions have only one argument containing only one list.  Some, such as <tt>check-all</tt> 
 * and <tt>concat</tt>, have only one argument containing more than one list.  Some may have 
 * multiple arguments of which the last one additionally may accept multiple lists.
 */
final class ExpressionList extends Expression implements ValueList {

	/**
	 * Items keep insertion order and may repeat, so getItem indexes follow addItem order.
	 */
	private Vector<Expression> items = new Vector<Expression>();
	
	public void addItem(Expression item) {
		items.addElement(item);
	}

	public int itemCount() {
		return items.size();
	}

	public Expression getItem(int index) {
		// An out-of-range index throws ArrayIndexOutOfBoundsException from Vector.
		return items.elementAt(index);
	}

	/**
	 * Type queries and conversions go to the first item only, and an empty list throws
	 * IllegalStateException.
	 */
	public boolean isBoolean() {
		return firstItem().isBoolean();
	}

	public BooleanValue asBoolean() {
		return firstItem().asBoolean();
	}

	public boolean isDateTime() {
		return firstItem().isDateTime();
	}

	public DateTimeValue asDateTime() {
		return firstItem().asDateTime();
	}

	public boolean isNumeric() {
		return firstItem().isNumeric();
	}

	public NumericValue asNumeric() {
		return firstItem().asNumeric();
	}

	public boolean isList() {
		return true;
	}

	public ValueList asList() {
		return this;
	}

	public String getValue() {
		return firstItem().getValue();
	}

	/**
	 * Unlike the other first-item methods, an empty list gives false here instead of throwing.
	 */
	public boolean hasValue() {
		boolean hasValue = false;
		if(items.size() != 0) {
			Expression firstItem = firstItem();
			hasValue = firstItem != null && firstItem.hasValue();
		}
		return hasValue;
	}

	/**
	 * Rejects an empty list and null items. Each item is validated in order, and the first failure
	 * stops the check.
	 */
	public void validate() {
		if(items.size() == 0) {
			throw new IllegalStateException("empty expression list");
		}
		for(int i=0; i<items.size(); i++) {
			Expression e = getItem(i);
			if(e == null) {
				throw new IllegalStateException("null expression in list");
			}
			e.validate();
		}
	}
	
	private Expression firstItem() {
		if(items.size() == 0) {
			throw new IllegalStateException("empty expression list");
		}
		return getItem(0);		
	}

	/**
	 * Forwards the substitution to every item, so nested expressions all see it.
	 */
	public void substituteNode(DataModelNode existingNode, DataModelNode replacementNode) {
		for(Expression e : items) {
			e.substituteNode(existingNode, replacementNode);
		}
	}
}
