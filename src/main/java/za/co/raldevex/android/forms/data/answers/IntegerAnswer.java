/*
 * Holds an integer answer as a nullable Long, parsed from text and exposed as a Number for
 * expressions. setAnswer is the single point of change, so parseAnswer, clearAnswer and clone all
 * notify listeners only when the value really differs.
 */
package za.co.raldevex.android.forms.data.answers;

import android.content.Context;

import java.math.BigDecimal;
import java.text.ParseException;

import za.co.raldevex.android.forms.Utils;
import za.co.raldevex.android.forms.controllers.IntegerQuestionController;
import za.co.raldevex.android.forms.data.expressions.DataModelNode;
import za.co.raldevex.android.forms.data.expressions.Number;
import za.co.raldevex.android.forms.data.expressions.NumericValue;
import za.co.raldevex.android.forms.data.questions.IntegerQuestion;

/**
 * An answer for an integer question.
 */
public class IntegerAnswer extends Answer implements NumericValue
{
   private IntegerQuestion question;
   /**
    * Null means unanswered.
    */
   private Long answer;

   /**
    * Constructs the answer for a specified integer question.
    */
   public IntegerAnswer (IntegerQuestion aQuestion,
                         DataModelNode aParent,
                         AnswerListener aListener)
   {
      super (aParent,
             aListener);
      Utils.assertTrue (aQuestion != null);
      question = aQuestion;
   }

   @Override
   public IntegerQuestion getQuestion ()
   {
      return question;
   }

   @Override
   public boolean hasAnswer ()
   {
      return answer != null;
   }

   @Override
   public void clearAnswer ()
   {
      setAnswer (null);
   }

   public Long getAnswer ()
   {
      return answer;
   }

   public void setAnswer (Long aAnswer)
   {
      // Skips equal values, meaning both null or both non-null with the same long, so
      // answerChanged fires only on a real change.
      if ((answer == null) ? aAnswer == null : (aAnswer != null)
                                               && (answer.longValue () == aAnswer.longValue ()))
         return;
      answer = aAnswer;
      answerChanged ();
   }

   @Override
   public Number getNumericValue ()
   {
      return (answer != null) ? new Number (answer.longValue ()) : null;
   }

   @Override
   public String getSavableAnswer ()
   {
      return (answer != null) ? answer.toString () : null;
   }

   @Override
   public void parseAnswer (String aValue)
      throws ParseException
   {
      if (aValue == null)
      {
         setAnswer (null);
      }
      else
      {
         aValue = aValue.trim ();
         // A lone minus sign counts as no answer, the same as blank input.
         if ((aValue.length () == 0) || aValue.equals ("-"))
         {
            setAnswer (null);
         }
         else
         {
            try
            {
               // BigDecimal accepts decimal and exponent forms, but longValueExact rejects any
               // fraction or overflow. "12.0" and "1e3" give 12 and 1000, while "12.5" or a value
               // past Long.MAX_VALUE throws and becomes a ParseException with offset 0.
               setAnswer (new java.math.BigDecimal (aValue).longValueExact ());
            }
            catch (Exception e)
            {
               throw new ParseException ("IntegerAnswer: '" + aValue + "' for question "
                                         + getQuestion ().getPath () + " cannot be parsed.",
                                         0);
            }
         }
      }
   }

   @Override
   public void clone (Answer aAnswer,
                      Context aContext)
   {
      // Copies the value through setAnswer, so listeners are notified, before the base class clone
      // runs.
      setAnswer (((IntegerAnswer) aAnswer).answer);
      super.clone (aAnswer,
                   aContext);
   }

   @Override
   public IntegerQuestionController createController ()
   {
      return new IntegerQuestionController (this);
   }

}
