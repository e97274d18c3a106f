/*
 * Models a group of child questions that can be answered a bounded number of times. The
 * constructor reads optional MinOccurs and MaxOccurs counts and a resource-and-table data binding
 * pair from the proto's extra attributes, and takes the child list from the proto. isSubform
 * treats exactly one occurrence as a subform, which changes how usesDataBinding decides. Both
 * needsBackgroundLocation and usesDataBinding recurse into the children, and getExtraAttributes
 * writes the optional values back under the same keys they were read from.
 */
package za.co.raldevex.android.forms.data.questions;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import za.co.raldevex.android.forms.Utils;
import za.co.raldevex.android.forms.data.answers.AnswerListener;
import za.co.raldevex.android.forms.data.answers.RepeatAnswer;
import za.co.raldevex.android.forms.data.expressions.DataModelNode;

public class RepeatQuestion extends Question {
	// ***************************** constants ******************************************
	
	public static final String MIN_OCCURS_ATTRIBUTE_NAME = "MinOccurs";
	public static final String MAX_OCCURS_ATTRIBUTE_NAME = "MaxOccurs";
	
	public static final String DATA_BINDING_RESOURCE_ATTRIBUTE_NAME = "DataBindingResource";
	public static final String DATA_BINDING_TABLE_ATTRIBUTE_NAME = "DataBindingTable";
	
	// ***************************** data members ************************************
	
	private Integer minOccurs;
	private Integer maxOccurs;
	
	// an optional external data set identifier and table name pair
	private String dataBindingResourceIdentifier;
	private String dataBindingTableIdentifier;
	
	private Vector<Question> children;
	
	// **************************** constructor ***************************************
	
	RepeatQuestion(ProtoQuestion proto) {
		super(proto);
		
		String minOccursAttribute = cleanString(
				proto.getExtraAttribute(MIN_OCCURS_ATTRIBUTE_NAME));
		// Integer.parseInt runs after trimming, so " 3 " gives 3, but a non-numeric value such as
		// "many" throws NumberFormatException out of the constructor. A blank or absent attribute
		// leaves the count null.
		this.minOccurs = minOccursAttribute != null ? 
				Integer.valueOf(Integer.parseInt(minOccursAttribute)) : null;
		
		String maxOccursAttribute = cleanString(
				proto.getExtraAttribute(MAX_OCCURS_ATTRIBUTE_NAME));
		this.maxOccurs = maxOccursAttribute != null ? 
				Integer.valueOf(Integer.parseInt(maxOccursAttribute)) : null;
				
		this.dataBindingResourceIdentifier = cleanString(
				proto.getExtraAttribute(DATA_BINDING_RESOURCE_ATTRIBUTE_NAME));
		this.dataBindingTableIdentifier = cleanString(
				proto.getExtraAttribute(DATA_BINDING_TABLE_ATTRIBUTE_NAME));
		
		// A repeat is built only from a proto with children. The methods that iterate the children
		// rely on this list being set.
		Utils.assertTrue(proto.hasChildren());
		this.children = proto.getChildren();
	}
	
	// ***************************** public interface ***********************************
	
	@Override
	public Type getType() {
		return Question.Type.REPEAT;
	}
	
	public int getChildCount() {
		return this.children.size();
	}
	
	@Override
	public Iterator<Question> getChildren() {
		return this.children.iterator();
	}
	
	/**
	 * Creates the list on first use if it is null, then appends. Vector.add always returns true.
	 */
	public boolean addChild(Question child) {
		if (this.children == null) {
			this.children = new Vector<Question>();
		}
		return this.children.add(child);
	}
	
	public boolean hasMinOccurs() {
		return this.minOccurs != null;
	}
	
	public Integer getMinOccurs() {
		return this.minOccurs;
	}
	
	public boolean hasMaxOccurs() {
		return this.maxOccurs != null;
	}
	
	public Integer getMaxOccurs() {
		return this.maxOccurs;
	}
	
	/**
	 * Both counts must be present and equal to 1. For example, min 1 and max 1 is a subform, while
	 * min 1 with no max, or min 0 with max 1, is not.
	 */
	public boolean isSubform() {
		return this.minOccurs != null && this.minOccurs == 1 &&
				this.maxOccurs != null && this.maxOccurs == 1;
	}
	
	@Override
	public boolean needsBackgroundLocation() {
		// Return true if this question itself has been geostamped, or if any
		// of its children or their dependents need background location.
		if (!geostampAnswer()) {
			// Stops at the first child that needs background location. A child that is itself a
			// repeat recurses further in the same way.
			for(Question q : this.children) {
				if (q.needsBackgroundLocation()) return true;
			}
			return false;
		}
		return true;
	}
	
	public String getDataBindingResourceIdentifier() {
		return this.dataBindingResourceIdentifier;
	}
	
	public String getDataBindingTableIdentifier() {
		return this.dataBindingTableIdentifier;
	}
	
	@Override
	public boolean usesDataBinding() {
		// a subform uses data binding if any of its children do; other
		// repeats need both a resource and a table identifier.
		if(isSubform()) {
			for(Question question : this.children) {
				if (question.usesDataBinding()) return true;
			}
			return false;
		}
		return this.dataBindingResourceIdentifier != null && 
				this.dataBindingTableIdentifier != null;
	}
	
	@Override
	public RepeatAnswer createAnswer(DataModelNode parent, AnswerListener listener) {
		return new RepeatAnswer(this, parent, listener);
	}
	
	@Override
	public HashMap<String, String> getExtraAttributes() {
		HashMap<String, String> result;
		// When none of the four repeat values is set, the base result is passed through unchanged
		// and may be null. Otherwise, for min 0 and max 5, the map gains MinOccurs=0 and
		// MaxOccurs=5 on top of any base attributes.
		if (this.minOccurs == null && this.maxOccurs == null  && 
				this.dataBindingResourceIdentifier == null &&
				this.dataBindingTableIdentifier == null) {
			result = super.getExtraAttributes();
		}
		else {
			result = getNonNullExtraAttributes();
			if (this.minOccurs != null) {
				result.put(MIN_OCCURS_ATTRIBUTE_NAME, this.minOccurs.toString());
			}
			if (this.maxOccurs != null) {
				result.put(MAX_OCCURS_ATTRIBUTE_NAME, this.maxOccurs.toString());
			}
			if (this.dataBindingResourceIdentifier != null) {
				result.put(DATA_BINDING_RESOURCE_ATTRIBUTE_NAME, 
						this.dataBindingResourceIdentifier);
			}
			if (this.dataBindingTableIdentifier != null) {
				result.put(DATA_BINDING_TABLE_ATTRIBUTE_NAME, 
						this.dataBindingTableIdentifier);
			}
		}
		return result;
	}
}
