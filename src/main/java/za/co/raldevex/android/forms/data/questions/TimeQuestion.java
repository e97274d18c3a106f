/*
 * Defines a question with no settings of its own beyond its base data; it reports Type.TIME and
 * creates a TimeAnswer bound to itself for each answer.
 */
package za.co.raldevex.android.forms.data.questions;

import za.co.raldevex.android.forms.data.answers.AnswerListener;
import za.co.raldevex.android.forms.data.answers.TimeAnswer;
import za.co.raldevex.android.forms.data.expressions.DataModelNode;

public class TimeQuestion extends Question {

    TimeQuestion(ProtoQuestion protoQuestion)
    {
        super(protoQuestion);
    }
    
    @Override
    public Type getType()
    {
        return Type.TIME;
    }

    @Override
    public TimeAnswer createAnswer(DataModelNode parent, AnswerListener listener)
    {
        return new TimeAnswer(this, parent, listener);
    }

}
