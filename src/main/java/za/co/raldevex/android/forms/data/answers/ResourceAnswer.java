package za.co.raldevex.android.forms.data.answers;

import java.text.ParseException;

import za.co.raldevex.android.forms.Utils;
import za.co.raldevex.android.forms.controllers.QuestionController;
import za.co.raldevex.android.forms.controllers.ResourceQuestionController;
import za.co.raldevex.android.forms.data.expressions.DataModelNode;
import za.co.raldevex.android.forms.data.questions.ResourceQuestion;

/**
 * 存储资源答案。
 * 
 */
public class ResourceAnswer extends Answer {
	private ResourceQuestion question;			//与此答案关联的问题

	/**
	 * 创建新ResourceAnswer
	 * 
	 * @param question		此答案回答的问题
	 * @param parent		此答案的父节点或 null
	 * @param answerListener	如果在此答案修改时想得到通知，则附加（null表示无监听器）
	 */
	public ResourceAnswer(ResourceQuestion question, DataModelNode parent, AnswerListener answerListener) {
		super(parent, answerListener);
		Utils.assertTrue(question != null);
		this.question = question;
	}

	/**
	 * 获取与此答案关联的{@link ResourceQuestion}
	 */
	@Override
	public ResourceQuestion getQuestion() {
		return this.question;
	}

	/**
	 * 资源答案从不提供答案
	 */
	@Override
	public boolean hasAnswer() {
		// Always false, so required checks see no answer and nothing is stored.
		return false;
	}

	/**
	 * 不需要操作，因为没有从资源答案中检索值
	 */
	@Override
	public void clearAnswer() {
	}
	
	/**
	 * 解析字符串进行存储
	 * 
	 * @param text		仅当文本中没有实质时才有效
	 */
	@Override
	public void parseAnswer(String text) throws ParseException {
		// Null, empty or whitespace-only text is accepted and ignored. Anything else throws.
		if (text != null && text.trim().length() > 0) {
			throw new ParseException("ResourceAnswer.parseAnswer: '" + text + "' for question " + getQuestion().getPath() + " cannot have an answer.", 0);
		}
	}

	/**
	 * @return null，因为不应该存储任何内容
	 */
	@Override
	public String getSavableAnswer() {
		// Null means no value is stored for this question.
		return null;
	}

	/**
	 * 创建另一个与此答案关联的{@link QuestionController}对象
	 */
	@Override
	public QuestionController createController() {
		return new ResourceQuestionController(this);
	}

}
