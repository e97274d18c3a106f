package za.co.raldevex.android.forms.data.answers;

import java.util.Iterator;
import java.util.NoSuchElementException;

import za.co.raldevex.android.forms.Utils;
import za.co.raldevex.android.forms.data.expressions.DataModelNode;

/**
 * Creates a {@link java.util.Iterator} over all answers in the given RepeatAnswer
 * 
 */
final class RepeatAnswerIterator implements Iterator<Answer> {
	private RepeatAnswer repeatAnswer;	//handle to the answer
	private int totalAnswers;			//total number of answers in all answer groups
	private int answersInGroup;			//count of answers in an answer group
	private int index;					//how many answers have been created and returned

	// ensures outside package cannot create
	RepeatAnswerIterator(RepeatAnswer repeatAnswer) {
		Utils.assertTrue(repeatAnswer != null);
		this.repeatAnswer = repeatAnswer;
		// assume the answer count of the first group holds for all groups
		int groupCount = repeatAnswer.childCount();
		if (groupCount == 0) {
			this.answersInGroup = 0;
		} else {
			// Only called when a group exists, so getChild does not append one.
			DataModelNode firstGroup = repeatAnswer.getChild(0);
			this.answersInGroup = firstGroup.childCount();
		}
		this.totalAnswers = groupCount * this.answersInGroup;
	}

	/**
	 * Checks whether the answers created (the current index) are fewer than the count of answers in repeatAnswer
	 */
	@Override
	public boolean hasNext() {
		return this.index < this.totalAnswers;
	}

	/**
	 * Gets the next answer in the RepeatAnswer
	 * 
	 * @return		the answer; throws an exception when there are no more answers
	 */
	@Override
	public Answer next() {
		Answer next;
		if (this.index >= this.totalAnswers) {
			throw new NoSuchElementException();
		}
		// get the index of the containing parent group and the cell index within the group
		int groupIndex = this.index / this.answersInGroup;
		int cellIndex = this.index % this.answersInGroup;
		// assume the answer group holds only Answer objects
		DataModelNode node = this.repeatAnswer.getChild(groupIndex);
		next = (Answer)node.getChild(cellIndex);
		++this.index;
		return next;
	}

	/**
	 * We do not support answer removal
	 */
	@Override
	public void remove() {
		throw new UnsupportedOperationException("RepeatAnswerIterator does not support answer removal");
	}
	
}
