/*
 * Collects prefilled answer values keyed by slash-separated paths and applies them to a submission
 * or to single answers. Values arrive either flat through add(path, value) or as a tree built with
 * groupStart, add(basePath, identifier, value) and groupEnd. The tree is flattened into the path
 * map lazily on the first getAnswers call, and only if no flat value was added.
 * groupsAppearToBePrepopulated records whether repeat indices beyond zero are in play; it decides
 * both the fallback lookup by unindexed path and whether repeat answers receive values. A
 * convertFromBase64 request lasts for one setAnswers pass.
 */
package za.co.raldevex.android.forms.data.answers;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import za.co.raldevex.android.forms.FormsLog;
import za.co.raldevex.android.forms.data.FormException;
import za.co.raldevex.android.forms.data.Submission;
import za.co.raldevex.android.forms.data.expressions.DataModelNode;

/**
 * A class to hold initial answers for a form, and to set them to form questions.
 */
public final class InitialAnswers
{
   /**
    * Tree root named after the model. current is the group receiving new children and moves up on
    * groupEnd.
    */
   private Group root;
   private Group current;
   /**
    * Path-to-value map. It stays null until a flat add or the first getAnswers call, and
    * setToInitialValue does nothing while it is null.
    */
   private HashMap<String, String> answers;
   /**
    * Per-group-path count of repeated occurrences, used only while flattening the tree.
    */
   private HashMap<String, Integer> indices;
   /**
    * Starts as the one-shot flag. It is also set when any flat path has an index other than zero,
    * or when flattening finds a repeated group.
    */
   private boolean groupsAppearToBePrepopulated;
   private boolean convertFromBase64;

   /**
    * Constructs initial answers for a form of specified model name.
    * <p>
    * When set with isOneShot true and an ordinary path (with no indices), only initial answers
    * for repeat count zero are met.
    *
    * @param aModelName
    *           The model name for the form to which these initial answers should be set.
    * @param aIsOneShot
    *           Whether any initial answer set for a single repeat answer should not be set to
    *           the following repeats.
    */
   public InitialAnswers (String aModelName,
                          boolean aIsOneShot)
   {
      super ();
      root = new Group (aModelName,
                        null);
      current = root;
      groupsAppearToBePrepopulated = aIsOneShot;
   }

   /**
    * Initiates a group in the current group with a specified tag.
    *
    * @param aTag
    *           The group tag.
    */
   public void groupStart (String aTag)
   {
      Group g = new Group (aTag,
                           current);
      current.children.add (g);
      current = g;
   }

   /**
    * Completes the current group. Calls of groupEnd must match a preceding groupStart, else
    * IllegalStateException is thrown.
    *
    * @param aTag
    *           The expected tag for group completion.
    */
   public void groupEnd (String aTag)
   {
      // After the root's own groupEnd, current becomes null, so any further groupEnd throws.
      if ((current == null) || !current.identifier.equals (aTag))
         throw new IllegalStateException ("InitialAnswers structure unbalanced near group end '" + aTag
                                          + "'");
      current = current.parent;
   }

   /**
    * Adds an answer to the current group. The base path and identifier concatenate to identify the
    * answer to whom the value is to be added.
    *
    * @param aBasePath
    *           The base path, not including the component for the added answer.
    * @param aIdentifier
    *           The identifier for the question providing the answer.
    * @param aValue
    *           The initial answer value.
    */
   public void add (String aBasePath,
                    String aIdentifier,
                    String aValue)
   {
      // Only the tail of the base path is checked against the current group's identifier; for
      // example, base path /form/site passes when the current group is site.
      if (!aBasePath.endsWith (current.identifier))
         throw new IllegalStateException ("InitialAnswers structure unbalanced adding '" + aBasePath
                                          + "/" + aIdentifier + "'");
      current.children.add (new Value (aIdentifier,
                                       aValue));
   }

   /**
    * Adds an answer to the collection.
    *
    * @param aPath
    *           The path to the answer to be added.
    * @param aValue
    *           The initial value of the answer.
    */
   public void add (String aPath,
                    String aValue)
   {
      if (answers == null)
         answers = new HashMap<String, String> ();
      // Looks for an index whose first digit is not 0: /m/g[1]/x and /m/g[12]/x set the flag,
      // while /m/g[0]/x does not. The loop stops before the last character so charAt(i + 1) stays
      // in range.
      for (int i = 0; i < aPath.length () - 1; ++i)
      {
         if ((aPath.charAt (i) == '[') && (aPath.charAt (i + 1) != '0'))
         {
            groupsAppearToBePrepopulated = true;
            break;
         }
      }
      answers.put (aPath,
                   aValue);
   }

