/*
 * Mutable holder for what is gathered about one question before a Question is built from it. It
 * keeps the identifier and path, the type name, raw expression strings such as title, required,
 * relevant, read-only, calculation and constraint, the extra attributes, option items and child
 * questions. Setters and add methods fill it in, and question constructors read it, as the
 * barcode, email, image and location questions do through getExtraAttribute. The lists and the
 * attribute map stay null until their first add.
 */
package za.co.raldevex.android.forms.data.questions;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Vector;

import za.co.raldevex.android.forms.Utils;
import za.co.raldevex.android.forms.data.FormException;

public class ProtoQuestion {
	private String identifier;
	private String path;
	private String type;
	private boolean isHidden;
	private String staticTitle;
	private String dynamicTitle;
	private String staticDescription;
	private String dynamicDescription;
	private String required;
	private String relevant;
	private String readonly;
	private String calculated;
	private String constraint;
	private String constraintError;
	private String answerSummary;
	private String calculatedInitialAnswer;
	private String optionsFilter;
	private HashMap<String, String> extraAttributes;
	private Vector<QuestionItem> items;
	private Vector<Question> children;
	
	public ProtoQuestion(String identifier, String path) {
		// A new question starts hidden until setHidden(false) is called.
		isHidden = true;
		this.identifier = identifier;
		this.path = path;
	}
	
	/**
	 * Accepts "true", "true()" and "yes" in any case; null, empty and every other value give
	 * false, so "1" or "y" count as false.
	 */
	private static boolean isTrue(String value) {
		return !TextUtils.isEmpty(value)
			&& ("true".equalsIgnoreCase(value)
				|| "true()".equalsIgnoreCase(value)
				|| "yes".equalsIgnoreCase(value));
	}
	
	public String getIdentifier() {
		return identifier;
	}
	
	public String getPath() {
		return path;
	}
	
