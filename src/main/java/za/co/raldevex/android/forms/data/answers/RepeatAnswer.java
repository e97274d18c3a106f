package za.co.raldevex.android.forms.data.answers;

import android.content.Context;

import java.io.IOException;
import java.text.ParseException;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import za.co.raldevex.android.forms.R;
import za.co.raldevex.android.forms.Utils;
import za.co.raldevex.android.forms.controllers.QuestionController;
import za.co.raldevex.android.forms.controllers.RepeatQuestionController;
import za.co.raldevex.android.forms.controllers.SubformQuestionController;
import za.co.raldevex.android.forms.data.FormException;
import za.co.raldevex.android.forms.data.ReferenceData;
import za.co.raldevex.android.forms.data.ReferenceTable;
import za.co.raldevex.android.forms.data.Resource;
import za.co.raldevex.android.forms.data.ResourceStore;
import za.co.raldevex.android.forms.data.Submission;
import za.co.raldevex.android.forms.data.XmlWriter;
import za.co.raldevex.android.forms.data.expressions.DataModelNode;
import za.co.raldevex.android.forms.data.questions.RepeatQuestion;

/**
 * RepeatAnswer stores the multiple answers allowed in the subgroups of a {@link RepeatQuestion}.
 * This answer may hold zero or more answer objects
 * {@link AnswerGroup}; each "group" answer may hold 0 or more answers
 * 
 */
public class RepeatAnswer extends Answer {
	private RepeatQuestion question;			//the question associated with this answer								
	private Vector<AnswerGroup> answers = new Vector<AnswerGroup>();	//group (subgroup) answers							

	/**
	 * Creates a new RepeatAnswer
	 * 
	 * @param question		the question this answer answers
	 * @param parent		the parent node of this answer, or null
	 * @param answerListener	attach one to be notified when this answer changes (null for no listener)
	 */
	public RepeatAnswer(RepeatQuestion question, DataModelNode parent, AnswerListener answerListener) {
		super(parent, answerListener);
		Utils.assertTrue(question != null);
		this.question = question;
		// A subform always starts with exactly one group. addAnswer and deleteAnswer refuse
		// subforms, clearAnswer keeps that group, and applyDataBinding asserts the count is one.
		if (question.isSubform()) {
			AnswerGroup answerGroup = new AnswerGroup(this);
			this.answers.add(answerGroup);
			answerGroup.parseExpressions();
		}
	}

	/** 
	 * Parses the expressions of the child nodes
	 * 
	 * @ {@link FormException} means a condition of this node or of any descendant node is invalid
	 */
	@Override
	public void parseExpressions() throws FormException {
		//parse the expressions of the base class
		super.parseExpressions();
		//parse the expressions of the group nodes (subtrees)
		for(AnswerGroup group : this.answers) {
			group.parseExpressions();
		}
	}

	/**
	 * Gets the question that makes up the data of this question; here it should be a {@link RepeatQuestion}
	 * 
	 * @return			handle to the {@link RepeatQuestion} of this answer
	 */
	@Override
	public RepeatQuestion getQuestion() {
		return this.question;
	}

	/**
	 * Appends a new, unfilled answer group to this answer
	 */
	public void addAnswer() {
		// getChild(int) and getChild(String) also call this, so on a subform they throw when they
		// need a new group.
		if (this.question.isSubform()) {
			throw new IllegalStateException("Cannot add an answer to a subform");
		}
		AnswerGroup answerGroup = new AnswerGroup(this);
		this.answers.add(answerGroup);
		answerGroup.parseExpressions();
		// Each added group marks this answer dirty and notifies listeners.
		this.isDirty = true;
		answerChanged();
	}

	/**
	 * Deletes a subgroup from the object
	 * 
	 * @param groupIndex	index of the group to delete; must be between 0 and the child count - 1
	 */
	public void deleteAnswer(int groupIndex) {
		if (this.question.isSubform()) {
			throw new IllegalStateException("Cannot remove an answer from a subform");
		}
		// The index must be within range or elementAt throws. Listeners and files of the group are
		// released before removal, so the dropped group neither notifies nor leaves temporary
		// files.
		AnswerGroup answerGroup = this.answers.elementAt(groupIndex);
		answerGroup.removeAllListeners();
		answerGroup.discardFiles();
		this.answers.remove(groupIndex);
		this.isDirty = true;
		answerChanged();
	}
	
	/**
	 * Determines whether this answer holds any answers
	 * 
	 * @return		whether the count of {@link AnswerGroup} instances is greater than 0
	 */
	@Override
	public boolean hasAnswer() {
		// A subform stays answered because neither clearAnswer nor deleteAnswer removes its single
		// group.
		return !this.answers.isEmpty();
	}
	
