package za.co.raldevex.android.forms.data.answers;

import java.util.Iterator;
import java.util.NoSuchElementException;

import za.co.raldevex.android.forms.Utils;
import za.co.raldevex.android.forms.data.expressions.DataModelNode;

/**
 * 创建一个{@link java.util.Iterator}遍历给定RepeatAnswer中的所有答案
 * 
 */
final class RepeatAnswerIterator implements Iterator<Answer> {
	private RepeatAnswer repeatAnswer;	//答案的句柄
	private int totalAnswers;			//所有答案组中的答案总数
	private int answersInGroup;			//答案组中的答案计数
	private int index;					//指示多少个创建并返回答案

	// ensures outside package cannot create
	RepeatAnswerIterator(RepeatAnswer repeatAnswer) {
		Utils.assertTrue(repeatAnswer != null);
		this.repeatAnswer = repeatAnswer;
		// 假定第一组的答案计数反映所有组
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
	 * 检查创建的答案（当前索引）是否小于repeatAnswer中答案的计数
	 */
	@Override
	public boolean hasNext() {
		return this.index < this.totalAnswers;
	}

	/**
	 * 获取RepeatAnswer中的下一个答案
	 * 
	 * @return		答案，没有更多答案时引发异常
	 */
	@Override
	public Answer next() {
		Answer next;
		if (this.index >= this.totalAnswers) {
			throw new NoSuchElementException();
		}
		// 获取包含父组索引和单元格索引，在组中
		int groupIndex = this.index / this.answersInGroup;
		int cellIndex = this.index % this.answersInGroup;
		// 假设答案组将包含所有Answer对象
		DataModelNode node = this.repeatAnswer.getChild(groupIndex);
		next = (Answer)node.getChild(cellIndex);
		++this.index;
		return next;
	}

	/**
	 * 我们不支持答案移除
	 */
	@Override
	public void remove() {
		throw new UnsupportedOperationException("RepeatAnswerIterator does not support answer removal");
	}
	
}
