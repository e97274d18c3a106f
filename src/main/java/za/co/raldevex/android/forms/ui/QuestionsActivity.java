/*
 * Base activity for screens that show questions inside a ScrollView. It keeps the reading position
 * across state restores and clears keyboard focus whenever the window gains focus. Subclasses are
 * expected to set scrollView, topOfQuestionsMarkerView and controllers, the last in on-screen
 * order. On save, the identifier of the first visible question is stored. On restore, it is only
 * remembered, and the actual scroll waits until the window gains focus, when layout offsets are
 * usable. A posted check then repeats the scroll until that question really is visible.
 */
package za.co.raldevex.android.forms.ui;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ScrollView;

import java.util.ConcurrentModificationException;
import java.util.Vector;

import za.co.raldevex.android.forms.FormsLog;
import za.co.raldevex.android.forms.controllers.QuestionController;

public class QuestionsActivity extends FormTrackingActivity{	

	/**
	 * Bundle key for the identifier of the first visible question.
	 */
	private static final String SAVE_INSTANCE_FIRST_VISIBLE_QUESTION_KEY = "QuestionsActivityFirstVisibleQuestionKey";
	
	protected ScrollView scrollView;
	protected View topOfQuestionsMarkerView;
	protected Vector<QuestionController> controllers;
	
	/**
	 * Pending scroll target. It is cleared once the question is shown, is not found, or has no
	 * usable offset, so later focus changes do not scroll again.
	 */
	private String questionToMakeVisible;

	@Override
	protected void onStart(){
		super.onStart();

		// Remove focus via keyboard.
		hideKeyboardAndFocus();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
		if(scrollView != null && outState != null){
			// Save the identifier of the first visible question.
			QuestionController firstVisibleQuestion = findTopmostVisibleQuestion();
			if(firstVisibleQuestion != null){
				outState.putString(SAVE_INSTANCE_FIRST_VISIBLE_QUESTION_KEY, firstVisibleQuestion.getQuestionIdentifier());
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState){
		super.onRestoreInstanceState(savedInstanceState);
		if(scrollView != null && savedInstanceState != null){
			// Obtain the question they were restoring the view to.
			// We'll scroll to that question after the window has gained focus.
			questionToMakeVisible = savedInstanceState.getString(SAVE_INSTANCE_FIRST_VISIBLE_QUESTION_KEY);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus){
		super.onWindowFocusChanged(hasFocus);
		if(hasFocus && scrollView != null){
			hideKeyboardAndFocus();
			
			// Scroll back to the question that was visible before
			// the state was restored, if there is one.
			scrollToPreviouslyVisibleQuestion();
		}
	}

	protected void hideKeyboardAndFocus(){
		// Bring focus to the container so that no other view appears to be selected.
		topOfQuestionsMarkerView.requestFocus();

		// Hide the keyboard while we're at it.
		InputMethodManager imm = (InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
		// The marker view's window token is used, which works because the marker belongs to this
		// activity's window.
		imm.hideSoftInputFromWindow(topOfQuestionsMarkerView.getWindowToken(), 0);
	}

	protected QuestionController findTopmostVisibleQuestion(){
		if(scrollView == null){ return null; }
		
		Rect ourVisibleRect = new Rect();
		scrollView.getHitRect(ourVisibleRect);

		// Check each question to see if it's visible.
		try{
			for(QuestionController question : controllers){
				// Returns the first controller in list order that intersects the scroll view's hit
				// rect. This is the topmost one only when controllers are stored top to bottom.
				if(question.isVisibleOnScreen(ourVisibleRect)){ return question; }
			}
		}catch(ConcurrentModificationException e){
			FormsLog.logErrorLocally(this.getClass().getName(), "findTopmostVisibleQuestion", e);
		}

		return null;
	}
	
	protected void scrollToPreviouslyVisibleQuestion(){
		if(scrollView == null || controllers == null || (questionToMakeVisible == null || questionToMakeVisible.length() == 0)){
			// Our requirements aren't met for scrolling to the formerly visible question.
			return;
		}
		
		QuestionController questionToView = null;
		// Matches on exact identifier equality, and the first match wins.
		for(QuestionController question : controllers){
			if(question.getQuestionIdentifier().equals(questionToMakeVisible)){
				questionToView = question;
				break;
			}
		}
		
		if(questionToView == null){
			// No matching question was found.
			questionToMakeVisible = null;
			return;
		}
		
		// Get the vertical offset from the top of the main container.
		final int offsetToTop = questionToView.getVerticalOffsetInContainer();
		
		if(offsetToTop < 0){
			// No usable offset, so leave the scroll position as it is.
			questionToMakeVisible = null;
			return;
		}

		// Scroll to the question's offset. On some devices this
		// scrolling is ignored, so it gets checked afterwards.
		scrollView.scrollTo(0, offsetToTop);
		
		// Follow up to ensure we've scrolled to the question they wanted.
		confirmScrollingToQuestion(questionToView);
	}
	
	protected void confirmScrollingToQuestion(final QuestionController questionToView){
		// The check is posted so that it runs after the scroll has been processed. Each miss posts
		// a new full attempt, and the retries continue until the question is visible or one of the
		// early returns above clears questionToMakeVisible.
		scrollView.post(new Runnable(){
			@Override
			public void run(){
				// Check to see if we scrolled to the correct position.
				Rect ourVisibleRect = new Rect();
				scrollView.getHitRect(ourVisibleRect);
				if(questionToView.isVisibleOnScreen(ourVisibleRect)){
					// We scrolled in the right position. Stop trying.
					questionToMakeVisible = null;
				}else{
					// We scrolled to the wrong position. Try again
					// until the question is visible.
					scrollView.post(new Runnable(){
						@Override
						public void run(){ scrollToPreviouslyVisibleQuestion(); }
					});
				}
			}
		});
	}
}