	/**
	 * This function should not be called, as this answer cannot be saved directly as a string;
	 * the {@link #saveAnswer} method is overridden
	 * to call the matching method on the groups of the answer.
	 * 
	 * @throws IllegalStateException	thrown on every call
	 */
	@Override
	public String getSavableAnswer() {
		// Always throws. saveAnswer writes each group instead.
		throw new IllegalStateException("Repeating answers cannot be directly saved RepeatAnswer.getSavableAnswer() ");
	}
	
	/**
	 * Saves each answer group to the given xml stream, each group using the question identifier as its element name
	 * 
	 * @param xmlBuilder    the object that builds the xml with the answers to save
	 * @param binaryValuesInline    whether to save binary values inline
	 */
	@Override
	public void saveAnswer(XmlWriter xmlBuilder, boolean binaryValuesInline) throws IOException {
		for(AnswerGroup group : this.answers) {
			// One element per group, all with the same name and attributes. No groups writes
			// nothing.
			xmlBuilder.startElement(getQuestion().getIdentifier(), getAttributes());
			group.saveAnswers(xmlBuilder, binaryValuesInline);
			xmlBuilder.endElement();
		}
	}
	
	/**
	 * Deletes all answer groups
	 */
	@Override
	public void clearAnswer() {
		// For a subform only the contents of its group are cleared. This method neither marks
		// dirty nor notifies in that case.
		if (this.question.isSubform()) {
			// for a subform, the subform group is not deleted
			this.answers.firstElement().clearAnswers();
		} else if (!this.answers.isEmpty()) {
			for(AnswerGroup group : this.answers) {
				group.removeAllListeners();
				group.discardFiles();
			}
			this.answers.clear();
			this.isDirty = true;
			answerChanged();
		}
	}
	
	/**
	 * A repeat answer cannot be parsed directly from a string; only an empty value is accepted, which clears all answer groups
	 * 
	 * @throws ParseException	when the data is not empty
	 */
	@Override
	public void parseAnswer(String data) throws ParseException {
		// Only null or "" is accepted. Whitespace-only text is rejected because the length is not
		// trimmed.
		if (data != null && data.length() != 0) {
			throw new ParseException("Repeating answers cannot be directly parsed (RepeatAnswer.parseAnswer)", 0);
		}
		//delete all child nodes without trying to parse their content
		clearAnswer();
	}
	
	/**
	 * Gets the answer summary
	 * 
	 * @param answerGroupIndex	the answer group index
	 * @return		the summary of that answer group, with whitespace removed from both ends, or null
	 */
	public String getAnswerSummary(int answerGroupIndex) {
		// The index must be within range or elementAt throws.
		AnswerGroup answerGroup = this.answers.elementAt(answerGroupIndex);
		String summary = answerGroup.getAnswerSummary();
		// remove whitespace from both ends of the string
		return summary == null ? null : summary.trim();
	}

	/**
	 * Deep-copies an existing answer
	 * 
	 * @param rhs			an existing answer of the same type (not null)
	 */
	@Override
	public void clone(Answer rhs, Context context) {
		// first copy everything specific to this answer type
		RepeatAnswer repeatAnswer = (RepeatAnswer)rhs;
		// Each group is deep-copied with this answer as its new parent, in the same order.
		this.answers = new Vector<AnswerGroup>(repeatAnswer.answers.size());
		for(int i = 0; i < repeatAnswer.answers.size(); ++i) {
			AnswerGroup group = new AnswerGroup(this, repeatAnswer.answers.elementAt(i), context);
			this.answers.add(group);
		}
		// complete the copy
		super.clone(rhs, context);
	}

	/**
	 * Gets whether the answer has changed
	 * 
	 * @return		whether it needs saving to the {@link Submission}
	 */
	@Override
	public boolean isDirty() {
		//dirty if any answer group is dirty, or if it is dirty itself
		boolean isDirty = false;
		for(AnswerGroup group : this.answers) {
			if (group.isDirty()) {
				isDirty = true;
				break;
			}
		}
		if (!isDirty) {
			isDirty = super.isDirty();
		}
		return isDirty;
	}
	
	/**
	 * Marks the answer to show that the data has been saved
	 */
	@Override
	public void setClean() {
		for(AnswerGroup group : this.answers) {
			group.setClean();
		}
		super.setClean();
	}

	/**
	 * Notifies this answer and its answer groups that the initial value has been set
	 */
	@Override
	public void initialValueHasBeenSet() {
		// notify the answer groups that the initial values of their embedded answers have been set
		for(AnswerGroup group : this.answers) {
			group.initialValueHasBeenSet();
		}
		// handle the answer itself
		super.initialValueHasBeenSet();
	}

