package za.co.raldevex.android.forms.data.answers;

import android.content.Context;

import java.text.ParseException;

import za.co.raldevex.android.forms.Utils;
import za.co.raldevex.android.forms.controllers.PasswordQuestionController;
import za.co.raldevex.android.forms.data.expressions.DataModelNode;
import za.co.raldevex.android.forms.data.questions.PasswordQuestion;

/**
 * PasswordAnswer存储密码问题的答案
 * 
 */
public class PasswordAnswer extends Answer {
	private PasswordQuestion question;			//与此答案关联的问题
	private String answer;				//此答案的密码(如果有), 无答案表示答案为空

	/**
	 * 创建新PasswordAnswer
	 * 
	 * @param question		此答案回答的问题
	 * @param parent		此答案的父节点或 null
	 * @param answerListener	如果在此答案修改时想得到通知，则附加（null表示无监听器）
	 */
	public PasswordAnswer(PasswordQuestion question, DataModelNode parent, AnswerListener answerListener) {
		super(parent, answerListener);
		Utils.assertTrue(question != null);
		this.question = question;
	}

	/**
	 * 返回与此答案关联的{@link PasswordQuestion}
	 */
	@Override
	public PasswordQuestion getQuestion() {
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
	 * 清除答案，使其被认为答案为null
	 */
	@Override
	public void clearAnswer() {
		setAnswer(null);
	}
	
	/**
	 * 获取此答案的密码(如果有)
	 */
	public String getAnswer() {
		return this.answer;
	}
	
	/**
	 * 设置此答案的密码
	 * 
	 * @param answer		密码，null表示清除答案
	 */
	public void setAnswer(String answer) {
		// Null to "" counts as a change and notifies listeners, even though hasAnswer stays false.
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
		// The password is returned exactly as stored. Null when never set or cleared.
		return this.answer;
	}
	
	/**
	 * 将给定文本解析为此答案的密码
	 * 
	 * @param text		密码文本
	 */
	@Override
	public void parseAnswer(String text) throws ParseException {
		// Any text is accepted without checks. Null clears the answer.
		setAnswer(text);
	}

	/**
	 * 使此答案成为现有答案的克隆
	 * 
	 * @param existingAnswer			同一类型的现有答案（不是null）
	 */
	@Override
	public void clone(Answer existingAnswer, Context context) {
		// 复制特定于密码答案的内容
		setAnswer(((PasswordAnswer) existingAnswer).answer);
		// 完成复制进程
		super.clone(existingAnswer, context);
	}

	/**
	 * 创建另一个与此答案关联的{@link QuestionController}对象
	 */
	@Override
	public PasswordQuestionController createController() {
		return new PasswordQuestionController(this);
	}

}