   /**
    * Returns the answers, as a map from path to value.
    *
    * @return The answers.
    */
   public HashMap<String, String> getAnswers ()
   {
      // A flat add creates the map, so once any flat value exists the group tree is never
      // flattened.
      if (answers == null)
         buildAnswers ();
      return answers;
   }

   /**
    * Sets the initial answers from the collection in this instance to a specified submission.
    *
    * @param aSubmission
    *           The submission to which to set the initial answers.
    */
   public void setAnswers (Submission aSubmission)
   {
      HashMap<String, String> hash = getAnswers ();
      // Iterates over a copy of the keys because the loop replaces or removes entries in the same
      // map, which would break iteration over the live key set.
      for (String key : new ArrayList<String> (hash.keySet ()))
      {
         String value = hash.get (key);
         try
         {
            if (convertFromBase64 && aSubmission.isBase64Encoded (key))
            {
               try
               {
                  // The submission saves the decoded data, and the map entry is replaced with the
                  // saved file path, so later lookups see a path rather than base64 text.
                  File file = aSubmission.setBase64Answer (key,
                                                           value);
                  if (file == null)
                     throw new FormException ("failed to decode and save base64 answer");
                  hash.put (key,
                            file.getAbsolutePath ());
               }
               catch (Exception e)
               {
                  hash.remove (key); // ensure no use of the raw base64 data
                  throw e;
               }
            }
            else
            {
               // The third argument is the negation of groupsAppearToBePrepopulated.
               aSubmission.setInitialAnswer (key,
                                             value,
                                             !groupsAppearToBePrepopulated);
            }
         }
         catch (Exception e)
         {
            // Each failing key is logged locally with its path, value and form title, and the loop
            // moves on to the next key.
            String msg = "Failed to set initial answer with path '" + key + "' to value '" + value
                         + "' in form '" + aSubmission.getForm ()
                                                      .getTitle () + "' - " + e.getClass ()
                                                                               .getName () + ": "
                         + e.getMessage ();
            FormsLog.logErrorLocally ("InitialAnswers",
                                      "setAnswers",
                                      msg);
         }
      }
      // Resets the base64 request so it applies to one setAnswers pass only.
      convertFromBase64 = false;
   }

   /**
    * Converts subsequent initial value handling so that base64 encoded answers are decoded.
    */
   public void convertFromBase64 ()
   {
      convertFromBase64 = true;
   }

   /**
    * Sets the initial value of the specified answer, if there is an initial value.
    * <p>
    * If there are no initial answers, or if the specified answer is null, no action is taken.
    * If there is a saved initial value that cannot be parsed to the structure of the question,
    * the parse exception is logged.
    *
    * @param aAnswer
    *           The answer to initialize to its initial value.
    * @param aContext
    *           The context of the application.
    */
   public void setToInitialValue (Answer aAnswer,
                                  Context aContext)
   {
      if ((answers == null) || (aAnswer == null))
         return;
      // The exact path is tried first. Only when that gives nothing, and no repeat indices are in
      // play, is the unindexed path tried, so one value can serve every repeat.
      String value = answers.get (aAnswer.getPath ());
      if (TextUtils.isEmpty (value) && !groupsAppearToBePrepopulated)
         value = answers.get (calculateNonIndexedPath (aAnswer));
      if (!TextUtils.isEmpty (value))
      {
         try
         {
            aAnswer.parseInitialAnswer (aContext,
                                        value);
         }
         catch (ParseException e)
         {
            FormsLog.logErrorLocally ("InitialAnswers",
                                      "setToInitialValue",
                                      e);
         }
      }
   }

