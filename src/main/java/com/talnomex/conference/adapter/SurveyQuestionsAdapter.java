/*
 * Lists survey questions, each as numbered question text followed by tappable answer rows, and
 * highlights answers that match the question's stored answers. A tap is only passed to the
 * OnAnswerClickListener with the survey and answer id. The caller must update the data and call
 * setItems for the new choice to show. getView inflates a new row every time, so answer rows are
 * never added twice to a reused container.
 */
package com.talnomex.conference.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnomex.conference.model.Answer;
import com.talnomex.conference.model.Survey;
import com.talnomex.vr.R;

import java.util.ArrayList;
import java.util.List;

public class SurveyQuestionsAdapter extends BaseAdapter {

	List<Survey> items = new ArrayList<>();

	LayoutInflater mInflater;
	Context context;

	OnAnswerClickListener onAnswerClickListener;

	public SurveyQuestionsAdapter(Context ctx, OnAnswerClickListener onAnswerClickListener) {
		mInflater = LayoutInflater.from(ctx);
		context = ctx;
		this.onAnswerClickListener = onAnswerClickListener;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int pos) {
		return items.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public View getView(final int pos, View convertView, ViewGroup parent) {

		final Survey item = items.get(pos);

		return inflateAndSetItem(convertView, item, pos);
	}

	private View inflateAndSetItem(View convertView, Survey item, int pos) {
		convertView = mInflater.inflate(R.layout.element_private_conversation_row, null);
		convertView.setTag(Boolean.valueOf(false));
		setItem(convertView, item, pos);
		return convertView;
	}

	private void setItem(View convertView, final Survey item, final int pos) {

		// Only questions of type 4 get a rendered answer list
		switch (item.getType()) {
			case 4: {

				TextView tvQuestion = (TextView) convertView.findViewById(R.id.edit_profile_add);
				final LinearLayout llAnswers = (LinearLayout) convertView.findViewById(R.id.edit_profile_remove);

				// pos + 1 numbers questions from 1, so row 0 shows question 1; the format string
				// takes that number and the question text.
				tvQuestion.setText(String.format(context.getString(R.string.profile_title), pos + 1, item.getQuestionText()));

				for (final Answer answer : item.getAnswers()) {
					View answerLayout = mInflater.inflate(R.layout.element_msg_list_row, null);
					final TextView tvAnswer = (TextView) answerLayout.findViewById(R.id.edit_provile_image);
					tvAnswer.setText(answer.getText());
					answerLayout.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {

							if (onAnswerClickListener != null) {
								onAnswerClickListener.onAnswerClick(item, answer.getId());
							}
						}
					});

					// Stored answers are strings parsed with Integer.decode, which also reads "0x"
					// hex and leading-zero octal; empty strings are skipped. A stored "3"
					// highlights the answer whose id is 3.
					for (String ans : item.getQuestionAnswer()) {
						if (ans.length() > 0 && Integer.decode(ans) == answer.getId()) {
							tvAnswer.setBackgroundResource(R.color.background_dark);
						}
					}

					llAnswers.addView(answerLayout);
				}
			}
				break;
			default:
				break;
		}

	}

	/**
	 * Copies the given surveys into this adapter's own list, replacing any earlier ones.
	 */
	public void setItems(List<Survey> items) {
		this.items.clear();
		this.items.addAll(items);
		notifyDataSetChanged();
	}
}