	/**
	 * Validates the answer
	 * 
	 * @return			true if valid; false if invalid
	 */
	@Override
	public boolean validate() {
		boolean valid = true;
		// An irrelevant answer is always valid, whatever its groups hold.
		if (!isRelevant()) {
			// validate only when the answer is currently considered relevant
			valid = true;
		} else {
			// call the base answer class to check required and read-only
			valid = super.validate();
			// check whether each child answer is valid
			for(AnswerGroup group : this.answers) {
				// &= validates every group instead of stopping at the first invalid one.
				valid &= group.validate();
			}
			// check the number of answer groups
			if (this.question.hasMinOccurs()) {
				// For example, minOccurs 2 with one group is invalid, even if that group is valid.
				if (this.answers.size() < this.question.getMinOccurs().intValue()) {
					// too few
					valid = false;
				}
			}
			if (this.question.hasMaxOccurs()) {
				if (this.answers.size() > this.question.getMaxOccurs().intValue()) {
					// too many
					valid = false;
				}
			}
		}
		return valid;
	}
	
	/**
	 * Validates the answer
	 * 
	 * @param childIndex		index of the child group whose validity to check
	 * @return			true if valid; false if invalid
	 */
	public boolean isValid(int childIndex) {
		AnswerGroup answerGroup = this.answers.elementAt(childIndex);
		return answerGroup.validate();
	}

	/**
	 * Gets the error text of this answer
	 * 
	 * @param context		the android application context for accessing resources
	 * @return		null when there is no error; otherwise the error text
	 */
	@Override
	public String getValidationError(Context context) {
		String error = super.getValidationError(context);
		if (error == null) {
			// Only one message is returned, in this order: base error, too few, too many, first
			// invalid group.
			if (this.question.hasMinOccurs() && this.answers.size() < this.question.getMinOccurs().intValue()) {
				// too few
				error = context.getString(R.string.repeat_answer_too_few_error);
			} else if (this.question.hasMaxOccurs() && this.answers.size() > this.question.getMaxOccurs().intValue()) {
				// too many
				error = context.getString(R.string.repeat_answer_too_many_error);
			} else {
				for(AnswerGroup group : this.answers) {
					if (!group.validate()) {
						error = context.getString(R.string.repeat_answer_child_error);
						break;
					}
				}
			}
		}
		return error;
	}

	/**
	 * Recalculates the calculation expressions referenced in this value
	 */
	@Override
	public void calculate(InitialAnswers initialAnswers, Submission submission) {
		// ignore read-only answers
		if (!isReadonly()) {
			// if this answer is not relevant, clear any actual value
			if (!isRelevant()) {
				// Clearing removes all groups of a non-subform. The flag makes initial values
				// apply again once the answer becomes relevant.
				clearAnswer();
				//any initial values should be applied again
				this.initialValueMayNeedSetting = true;
			} else {
				// apply any initial values to this answer
				if (this.initialValueMayNeedSetting && initialAnswers != null) {
					// Initial values are applied only on the first relevant pass after the flag
					// was set.
					initialAnswers.setToInitialValues(this, submission);
				}
				this.initialValueMayNeedSetting = false;
				// recalculate each answer group
				for(AnswerGroup group : this.answers) {
					group.calculate(initialAnswers, submission);
				}
				// calculate the answer itself
				super.calculate(null, submission);
			}
		}
	}

	/**
	 * Fills the created answers with data from the data binding template
	 */
	@Override
	public void applyDataBinding() {
		// a subform has only one answer group
		if (this.question.isSubform()) {
			Utils.assertTrue(this.answers.size() == 1);
			AnswerGroup answerGroup = this.answers.firstElement();
			answerGroup.applyDataBindingsForSubform();
		} else {
			// determine how many answers to inject
			ReferenceTable table = getDataBindingTable();
			if (table != null) {
				int rowCount = table.getRowCount();
				// Rows are numbered from 1. Each row appends a new group after any existing ones,
				// so three rows add three groups.
				for(int i = 1; i <= rowCount; ++i) {
					// create a new empty answer group
					addAnswer();
					// now fill the answer
					AnswerGroup answerGroup = this.answers.lastElement();
					answerGroup.applyDataBindingsForGroup(table, i);
				}
			}
		}
	}

	/**
	 * The lookup table of this answer (if any)
	 * 
	 * @return          a reference to the table, or null
	 */
	private ReferenceTable getDataBindingTable() {
		// Any missing resource, reference data or identifier gives null, so no groups are bound.
		ReferenceTable table = null;
		String resourceIdentifier = this.question.getDataBindingResourceIdentifier();
		if(resourceIdentifier != null) {
			Resource resource = ResourceStore.getInstance().getResource(resourceIdentifier);
			if (resource != null) {
				ReferenceData referenceData = resource.getReferenceData();
				if (referenceData != null) {
					String tableIdentifier = this.question.getDataBindingTableIdentifier();
					if (tableIdentifier != null) {
						table = referenceData.getTable(tableIdentifier);
					}
				}
			}
		}
		return table;
	}
	