	public boolean hasType() {
		return (type != null) && (type.length() > 0);
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
	
	public String getStaticTitle() {
		return staticTitle;
	}
	
	public void setStaticTitle(String staticTitle) {
		this.staticTitle = staticTitle;
	}
	
	/**
	 * Whitespace-only text counts as absent here, as in each has check that trims.
	 */
	public boolean hasDynamicTitle() {
		return (dynamicTitle != null) && (dynamicTitle.trim().length() > 0);
	}
	
	public String getDynamicTitle() {
		return dynamicTitle;
	}
	
	public void setDynamicTitle(String dynamicTitle) {
		this.dynamicTitle = dynamicTitle;
	}
	
	public String getStaticDescription() {
		return staticDescription;
	}
	
	public void setStaticDescription(String staticDescription) {
		this.staticDescription = staticDescription;
	}
	
	public boolean hasDynamicDescription() {
		return (dynamicDescription != null) && (dynamicDescription.trim().length() > 0);
	}
	
	public String getDynamicDescription() {
		return dynamicDescription;
	}
	
	public void setDynamicDescription(String dynamicDescription) {
		this.dynamicDescription = dynamicDescription;
	}

	public boolean hasRequired() {
		return (required != null) && (required.trim().length() > 0);
	}

	public String getRequired() {
		return required;
	}

	public void setRequired(String required) {
		this.required = required;
	}
	
	public boolean hasRelevant() {
		return (relevant != null) && (relevant.trim().length() > 0);
	}
	
	public String getRelevant() {
		return relevant;
	}
	
	public void setRelevant(String relevant) {
		this.relevant = relevant;
	}

	public boolean hasReadonly() {
		return (readonly != null) && (readonly.trim().length() > 0);
	}

	public String getReadonly() {
		return readonly;
	}

	public void setReadonly(String readonly) {
		this.readonly = readonly;
	}
	
	public boolean hasCalculated() {
		return (calculated != null) && (calculated.trim().length() > 0);
	}

	public String getCalculated() {
		return calculated;
	}

	public void setCalculated(String calculated) {
		this.calculated = calculated;
	}
	
	public boolean hasConstraint() {
		return (constraint != null) && (constraint.trim().length() > 0);
	}
	
	public String getConstraint() {
		return constraint;
	}

	public void setConstraint(String constraint) {
		this.constraint = constraint;
	}

	public boolean hasConstraintError() {
		return (constraintError != null) && (constraintError.trim().length() > 0);
	}
	
	public String getConstraintError() {
		return constraintError;
	}
	
	public void setConstraintError(String constraintError) {
		this.constraintError = constraintError;
	}

	/**
	 * There is no trim here, so a string of spaces counts as present; the same holds for the
	 * calculated initial answer and the options filter.
	 */
	public boolean hasAnswerSummary() {
		return (answerSummary != null) && (answerSummary.length() > 0);
	}

	public String getAnswerSummary() {
		return answerSummary;
	}

	public void setAnswerSummary(String answerSummary) {
		this.answerSummary = answerSummary;
	}
	
	public boolean hasCalculatedInitialAnswer() {
		return (calculatedInitialAnswer != null) && (calculatedInitialAnswer.length() > 0);
	}

	public String getCalculatedInitialAnswer() {
		return calculatedInitialAnswer;
	}

	public void setCalculatedInitialAnswer(String calculatedInitialAnswer) {
		this.calculatedInitialAnswer = calculatedInitialAnswer;
	}
	
	public boolean hasOptionsFilter() {
		return (optionsFilter != null) && (optionsFilter.length() > 0);
	}
	
	public String getOptionsFilter() {
		return optionsFilter;
	}
	
	public void setOptionsFilter(String optionsFilter) {
		this.optionsFilter = optionsFilter;
	}

	public boolean hasItems() {
		return (items != null) && (items.size() > 0);
	}

	/**
	 * Returns the live Vector, or null if no item has been added yet, so callers should check
	 * hasItems first.
	 */
	public Vector<QuestionItem> getItems() {
		return items;
	}

	public void addItem(QuestionItem item) {
		// Null items are rejected through Utils.assertTrue before the list is created.
		Utils.assertTrue(item != null);
		if (items == null) {
			items = new Vector<QuestionItem>();
		}
		items.add(item);
	}
	
	public boolean hasExtraAttributes() {
		return (extraAttributes != null) && (extraAttributes.size() > 0);
	}
	
	public void addExtraAttribute(String key, String value) {
		if (extraAttributes == null) {
			extraAttributes = new HashMap<String, String>();
		}
		// A repeated key replaces the earlier value.
		extraAttributes.put(key, value);
	}
	
	public String getExtraAttribute(String key) {
		// Gives null both when no attribute was ever added and when the key is absent.
		return extraAttributes != null
			? extraAttributes.get(key)
			: null;
	}
	
	public boolean isExtraAttributeTrue(String key) {
		String value = getExtraAttribute(key);
		// Follows the isTrue rules: "Yes" gives true, while "false" or a missing key gives false.
		return (value == null)
			? false
			: isTrue(value);
	}
	
	public boolean mustGeostamp() {
		// Geostamp and Timestamp live in the same extra-attribute map, so they also show up
		// through getExtraAttribute and count toward hasExtraAttributes.
		return isTrue(getExtraAttribute("Geostamp"));
	}
	
	public void setGeostamp(String value) {
		addExtraAttribute("Geostamp", value);
	}
	
	public boolean mustTimestamp() {
		return isTrue(getExtraAttribute("Timestamp"));
	}
	
	public void setTimestamp(String value) {
		addExtraAttribute("Timestamp", value);
	}
	
	public void setDataBindingResource(String value) {
		// The data binding setters store plain strings under fixed keys; in this class, only
		// getExtraAttribute reads them back.
		addExtraAttribute("DataBindingResource", value);
	}
	
	public void setDataBindingTable(String value) {
		addExtraAttribute("DataBindingTable", value);
	}

	public void setDataBindingColumn(String value) {
		addExtraAttribute("DataBindingColumn", value);
	}
	
	public boolean hasChildren() {
		return (children != null) && (children.size() > 0);
	}

	/**
	 * Returns the live Vector, or null before the first addChild, as with getItems.
	 */
	public Vector<Question> getChildren() {
		return children;
	}

	public void addChild(Question child) throws FormException {
		// Null children are rejected through Utils.assertTrue before the list is created.
		Utils.assertTrue(child != null);
		if (children == null) {
			children = new Vector<Question>();
		}
		children.add(child);
	}

	public boolean isHidden() {
		return isHidden;
	}

	public void setHidden(boolean value) {
		isHidden = value;
	}
}
