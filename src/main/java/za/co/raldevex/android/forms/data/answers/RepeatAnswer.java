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
 * RepeatAnswer存储子组中允许的多个答案{@link RepeatQuestion}。
 * 此答案可以包含零个或多个答案对象
 * {@link AnswerGroup}每个“组”答案可能包含0个或多个答案
 * 
 */
public class RepeatAnswer extends Answer {
	private RepeatQuestion question;			//与此答案关联的问题								
	private Vector<AnswerGroup> answers = new Vector<AnswerGroup>();	//组(子组)答案							

	/**
	 * 创建新的RepeatAnswer
	 * 
	 * @param question		此答案回答的问题
	 * @param parent		此答案的父节点或null
	 * @param answerListener	如果在此答案修改时想要得到通知，请附加（null表示无监听器）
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
	 * 解析子节点表达式
	 * 
	 * @ {@link FormException}表示此节点的条件或任何后代节点的条件无效
	 */
	@Override
	public void parseExpressions() throws FormException {
		//解析基类的表达式
		super.parseExpressions();
		//分析组节点(子树)的表达式
		for(AnswerGroup group : this.answers) {
			group.parseExpressions();
		}
	}

	/**
	 * 获取构成此问题的数据的问题，这里应该是一个{@link RepeatQuestion}
	 * 
	 * @return			此答案的{@link RepeatQuestion}句柄
	 */
	@Override
	public RepeatQuestion getQuestion() {
		return this.question;
	}

	/**
	 * 将新的未填写答案组附加到此答案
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
	 * 从对象中删除子组
	 * 
	 * @param groupIndex	要删除的组的索引，必须介于0和子对象计数-1之间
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
	 * 确定此回答是否包含任何回答
	 * 
	 * @return		{@link AnswerGroup}实例的计数是否大于0
	 */
	@Override
	public boolean hasAnswer() {
		// A subform stays answered because neither clearAnswer nor deleteAnswer removes its single
		// group.
		return !this.answers.isEmpty();
	}
	
	/**
	 * 此函数不应该被调用，因为此答案不能直接保存为字符串；
	 * {@link #saveAnswer}方法被覆盖，
	 * 在答案的组上调用相应的方法。
	 * 
	 * @throws IllegalStateException	每次调用时引发异常
	 */
	@Override
	public String getSavableAnswer() {
		// Always throws. saveAnswer writes each group instead.
		throw new IllegalStateException("Repeating answers cannot be directly saved RepeatAnswer.getSavableAnswer() ");
	}
	
