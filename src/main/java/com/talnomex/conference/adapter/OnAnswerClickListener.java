/*
 * Callback for a tap on a survey answer, giving the survey and the index of the chosen answer.
 */
package com.talnomex.conference.adapter;

import com.talnomex.conference.model.Survey;

public interface OnAnswerClickListener {
    void onAnswerClick(Survey survey, int index);
}
