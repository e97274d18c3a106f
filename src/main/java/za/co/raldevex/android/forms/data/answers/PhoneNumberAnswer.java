package za.co.raldevex.android.forms.data.answers;

import android.content.Context;

import java.text.ParseException;

import za.co.raldevex.android.forms.Utils;
import za.co.raldevex.android.forms.controllers.PhoneNumberQuestionController;
import za.co.raldevex.android.forms.data.expressions.DataModelNode;
import za.co.raldevex.android.forms.data.questions.PhoneNumberQuestion;

/**
 * PhoneNumberAnswer存储电话号码问题的答案
 * 
 */
public class PhoneNumberAnswer extends Answer {
	private PhoneNumberQuestion question;			//与此答案关联的问题
	private String answer;				//此答案的电话号码(如果有), 无答案表示答案为空

	/**
	 * 创建新PhoneNumberAnswer
	 * 
	 * @param question		此答案回答的问题
	 * @param parent		此答案的父节点或 null
	 * @param answerListener	如果在此答案修改时想得到通知，则附加（null表示无监听器）
	 */
	public PhoneNumberAnswer(PhoneNumberQuestion question, DataModelNode parent, AnswerListener answerListener) {
		super(parent, answerListener);
		Utils.assertTrue(question != null);
		this.question = question;
	}

	/**
	 * 返回与此答案关联的{@link PhoneNumberQuestion}
	 */
	@Override
	public PhoneNumberQuestion getQuestion() {
		return this.question;
	}

	/**
	 * 确定是否已经提供了答案
	 */
	@Override
	public boolean hasAnswer() {
		// An empty string is stored but counts as no answer.
		return this.answer != null && this.answer.length() > 0;
	}

	/**
	 * 清除答案，使其被认为不具有任何值
	 */
	@Override
	public void clearAnswer() {
		setAnswer(null);
	}
	
	/**
	 * 获取此答案的电话号码(如果有)
	 */
	public String getAnswer() {
		return this.answer;
	}
	
	/**
	 * 设置此答案的电话号码
	 * 
	 * @param answer		电话号码，null表示清除答案
	 */
	public void setAnswer(String answer) {
		// Listeners fire only on a real change. Null and "" are treated as different values.
		boolean valueChanged = this.answer == null ? answer != null : answer == null ? true : !this.answer.equals(answer);
		if (valueChanged) {
			this.answer = answer;
			answerChanged();
		}
	}
	
	/**
	 * 获取适合保存到{@link Submission}的答案文本表示形式
	 */
	@Override
	public String getSavableAnswer() {
		// Saved exactly as entered, with no normalisation. Null when there is no answer.
		return this.answer;
	}
	
	/**
	 * 将给定文本解析为此答案的电话号码
	 * 
	 * @param text		电话号码文本
	 */
	@Override
	public void parseAnswer(String text) throws ParseException {
		// Any text is accepted without format checks. Null clears the answer.
		setAnswer(text);
	}

	/**
	 * 使此答案成为现有答案的克隆
	 * 
	 * @param existingAnswer			同一类型的现有答案（不是null）
	 */
	@Override
	public void clone(Answer existingAnswer, Context context) {
		// 复制特定于电话号码答案的内容
		setAnswer(((PhoneNumberAnswer) existingAnswer).answer);
		// 完成复制进程
		super.clone(existingAnswer, context);
	}

	/**
	 * 创建另一个与此答案关联的{@link QuestionController}对象
	 */
	@Override
	public PhoneNumberQuestionController createController() {
		return new PhoneNumberQuestionController(this);
	}

}
