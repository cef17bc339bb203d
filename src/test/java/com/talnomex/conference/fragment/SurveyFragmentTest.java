/*
 * Checks that a survey answer is saved and read back. The test signs in, opens the survey from the
 * first event and clicks the second of the three answers under the first question. It waits until
 * that question's Survey item holds ["2"], goes to Polls and opens the survey again. It then
 * expects the first question still to hold ["2"] and the second to hold none.
 */
package com.talnomex.conference.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.talnomex.conference.AppTestCase;
import com.talnomex.conference.activity.MainActivity;
import com.talnomex.conference.model.Survey;
import com.talnomex.vr.R;

import org.junit.Test;

import java.util.Collections;

public class SurveyFragmentTest extends AppTestCase {

	private static ListView openSurvey(MainActivity main) throws Exception {
		openMenuRow(main, "Survey");
		ListView questions = (ListView) main.findViewById(R.id.jalvito_logo);
		// The test reads items 0 and 1, so the list is returned only once it holds its two
		// questions.
		waitUntil(() -> questions.getCount() == 2);
		return questions;
	}

	@Test
	public void answersAQuestionAndFindsTheAnswerAgain() throws Exception {
		signIn("anna@example.com", "anna123");
		MainActivity main = launchMainFromEventList(0);
		ListView questions = openSurvey(main);
		ViewGroup row = (ViewGroup) questions.getAdapter().getView(0, null, questions);
		assertTrue(((TextView) row.findViewById(R.id.edit_profile_add)).getText().toString()
				.endsWith("1 How did you hear about the conference?"));
		ViewGroup answers = (ViewGroup) row.findViewById(R.id.edit_profile_remove);
		assertEquals(3, answers.getChildCount());
		answers.getChildAt(1).performClick(); // Social media
		waitUntil(() -> ((Survey) questions.getItemAtPosition(0)).getQuestionAnswer().equals(Collections.singletonList("2")));

		openMenuRow(main, "Polls");
		ListView again = openSurvey(main);
		assertEquals(Collections.singletonList("2"), ((Survey) again.getItemAtPosition(0)).getQuestionAnswer());
		assertEquals(Collections.emptyList(), ((Survey) again.getItemAtPosition(1)).getQuestionAnswer());
	}
}
