/*
 * Defines a free-text question whose multi-line flag is read from the MultiLine extra attribute
 * when it is built from a ProtoQuestion. The flag is written back to that attribute by
 * getExtraAttributes. Each answer is created as a StringAnswer bound to the question.
 */
package za.co.raldevex.android.forms.data.questions;

import java.util.HashMap;

import za.co.raldevex.android.forms.data.answers.AnswerListener;
import za.co.raldevex.android.forms.data.answers.StringAnswer;
import za.co.raldevex.android.forms.data.expressions.DataModelNode;

public class StringQuestion extends Question {
    /**
     * Name of the extra attribute that marks a string question as multi-line.
     */
    public static final String MULTI_LINE_ATTRIBUTE_NAME = "MultiLine";
    
    private boolean isMultiLine;

    StringQuestion(ProtoQuestion protoQuestion)
    {
        super(protoQuestion);
        this.isMultiLine = protoQuestion.isExtraAttributeTrue(MULTI_LINE_ATTRIBUTE_NAME);
    }
    
    @Override
    public Type getType()
    {
        return Type.STRING;
    }
    
    @Override
    public StringAnswer createAnswer(DataModelNode parent, AnswerListener listener)
    {
        return new StringAnswer(this, parent, listener);
    }
    
    /**
     * Only a multi-line question adds the attribute, with the value true; a single-line one
     * returns the base class extras untouched, so a missing attribute reads back as single-line.
     */
    @Override
    public HashMap<String, String> getExtraAttributes()
    {
        HashMap<String, String> returnValue = null;
        
        if (!this.isMultiLine) {
            returnValue = super.getExtraAttributes();
        } else {
            returnValue = this.getNonNullExtraAttributes();
            returnValue.put(MULTI_LINE_ATTRIBUTE_NAME, Boolean.TRUE.toString());            
        }
        
        return returnValue;
    }
    
    public boolean isMultiLine()
    {
        return this.isMultiLine;
    }
}