   /**
    * Sets the initial answers whose paths start with the path of a specified repeat answer to a
    * specified submission. This is done for subform questions, or for ordinary repeating groups
    * if groupsAppearToBePrepopulated is true.
    *
    * @param aRepeatAnswer
    *           The repeat answer to which to set the initial answers.
    * @param aSubmission
    *           The submission to which to put the answers.
    */
   public void setToInitialValues (RepeatAnswer aRepeatAnswer,
                                   Submission aSubmission)
   {
      // Only subform repeats, or any repeat once groups appear prepopulated, receive values here.
      if (!aRepeatAnswer.getQuestion ()
                        .isSubform () && !groupsAppearToBePrepopulated)
         return;

      if (answers == null)
         return;

      String basePath = aRepeatAnswer.getPath ();
      for (String path : answers.keySet ())
      {
         // A plain string prefix match on the repeat's path; every matching entry is set with
         // false as the third argument.
         if (path.startsWith (basePath))
         {
            String value = answers.get (path);
            try
            {
               aSubmission.setInitialAnswer (path,
                                             value,
                                             false);
            }
            catch (ParseException e)
            {
               String msg = "Failed to set initial answer with path '" + path + "' to value '"
                            + value + "' in form '" + aSubmission.getForm ()
                                                                 .getTitle () + "' - "
                            + e.getClass ()
                               .getName () + ": " + e.getMessage ();
               FormsLog.logErrorLocally ("InitialAnswers",
                                         "setToInitialValues",
                                         msg);
            }
         }
      }
   }

   private String calculateNonIndexedPath (Answer aAnswer)
   {
      // Builds the path from node names up the parent chain, with no repeat indices. For parents m
      // then g and answer x, "/" becomes "/g/", then "/m/g/", and appending x gives "/m/g/x".
      StringBuilder result = new StringBuilder ("/");

      DataModelNode node = aAnswer.getParent ();

      while (node != null)
      {
         result.insert (0,
                        node.getNodeName ());
         result.insert (0,
                        "/");
         node = node.getParent ();
      }
      result.append (aAnswer.getNodeName ());

      return result.toString ();
   }

   private void buildAnswers ()
   {
      answers = new HashMap<String, String> ();
      indices = new HashMap<String, Integer> ();
      // Flattening starts with an empty base, so the root gives paths of the form /model/....
      addToAnswers (root,
                    "");
      // For each group path that repeated, adds an empty entry for its highest index. A group g
      // seen three times under /m yields /m/g, /m/g[1] and /m/g[2], and then /m/g[2] is mapped to
      // "".
      for (String key : indices.keySet ())
      {
         Integer i = indices.get (key);
         if (i.intValue () > 0)
         {
            answers.put (key + "[" + i + "]",
                         "");
         }
      }
   }

   private void addToAnswers (Group aGroup,
                              String aBasePath)
   {
      String currentPath = aBasePath + "/" + aGroup.identifier;
      // The first occurrence of a group path stays unindexed with count 0. Each later one
      // increments the count, appends it as [n] and marks groups as prepopulated.
      if (indices.containsKey (currentPath))
      {
         Integer i = indices.get (currentPath).intValue () + 1;
         indices.put (currentPath,
                      i);
         currentPath += "[" + i + "]";
         groupsAppearToBePrepopulated = true;
      }
      else
         indices.put (currentPath,
                      0);

      for (Object child : aGroup.children)
      {
         if (child instanceof Value)
         {
            Value value = (Value) child;
            // A value's path is the group path, indexed if the group repeated, plus its
            // identifier. A duplicate identifier at the same path overwrites the earlier value.
            answers.put (currentPath + "/" + value.identifier,
                         value.value);
         }
         else if (child instanceof Group)
         {
            addToAnswers ((Group) child,
                          currentPath);
         }
         else
         {
            // Children are only ever Group or Value here, so this branch guards against anything
            // else being found in the vector.
            throw new IllegalStateException ("InitialAnswers unrecognized group child '"
                                             + child.getClass ()
                                                    .getName () + "' near '" + currentPath + "'");
         }
      }
   }

   /**
    * Utility object, describes a group in the hierarchy of values when adding answer values,
    * for later construction of paths.
    */
   class Group
   {
      String identifier;
      Group parent;
      /**
       * Holds Group and Value objects in insertion order, which is the order flattening visits
       * them.
       */
      Vector<Object> children;

      Group (String aIdentifier,
             Group aParent)
      {
         super ();
         children = new Vector<Object> ();
         identifier = aIdentifier;
         parent = aParent;
      }
   }

   /**
    * Utility object, describes an initial value for later construction of paths.
    */
   class Value
   {
      String identifier;
      String value;

      Value (String aIdentifier,
             String aValue)
      {
         super ();
         identifier = aIdentifier;
         value = aValue;
      }
   }
}