	/**
	 * Deletes all temporary files referenced in this answer and all its child nodes
	 */
	@Override
	public void discardFiles() {
		super.discardFiles();
		for(AnswerGroup group : this.answers) {
			group.discardFiles();
		}
	}
	
	/**
	 * Adds an observer that receives events when this answer is changed
	 */
	@Override
	public void addListener(AnswerListener listener) {
		super.addListener(listener);
		for(AnswerGroup group : this.answers) {
			group.addListener(listener);
		}
	}
	
	/**
	 * Removes the given listener
	 * 
	 * @return				true if the given listener was removed, otherwise false
	 */
	@Override
	public boolean removeListener(AnswerListener listener) {
		// |= removes the listener from every group, even after it was already removed from this
		// answer.
		boolean removed = super.removeListener(listener);
		for(AnswerGroup group : this.answers) {
			removed |= group.removeListener(listener);
		}
		return removed;
	}
	
	/**
	 * Removes all listeners
	 */
	@Override
	public void removeAllListeners() {
		super.removeAllListeners();
		for(AnswerGroup group : this.answers) {
			group.removeAllListeners();
		}
	}
	
	/**
	 * Creates another {@link QuestionController} object associated with this answer
	 */
	@Override
	public QuestionController createController() {
		return this.question.isSubform() ? new SubformQuestionController(this) : new RepeatQuestionController(this);
	}

	/**
	 * @return		an iterator over all answers in this RepeatAnswer
	 */
	public Iterator<Answer> iterator() {
		return new RepeatAnswerIterator(this);
	}

	/**
	 * Gets the answer group at the given index; if that group does not exist yet, answer groups are first appended until it does
	 * 
	 * @param groupIndex	the group index, starting from 0
	 * @return			a reference to the matching answer group
	 */
	@Override
	public DataModelNode getChild(int groupIndex) {
		// Requesting index 3 when one group exists adds three groups. Each addition marks dirty
		// and notifies, and on a subform it throws.
		while (this.answers.size() <= groupIndex) {
			addAnswer();
		}
		return this.answers.elementAt(groupIndex);
	}
	
	/**
	 * Gets all child nodes matching the node name (matched against the node ID).
	 * 
	 * @return		null if there are no answer groups
	 */
	@Override
	public Vector<DataModelNode> getChildren(String name) {
		// No groups gives null rather than an empty vector. Groups without a matching child are
		// skipped.
		if (this.answers.isEmpty()) {
			return null;
		} else {
			// collect the matching child nodes from each answer group
			Vector<DataModelNode> children = new Vector<DataModelNode>();
			for (AnswerGroup group : answers) {
				DataModelNode child = group.getChild(name);
				if (child != null) {
					children.add(child);
				}
			}
			return children;
		}
	}

	/**
	 * Gets the child node with the given name in the first answer group, first adding a group when there is none
	 * 
	 * @return		a reference to the matching answer element in the first group
	 */
	@Override
	public DataModelNode getChild(String name) {
		// Reading a child of an empty repeat adds a group, which marks it dirty and notifies
		// listeners.
		if (this.answers.isEmpty()) {
			addAnswer();
		}
		AnswerGroup firstGroup = this.answers.firstElement();
		return firstGroup.getChild(name);
	}
	
	/**
	 * Gets the count of all child nodes of this node
	 * 
	 * @return	0 if there are no child nodes
	 */
	@Override
	public int childCount() {
		return this.answers.size();
	}
	
	/**
	 * Adds the file paths referenced in all answer groups
	 * 
	 * @param filePathsByIdentifier		the map of fully qualified paths to fill
	 */
	@Override
	public void addFilePaths(Map<String, String> filePathsByIdentifier) {
		for(AnswerGroup answerGroup : answers) {
			answerGroup.addFilePaths(filePathsByIdentifier);
		}
	}
	
	/**
	 * Gets the path (identifier) of this repeat subgroup
	 * 
	 * @param index the answer group index (starting from 0)
	 * @return      the fully qualified path generated for this answer item
	 */
	public String getPath(int index) {
		// The index is zero-based. Index 2 appends "[2]" to this answer's path.
		return super.getPath() + "[" + Integer.toString(index) + "]";
	}

	/**
	 * Gets the repeat subgroup path (identifier) of the given group answer
	 * 
	 * @param answerGroup   the answer group whose path to check
	 * @return      the generated answer group path, or null if the answer group is not in this repeat group
	 */
	String getPath(AnswerGroup answerGroup) {
		for (int i = 0; i < answers.size(); i++) {
			// Groups are compared by identity, not equality.
			if (answers.elementAt(i) == answerGroup) {
				return getPath(i);
			}
		}
		return null;
	}

}
