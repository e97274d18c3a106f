/*
 * Binds an expression to a path that is looked up again from its start node whenever a value, a
 * count or an item is asked for, so results follow changes to the data tree. Every lookup calls
 * PathResolver.resolveAll again. The first match answers the scalar views, and getItem wraps the
 * match at an index in a NodeExpression. One recorded substitution swaps a matched node for its
 * replacement in both kinds of lookup.
 */
package za.co.raldevex.android.forms.data.expressions;

import java.util.Vector;

/**
 * Expression whose path is resolved against a start node only when it is evaluated.
 * The first matching node supplies scalar values; all matching nodes form the list.
 */
final class DeferredExpressionNode extends Expression implements ValueList {
	
	
	private String path;

	private DataModelNode startNode;

	/**
	 * Set together with substitutionReplacement by substituteNode; a later call overwrites the
	 * pair, so only one substitution is remembered.
	 */
	private DataModelNode substitutionCandidate;
	
	private DataModelNode substitutionReplacement;

	DeferredExpressionNode(String path, DataModelNode startNode) {
		this.path = path;
		this.startNode = startNode;
	}

	/**
	 * Answers true for boolean, date-time and numeric, since the kind is known only once the path
	 * resolves; the matching as-methods return null when the first match is not of that kind.
	 */
	public boolean isBoolean() {
		return true;
	}
	
	public BooleanValue asBoolean() {
		DataModelNode firstNode = resolveFirstNode();
		return firstNode != null && firstNode instanceof BooleanValue ? (BooleanValue)firstNode : null;
	}
	
	public boolean isDateTime() {
		return true;
	}
	
	public DateTimeValue asDateTime() {
		DataModelNode firstNode = resolveFirstNode();
		return firstNode != null && firstNode instanceof DateTimeValue ? (DateTimeValue)firstNode : null;
	}
    
	public boolean isNumeric() {
		return true;
	}
	
	public NumericValue asNumeric() {
		DataModelNode firstNode = resolveFirstNode();
		return firstNode != null && firstNode instanceof NumericValue ? (NumericValue)firstNode : null;
	}
	
	/**
	 * Interface inheritance because this class may evaluate as an actual list during evaluation.
	 */
	public boolean isList() {
		return true;
	}
	
	/**
	 * Interface inheritance because this class may evaluate as an actual list during evaluation.
	 */
	public ValueList asList() {
		return this;
	}

	public String getValue() {
		DataModelNode firstNode = resolveFirstNode();
		return firstNode != null && firstNode instanceof Value ? ((Value)firstNode).getValue() : null;
	}
	
	public boolean hasValue() {
		DataModelNode firstNode = resolveFirstNode();
		return firstNode != null && firstNode instanceof Value ? ((Value)firstNode).hasValue() : false;
	}
    
	public void validate() {
		if(path == null || path.trim().length() == 0) {
			throw new IllegalStateException("deferred expression node requires a non-empty path");
		}
		if(startNode == null) {
			throw new IllegalStateException("deferred expression node requires a non-null start node");
		}		
	}
	
	public Expression getItem(int index) {
		Vector<DataModelNode> allNodes = PathResolver.resolveAll(startNode, path);
		NodeExpression e = null;
		// An index at or beyond the number of matches gives null.
		if(allNodes != null && index < allNodes.size()) {
			DataModelNode nodeAtIndex = allNodes.elementAt(index);
			// Nodes are compared by identity, so only the exact instance passed to substituteNode
			// is replaced.
			if(nodeAtIndex == substitutionCandidate) {
				nodeAtIndex = substitutionReplacement;
			}
			e = new NodeExpression(nodeAtIndex);
		}
		return e;
	}
	
	private DataModelNode resolveFirstNode() {
		Vector<DataModelNode> allNodes = PathResolver.resolveAll(startNode, path);
		DataModelNode firstNode = null;
		if(allNodes != null && !allNodes.isEmpty()) {
			firstNode = allNodes.firstElement();
			if(firstNode == substitutionCandidate) {
				firstNode = substitutionReplacement;
			}
		}
		return firstNode;
	}

	/**
	 * Matches are counted afresh on each call, so two calls can differ if the tree changes between
	 * them; a null from the resolver counts as zero.
	 */
	public int itemCount() {
		Vector<DataModelNode> allNodes = PathResolver.resolveAll(startNode, path);
		return allNodes == null ? 0 : allNodes.size();
	}

	public void substituteNode(DataModelNode existingNode, DataModelNode replacementNode) {
		if(existingNode == null || replacementNode == null) {
			throw new IllegalStateException("null data model substitution node");
		}
		substitutionCandidate = existingNode;
		substitutionReplacement = replacementNode;
	}
}