	/**
	 * 将每个答案组保存到给定xml流，每个组使用问题标识符作为元素名称
	 * 
	 * @param xmlBuilder    使用要保存的答案构建xml的对象
	 * @param binaryValuesInline    是否内联保存二进制值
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
	 * 删除所有答案组
	 */
	@Override
	public void clearAnswer() {
		// For a subform only the contents of its group are cleared. This method neither marks
		// dirty nor notifies in that case.
		if (this.question.isSubform()) {
			// 子窗体时不删除子窗体组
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
	 * 重复答案不能直接从字符串解析，只接受空值，此时清除所有答案组
	 * 
	 * @throws ParseException	数据非空时
	 */
	@Override
	public void parseAnswer(String data) throws ParseException {
		// Only null or "" is accepted. Whitespace-only text is rejected because the length is not
		// trimmed.
		if (data != null && data.length() != 0) {
			throw new ParseException("Repeating answers cannot be directly parsed (RepeatAnswer.parseAnswer)", 0);
		}
		//在不尝试分析其内容的情况下删除所有子节点
		clearAnswer();
	}
	
	/**
	 * 获取答案摘要
	 * 
	 * @param answerGroupIndex	答案组索引
	 * @return		该答案组的摘要，去除两端空白，或null
	 */
	public String getAnswerSummary(int answerGroupIndex) {
		// The index must be within range or elementAt throws.
		AnswerGroup answerGroup = this.answers.elementAt(answerGroupIndex);
		String summary = answerGroup.getAnswerSummary();
		// 从字符串两端擦除空白
		return summary == null ? null : summary.trim();
	}

	/**
	 * 深度复制现有答案
	 * 
	 * @param rhs			同一类型的现有答案（不是null）
	 */
	@Override
	public void clone(Answer rhs, Context context) {
		// 首先复制特定于此答案类型的所有内容
		RepeatAnswer repeatAnswer = (RepeatAnswer)rhs;
		// Each group is deep-copied with this answer as its new parent, in the same order.
		this.answers = new Vector<AnswerGroup>(repeatAnswer.answers.size());
		for(int i = 0; i < repeatAnswer.answers.size(); ++i) {
			AnswerGroup group = new AnswerGroup(this, repeatAnswer.answers.elementAt(i), context);
			this.answers.add(group);
		}
		// 完成复制进程
		super.clone(rhs, context);
	}

	/**
	 * 获取答案是否发生了变化
	 * 
	 * @return		是否需要保存到{@link Submission}
	 */
	@Override
	public boolean isDirty() {
		//任何答案组是脏的，或自身是脏的，则为脏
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
	 * 标记答案，指示数据已保存
	 */
	@Override
	public void setClean() {
		for(AnswerGroup group : this.answers) {
			group.setClean();
		}
		super.setClean();
	}

	/**
	 * 通知此答案及其答案组初始值已设置
	 */
	@Override
	public void initialValueHasBeenSet() {
		// 通知答案组其嵌入式答案的初始值已设置
		for(AnswerGroup group : this.answers) {
			group.initialValueHasBeenSet();
		}
		// 处理答案本身
		super.initialValueHasBeenSet();
	}

	/**
	 * 验证答案
	 * 
	 * @return			如果有效，则为true；如果无效，则为false
	 */
	@Override
	public boolean validate() {
		boolean valid = true;
		// An irrelevant answer is always valid, whatever its groups hold.
		if (!isRelevant()) {
			// 仅当答案当前被视为相关时才进行验证
			valid = true;
		} else {
			// 调用基本答案类以检查必需和仅读
			valid = super.validate();
			// 检查每个子答案是否有效
			for(AnswerGroup group : this.answers) {
				// &= validates every group instead of stopping at the first invalid one.
				valid &= group.validate();
			}
			// 检查答案组数量
			if (this.question.hasMinOccurs()) {
				// For example, minOccurs 2 with one group is invalid, even if that group is valid.
				if (this.answers.size() < this.question.getMinOccurs().intValue()) {
					// 太少
					valid = false;
				}
			}
			if (this.question.hasMaxOccurs()) {
				if (this.answers.size() > this.question.getMaxOccurs().intValue()) {
					// 太多
					valid = false;
				}
			}
		}
		return valid;
	}
	
	/**
	 * 验证答案
	 * 
	 * @param childIndex		要验证其有效性的子组的索引
	 * @return			如果有效，则为true；如果无效，则为false
	 */
	public boolean isValid(int childIndex) {
		AnswerGroup answerGroup = this.answers.elementAt(childIndex);
		return answerGroup.validate();
	}

	/**
	 * 获取此答案的错误文本
	 * 
	 * @param context		访问资源的android应用程序上下文
	 * @return		无错误时为null；否则为错误文本
	 */
	@Override
	public String getValidationError(Context context) {
		String error = super.getValidationError(context);
		if (error == null) {
			// Only one message is returned, in this order: base error, too few, too many, first
			// invalid group.
			if (this.question.hasMinOccurs() && this.answers.size() < this.question.getMinOccurs().intValue()) {
				// 太少
				error = context.getString(R.string.repeat_answer_too_few_error);
			} else if (this.question.hasMaxOccurs() && this.answers.size() > this.question.getMaxOccurs().intValue()) {
				// 太多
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
	 * 重新计算在此值中引用的计算表达式
	 */
	@Override
	public void calculate(InitialAnswers initialAnswers, Submission submission) {
		// 忽略只读答案
		if (!isReadonly()) {
			// 如果此答案不相关，则清除任何实际值
			if (!isRelevant()) {
				// Clearing removes all groups of a non-subform. The flag makes initial values
				// apply again once the answer becomes relevant.
				clearAnswer();
				//应重新应用任何初始值
				this.initialValueMayNeedSetting = true;
			} else {
				// 将任何初始值应用于此答案
				if (this.initialValueMayNeedSetting && initialAnswers != null) {
					// Initial values are applied only on the first relevant pass after the flag
					// was set.
					initialAnswers.setToInitialValues(this, submission);
				}
				this.initialValueMayNeedSetting = false;
				// 重新计算每个答案组
				for(AnswerGroup group : this.answers) {
					group.calculate(initialAnswers, submission);
				}
				// 计算答案本身
				super.calculate(null, submission);
			}
		}
	}

	/**
	 * 使用数据绑定模板中的数据填充已创建的答案
	 */
	@Override
	public void applyDataBinding() {
		// 子表单只有一个答案组
		if (this.question.isSubform()) {
			Utils.assertTrue(this.answers.size() == 1);
			AnswerGroup answerGroup = this.answers.firstElement();
			answerGroup.applyDataBindingsForSubform();
		} else {
			// 确定有多少答案要注入
			ReferenceTable table = getDataBindingTable();
			if (table != null) {
				int rowCount = table.getRowCount();
				// Rows are numbered from 1. Each row appends a new group after any existing ones,
				// so three rows add three groups.
				for(int i = 1; i <= rowCount; ++i) {
					// 创建新的空答案组
					addAnswer();
					// 现在填充答案
					AnswerGroup answerGroup = this.answers.lastElement();
					answerGroup.applyDataBindingsForGroup(table, i);
				}
			}
		}
	}

	/**
	 * 此答案的查找表（如有的话）
	 * 
	 * @return          表的引用或null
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
	 * 删除此答案和所有子节点中引用的所有临时文件
	 */
	@Override
	public void discardFiles() {
		super.discardFiles();
		for(AnswerGroup group : this.answers) {
			group.discardFiles();
		}
	}
	
	/**
	 * 添加观察者，在修改此答案的情况下接收事件
	 */
	@Override
	public void addListener(AnswerListener listener) {
		super.addListener(listener);
		for(AnswerGroup group : this.answers) {
			group.addListener(listener);
		}
	}
	
	/**
	 * 删除指定的听众
	 * 
	 * @return				指定的侦听器已删除则为true，否则为false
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
	 * 删除所有听众
	 */
	@Override
	public void removeAllListeners() {
		super.removeAllListeners();
		for(AnswerGroup group : this.answers) {
			group.removeAllListeners();
		}
	}
	
	/**
	 * 创建另一个与此答案关联的{@link QuestionController}对象
	 */
	@Override
	public QuestionController createController() {
		return this.question.isSubform() ? new SubformQuestionController(this) : new RepeatQuestionController(this);
	}

	/**
	 * @return		遍历此RepeatAnswer中所有答案的迭代器
	 */
	public Iterator<Answer> iterator() {
		return new RepeatAnswerIterator(this);
	}

	/**
	 * 获取指定索引的答案组，如果该组尚不存在，则先追加答案组直到其存在
	 * 
	 * @param groupIndex	组索引，从0开始
	 * @return			对应答案组的引用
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
	 * 获取与节点名称匹配的所有子节点（与节点ID›匹配）。
	 * 
	 * @return		如果没有答案组，则为null
	 */
	@Override
	public Vector<DataModelNode> getChildren(String name) {
		// No groups gives null rather than an empty vector. Groups without a matching child are
		// skipped.
		if (this.answers.isEmpty()) {
			return null;
		} else {
			// 从每个答案组收集匹配的子节点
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
	 * 获取第一个答案组中具有给定名称的子节点，没有答案组时先添加一个
	 * 
	 * @return		对第一组中对应答案元素的引用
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
	 * 获取该节点的所有子节点的计数
	 * 
	 * @return	如果没有子节点，则为0
	 */
	@Override
	public int childCount() {
		return this.answers.size();
	}
	
	/**
	 * 添加所有答案组中引用的文件路径
	 * 
	 * @param filePathsByIdentifier		要填充的完全合格路径映射
	 */
	@Override
	public void addFilePaths(Map<String, String> filePathsByIdentifier) {
		for(AnswerGroup answerGroup : answers) {
			answerGroup.addFilePaths(filePathsByIdentifier);
		}
	}
	
	/**
	 * 获取此重复子组的路径（标识符）
	 * 
	 * @param index 答案组索引（从0开始）
	 * @return      为此答案项生成的完全限定路径
	 */
	public String getPath(int index) {
		// The index is zero-based. Index 2 appends "[2]" to this answer's path.
		return super.getPath() + "[" + Integer.toString(index) + "]";
	}

	/**
	 * 获取给定组答案的 重复子组路径（标识符）
	 * 
	 * @param answerGroup   要检查路径的答案组
	 * @return      生成的答案组路径，如果答案组不在此重复组中，则为null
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
