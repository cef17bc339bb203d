/*
 * Shows one section of a feedback questionnaire for editing and posts the whole questionnaire to
 * the feedback service when the user saves. The intent extra "type" picks the section: 1 means the
 * overall-assessment questions and any other value means the additional questions. onCreate copies
 * that section from App.getFeedback() into closedQuestions and openQuestions, initSessionGui draws
 * rating bars and text fields whose listeners write edits into those copies by question id, and
 * saveData posts only when a copy differs from the stored answer. The stored lists are replaced by
 * the copies only after the server accepts the post. A broadcast receiver also shows an in-page
 * banner for incoming notifications, hidden again after five seconds.
 */
package com.talnomex.conference.activity;

import android.app.ProgressDialog;
import android.os.Build;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RatingBar.OnRatingBarChangeListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.Util;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.jalvito.util.WebServiceClient.IWebserviceCallback;
import com.flurry.android.FlurryAgent;
import com.talnomex.conference.App;
import com.talnomex.conference.model.QuestionClosed;
import com.talnomex.conference.model.QuestionOpen;
import com.talnomex.conference.model.Rate;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.vr.R;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuestionsActivity extends SherlockActivity {

	/**
	 * Container that initSessionGui empties and refills with one row per question.
	 */
	ViewGroup questionsList;
	LayoutInflater inflater;

	private ProgressDialog progressDialog;
	private LinearLayout noDataLL;
	private View noDataImg;
	private TextView noDataText;
	/**
	 * Section selector read in onCreate and then used by initSessionGui, saveData and the response
	 * callback to choose which App feedback lists to read or overwrite.
	 */
	int type;
	/**
	 * Set by the row listeners when a value differs from the one the row was drawn with, and never
	 * reset, so saveData still compares every answer with the store before posting.
	 */
	boolean changed = false;
	/**
	 * Working copies edited in place by the listeners, sent by saveData and, on success, added to
	 * App's lists. Being new objects, edits leave the stored answers untouched until then.
	 */
	private List<QuestionClosed> closedQuestions = new ArrayList<QuestionClosed>();
	private List<QuestionOpen> openQuestions = new ArrayList<QuestionOpen>();

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.feedback_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Extra-large screens may rotate freely; every other screen is locked to portrait.
		if (Util.isIfXlarge()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED); // set
																					// orientation
																					// specific
																					// for
																					// device
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); // set
																				// orientation
																				// specific
																				// for
																				// device
		}

		// The theme is applied before super.onCreate and setContentView so the views inflated next
		// use it.
		ActionBarUtil.setTheme();
		setTheme(ActionBarUtil.THEME);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.element_user_row_panelists);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.jalvito_menu));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// From API 33 a runtime receiver must state whether it is exported; RECEIVER_NOT_EXPORTED
		// limits it to broadcasts from this app. Older versions instead accept only senders
		// holding the package's C2D_MESSAGE permission. onDestroy unregisters it.
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(mHandleMessageReceiver, new IntentFilter("com.talnomex.conference.DISPLAY_MESSAGE"),
				Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mHandleMessageReceiver, new IntentFilter("com.talnomex.conference.DISPLAY_MESSAGE"), getPackageName() + ".permission.C2D_MESSAGE", null);
		}
		ActionBarUtil.initActionBar(getSupportActionBar());
		getSupportActionBar().setIcon(R.drawable.ic_arrow_back_black_24dp);
		getSupportActionBar().setLogo(R.drawable.ic_arrow_back_black_24dp);
		// Defaults to 1, the overall-assessment section, when the extra is absent.
		type = getIntent().getIntExtra("type", 1);
		if (type == 1) {
			getSupportActionBar().setTitle(getString(R.string.one_hour_ago));

			// Each question is rebuilt as a new object so later setAnswer calls change the copy
			// and not the stored question.
			for (QuestionClosed q : App.getFeedback().getOverallAssessmentClosedQuestions()) {
				closedQuestions.add(new QuestionClosed(q.getId(), q.getText(), q.getAnswer()));
			}

			for (QuestionOpen q : App.getFeedback().getOverallAssessmentOpenQuestions()) {
				openQuestions.add(new QuestionOpen(q.getId(), q.getText(), q.getAnswer()));
			}

		} else {
			getSupportActionBar().setTitle(getString(R.string.account_created));
			for (QuestionClosed q : App.getFeedback().getAdditionalClosedQuestions()) {
				closedQuestions.add(new QuestionClosed(q.getId(), q.getText(), q.getAnswer()));
			}

			for (QuestionOpen q : App.getFeedback().getAdditionalOpenQuestions()) {
				openQuestions.add(new QuestionOpen(q.getId(), q.getText(), q.getAnswer()));
			}
		}
		// Runs after the copies are filled because initSessionGui picks row backgrounds from
		// closedQuestions.size().
		initGui();
		FlurryAgent.onPageView();
		FlurryAgent.logEvent("Questions view");
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Started here and ended in onStop, so the analytics session spans the time the screen is
		// visible.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	/**
	 * initNoData runs first because initSessionGui may call showNoData, which needs those views.
	 */
	private void initGui() {
		questionsList = (ViewGroup) findViewById(R.id.element_contacts_row_email);
		inflater = LayoutInflater.from(this);
		initNoData();
		initSessionGui();
	}

	private void initNoData() {
		noDataLL = (LinearLayout) findViewById(R.id.element_user_company_text);
		noDataImg = findViewById(R.id.mail_layout);
		noDataText = (TextView) findViewById(R.id.mail_place);
	}

	/**
	 * Shows the empty-state panel with the given text; the image is hidden unless showImg is true.
	 */
	public void showNoData(String text, boolean showImg) {
		noDataLL.setVisibility(View.VISIBLE);
		noDataImg.setVisibility(showImg ? View.VISIBLE : View.GONE);
		noDataText.setText(text);
	}

	public void hideNoData() {
		noDataLL.setVisibility(View.GONE);
	}

	/**
	 * Builds the rows from a second fresh copy of the section read from the store. The rows
	 * display stored answers, and each listener compares against its drawn copy, which is never
	 * edited, while writing into the working lists.
	 */
	private void initSessionGui() {
		questionsList.removeAllViews();
		View view;
		int i = 0;
		List<QuestionClosed> closed = new ArrayList<QuestionClosed>();
		List<QuestionOpen> open = new ArrayList<QuestionOpen>();
		if (type == 1) {
			for (QuestionClosed q : App.getFeedback().getOverallAssessmentClosedQuestions()) {
				closed.add(new QuestionClosed(q.getId(), q.getText(), q.getAnswer()));
			}

			for (QuestionOpen q : App.getFeedback().getOverallAssessmentOpenQuestions()) {
				open.add(new QuestionOpen(q.getId(), q.getText(), q.getAnswer()));
			}

		} else {
			for (QuestionClosed q : App.getFeedback().getAdditionalClosedQuestions()) {
				closed.add(new QuestionClosed(q.getId(), q.getText(), q.getAnswer()));
			}

			for (QuestionOpen q : App.getFeedback().getAdditionalOpenQuestions()) {
				open.add(new QuestionOpen(q.getId(), q.getText(), q.getAnswer()));
			}
		}

		// With no question of either kind the empty-state message replaces the list.
		if (closed.size() == 0 && open.size() == 0) {
			showNoData(getString(R.string.msg_notif_header), false);
		} else {
			hideNoData();
		}
		// One rating row per closed question. The index i keeps counting through the open rows
		// too, but only closed rows use it.
		for (final QuestionClosed questionClosed : closed) {

			view = inflater.inflate(R.layout.element_tags, null);

			RelativeLayout rl = (RelativeLayout) view.findViewById(R.id.list_view_factory_user_follow_btn);
			TextView text = (TextView) view.findViewById(R.id.rl_body_right);
			RatingBar rating = (RatingBar) view.findViewById(R.id.element_conference_subtitle);

			// Background by position, for example with three closed questions: i=0 gets
			// cell_top_l, i=1 cell_single and i=2 cell_bottom_l; a single question gets cell_top.
			// The count comes from closedQuestions, which onCreate filled from the same stored
			// list.
			if (i == 0 && closedQuestions.size() == 1) {
				rl.setBackgroundResource(R.drawable.cell_top);

			} else if (i == 0 && closedQuestions.size() > 1) {
				rl.setBackgroundResource(R.drawable.cell_top_l);

			} else if (i == closedQuestions.size() - 1) {
				rl.setBackgroundResource(R.drawable.cell_bottom_l);

			} else {
				rl.setBackgroundResource(R.drawable.cell_single);

			}

			text.setText(questionClosed.getText());
			// The initial rating is set before the listener is attached, so it does not count as a
			// change.
			rating.setRating(questionClosed.getAnswer());

			rating.setOnRatingBarChangeListener(new OnRatingBarChangeListener() {

				@Override
				public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
					// A change counts only against the drawn value. The float rating is cast to
					// int, so 3.5 would be stored as 3, and every working entry with the same id
					// is updated.
					if (rating != questionClosed.getAnswer()) {
						changed = true;
						for (int i = 0; i < closedQuestions.size(); i++) {
							if (closedQuestions.get(i).getId() == questionClosed.getId()) {
								closedQuestions.get(i).setAnswer((int) rating);
							}
						}
					}
				}
			});

			questionsList.addView(view);

			i++;
		}

		for (final QuestionOpen questionOpen : open) {
			// One label and text field per open question.
			view = inflater.inflate(R.layout.element_user_row, null);
			TextView text = (TextView) view.findViewById(R.id.element_contacts_row_avatar);
			EditText et = (EditText) view.findViewById(R.id.element_contacts_row_position);

			// The watcher is attached before setText below, so afterTextChanged runs once with the
			// stored answer; that text equals the drawn answer, so changed stays false and the
			// same value is written back.
			et.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					// Retyping the original text afterwards does not clear changed; saveData's own
					// comparison catches that case.
					if (!s.toString().equals(questionOpen.getAnswer())) {
						changed = true;
					}

					// Each edit writes the full current text into every working entry with this
					// question's id.
					for (int i = 0; i < openQuestions.size(); i++) {
						if (openQuestions.get(i).getId() == questionOpen.getId()) {
							openQuestions.get(i).setAnswer(s.toString());
						}

					}

				}
			});

			text.setText(questionOpen.getText());
			et.setText(questionOpen.getAnswer());
			questionsList.addView(view);

			i++;
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// action_menu_divider and the home button close without saving, action_mode_bar saves; the
		// method returns false in every case.
		switch (item.getItemId()) {
		case R.id.action_menu_divider:
			finish();
			break;
		case R.id.action_mode_bar:
			saveData();
			break;
		case android.R.id.home:
			finish();
			break;

		}
		return false;
	}

	@Override
	public void onBackPressed() {
		// Back only closes the screen, so unsaved edits in the working copies are dropped.
		finish();
	}

	/**
	 * Finishes at once when nothing was marked changed. Otherwise it compares each working answer
	 * with the stored answer of the same id and finishes without posting if they all match; only a
	 * real difference leads to the post, after which the activity stays open until the callback
	 * finishes it.
	 */
	private void saveData() {
		if (changed) {
			if (type == 1) {
				boolean reallyChanged = false;
				for (QuestionClosed qc : closedQuestions) {
					for (QuestionClosed qcapp : App.getFeedback().getOverallAssessmentClosedQuestions()) {
						if (qc.getId() == qcapp.getId()) {
							// Closed answers are compared with !=, open answers below with equals
							// on their text.
							if (qc.getAnswer() != qcapp.getAnswer()) {
								reallyChanged = true;
							}
							System.err.println(qc.getAnswer() + " " + qcapp.getAnswer());
						}
					}
				}
				for (QuestionOpen qo : openQuestions) {
					for (QuestionOpen qoapp : App.getFeedback().getOverallAssessmentOpenQuestions()) {
						if (qo.getId() == qoapp.getId()) {
							if (!qo.getAnswer().equals(qoapp.getAnswer())) {
								reallyChanged = true;
							}
							System.err.println(qo.getAnswer() + " " + qoapp.getAnswer());
						}
					}
				}

				if (!reallyChanged) {
					finish();
					return;
				}
			} else {

				boolean reallyChanged = false;
				for (QuestionClosed qc : closedQuestions) {
					for (QuestionClosed qcapp : App.getFeedback().getAdditionalClosedQuestions()) {
						// Same check as the type 1 branch, written as one condition per pair.
						if (qc.getId() == qcapp.getId() && qc.getAnswer() != qcapp.getAnswer()) {
							reallyChanged = true;
						}
					}
				}
				for (QuestionOpen qo : openQuestions) {
					for (QuestionOpen qoapp : App.getFeedback().getAdditionalOpenQuestions()) {
						if (qo.getId() == qoapp.getId() && !qo.getAnswer().equals(qoapp.getAnswer())) {
							reallyChanged = true;
						}
					}
				}

				if (!reallyChanged) {
					finish();
					return;
				}
			}

			// Stays visible until the callback dismisses it on success or error.
			progressDialog = new ProgressDialog(this);
			progressDialog.show();
			progressDialog.setMessage(getString(R.string.schedule));

			String url = NetworkUtils.FEEDBACK_SERVICE;
			JSONObject data = new JSONObject();
			JSONObject jQuestionClosed;
			JSONObject jQuestionOpen;
			JSONArray answers;
			JSONArray ratepanels;
			JSONObject jRate;
			try {
				// Send time in the device's default time zone, formatted as year-month-day
				// hour:minute:second.
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				data.put("date", dateFormat.format(Calendar.getInstance().getTime()));
				answers = new JSONArray();
				// The payload always carries both sections: the edited copies for the current
				// section and the stored answers for the other, with overall-assessment answers
				// first in either branch. Closed answers are sent as strings through
				// String.valueOf, open answers as they are.
				if (type == 1) {
					for (QuestionClosed questionClosed : closedQuestions) {
						jQuestionClosed = new JSONObject();
						jQuestionClosed.put("question_id", questionClosed.getId());
						jQuestionClosed.put("question_answer", String.valueOf(questionClosed.getAnswer()));
						answers.put(jQuestionClosed);
					}

					for (QuestionOpen questionOpen : openQuestions) {
						jQuestionOpen = new JSONObject();
						jQuestionOpen.put("question_id", questionOpen.getId());
						jQuestionOpen.put("question_answer", questionOpen.getAnswer());
						answers.put(jQuestionOpen);
					}

					for (QuestionClosed questionClosed : App.getFeedback().getAdditionalClosedQuestions()) {
						jQuestionClosed = new JSONObject();
						jQuestionClosed.put("question_id", questionClosed.getId());
						jQuestionClosed.put("question_answer", String.valueOf(questionClosed.getAnswer()));
						answers.put(jQuestionClosed);
					}

					for (QuestionOpen questionOpen : App.getFeedback().getAdditionalOpenQuestions()) {
						jQuestionOpen = new JSONObject();
						jQuestionOpen.put("question_id", questionOpen.getId());
						jQuestionOpen.put("question_answer", questionOpen.getAnswer());
						answers.put(jQuestionOpen);
					}
				} else {

					for (QuestionClosed questionClosed : App.getFeedback().getOverallAssessmentClosedQuestions()) {
						jQuestionClosed = new JSONObject();
						jQuestionClosed.put("question_id", questionClosed.getId());
						jQuestionClosed.put("question_answer", String.valueOf(questionClosed.getAnswer()));
						answers.put(jQuestionClosed);
					}

					for (QuestionOpen questionOpen : App.getFeedback().getOverallAssessmentOpenQuestions()) {
						jQuestionOpen = new JSONObject();
						jQuestionOpen.put("question_id", questionOpen.getId());
						jQuestionOpen.put("question_answer", questionOpen.getAnswer());
						answers.put(jQuestionOpen);
					}

					for (QuestionClosed questionClosed : closedQuestions) {
						jQuestionClosed = new JSONObject();
						jQuestionClosed.put("question_id", questionClosed.getId());
						jQuestionClosed.put("question_answer", String.valueOf(questionClosed.getAnswer()));
						answers.put(jQuestionClosed);
					}

					for (QuestionOpen questionOpen : openQuestions) {
						jQuestionOpen = new JSONObject();
						jQuestionOpen.put("question_id", questionOpen.getId());
						jQuestionOpen.put("question_answer", questionOpen.getAnswer());
						answers.put(jQuestionOpen);
					}
				}

				data.put("answers", answers);
				// Every stored panel rating is sent as session_id and question_rate, whichever
				// section is being edited.
				ratepanels = new JSONArray();
				for (Rate rate : App.getFeedback().getRatePanels()) {
					jRate = new JSONObject();
					jRate.put("session_id", rate.getId());
					jRate.put("question_rate", rate.getRate());
					ratepanels.put(jRate);
				}

				data.put("rate_panels", ratepanels);
				// The callback keeps the url and payload so a retry resends the same body,
				// including the original date.
				WebServiceCallback callback = new WebServiceCallback(url);
				callback.data = data;
				WebServiceClient.doPost(url, data, callback);
				// Skips the finish below; the callback finishes the activity once the server
				// accepts the data.
				return;
			} catch (JSONException e1) {
				e1.printStackTrace();
			}

		}

		finish();

	}

	/**
	 * Handles the feedback post's result, replacing the stored section on success and offering a
	 * resend on failure.
	 */
	private class WebServiceCallback implements IWebserviceCallback {
		ByteArrayInputStream stream = null;
		String url;
		JSONObject data;

		public WebServiceCallback(String url) {
			this.url = url;
		}

		@Override
		public void onResponseReceived(byte[] response) {
			// The response is accepted only when the parser judges it valid; anything else goes
			// through onError.
			JSonParser parser = new JSonParser();
			boolean isOk = parser.isValid(response);
			if (isOk) {
				if (type == 1) {
					// The stored lists are cleared and refilled with the working copy objects, so
					// the store now holds the edited answers; the lists chosen follow the
					// activity's type field.
					App.getFeedback().getOverallAssessmentClosedQuestions().clear();
					App.getFeedback().getOverallAssessmentOpenQuestions().clear();
					App.getFeedback().getOverallAssessmentClosedQuestions().addAll(closedQuestions);
					App.getFeedback().getOverallAssessmentOpenQuestions().addAll(openQuestions);
				} else {
					App.getFeedback().getAdditionalClosedQuestions().clear();
					App.getFeedback().getAdditionalOpenQuestions().clear();
					App.getFeedback().getAdditionalClosedQuestions().addAll(closedQuestions);
					App.getFeedback().getAdditionalOpenQuestions().addAll(openQuestions);
				}

				progressDialog.dismiss();
				finish();
			} else {
				// An invalid response is reported the same way as a failed request.
				onError(new Exception());
			}
		}

		@Override
		public void onError(final Exception exception) {
			// Holds for any non-null exception; with a null argument nothing is shown and the
			// progress dialog stays up.
			if (exception instanceof Exception) {
				progressDialog.dismiss();
				final WarningDialog dialog = new WarningDialog(QuestionsActivity.this, "Error", true, true);
				dialog.show();
				dialog.setTitle(getString(R.string.done));
				dialog.setInfoText(getString(R.string.good));
				dialog.setOkButtonText(getString(R.string.question_count_one));
				dialog.setCancelButtonText(getString(R.string.attendee));
				// Only the OK button gets a listener here; it resends the request.
				dialog.setOkButtonOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// The retry reshows the same progress dialog and posts the same payload
						// with a fresh callback, which can show this dialog again if it fails too.
						progressDialog.show();
						WebServiceCallback retry = new WebServiceCallback(url);
						retry.data = data;
						WebServiceClient.doPost(url, data, retry);
						dialog.dismiss();
					}
				});
			}
		}

	}

	/**
	 * Reads its own "type" extra into a local that shadows the activity's type field. Types 1, 3,
	 * 4 and 5 or 6 each fill the shared banner, set what a tap opens, fade it in and schedule
	 * hiding after 5000 ms; any other type is ignored.
	 */
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			int type = intent.getExtras().getInt("type");
			if (type == 1) {
				String newMessage = intent.getExtras().getString("message");
				final int personId = intent.getExtras().getInt("id");
				final String personName = intent.getExtras().getString("name");
				final int imageTimestamp = intent.getExtras().getInt("image_timestamp");
				String msgBody = intent.getExtras().getString("body");
				final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.sign_in_text);
				TextView notifTitle = (TextView) findViewById(R.id.scrollView1);
				TextView notifBody = (TextView) findViewById(R.id.event_info_about_title);

				notificationBtn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// On extra-large screens the tap goes through MainActivity with the
						// notification id and type 1, clearing activities above it; otherwise
						// PrivateConversationActivity opens directly and the banner is hidden.
						if (Util.isIfXlarge()) {
							Intent intent = new Intent(context, MainActivity.class);
							intent.putExtra("id_notification", personId);
							intent.putExtra("type_notification", 1);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
						} else {
							Intent notificationIntent = new Intent(context, PrivateConversationActivity.class);
							notificationIntent.putExtra("id", personId);
							notificationIntent.putExtra("name", personName);
							notificationIntent.putExtra("image_timestamp", imageTimestamp);

							notificationBtn.setVisibility(View.GONE);
							startActivity(notificationIntent);
						}

					}
				});

				notifTitle.setText(newMessage);
				notifBody.setText(msgBody);
				notificationBtn.setVisibility(View.VISIBLE);
				notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.abc_fade_in));
				new NotificationHandler(notificationBtn).sendMessageDelayed(new Message(), 5000L);
			} else if (type == 3) {
				String newMessage = intent.getExtras().getString("message");
				final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.sign_in_text);
				TextView notifTitle = (TextView) findViewById(R.id.scrollView1);
				TextView notifBody = (TextView) findViewById(R.id.event_info_about_title);

				notificationBtn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {

						Intent notificationIntent = new Intent(context, NewsActivity.class);
						notificationBtn.setVisibility(View.GONE);
						startActivity(notificationIntent);
					}
				});

				// Type 3 shows a fixed title string and puts the message in the body.
				notifTitle.setText(context.getResources().getString(R.string.minutes_ago));
				notifBody.setText(newMessage);
				notificationBtn.setVisibility(View.VISIBLE);
				notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.abc_fade_in));
				new NotificationHandler(notificationBtn).sendMessageDelayed(new Message(), 5000L);
			} else if (type == 4) {
				String newMessage = intent.getExtras().getString("message");
				final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.sign_in_text);
				TextView notifTitle = (TextView) findViewById(R.id.scrollView1);
				TextView notifBody = (TextView) findViewById(R.id.event_info_about_title);

				notificationBtn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intentAppointment = new Intent(context, CalendarAppointmentDetailsActivity.class);
						// invId is read from the captured broadcast intent when the banner is
						// tapped, not when it arrives.
						intentAppointment.putExtra("appointment_id", intent.getExtras().getInt("invId"));
						intentAppointment.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intentAppointment);

					}
				});

				notifTitle.setText(context.getResources().getString(R.string.add_meeting));
				notifBody.setText(newMessage);
				notificationBtn.setVisibility(View.VISIBLE);
				notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.abc_fade_in));
				new NotificationHandler(notificationBtn).sendMessageDelayed(new Message(), 5000L);
			} else if (type == 5 || type == 6) {
				String newMessage = intent.getExtras().getString("message");
				final LinearLayout notificationBtn = (LinearLayout) findViewById(R.id.sign_in_text);
				TextView notifTitle = (TextView) findViewById(R.id.scrollView1);
				TextView notifBody = (TextView) findViewById(R.id.event_info_about_title);

				notificationBtn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {

						// Types 5 and 6 share one banner and open the calendar pager with a fixed
						// title.
						Intent notificationIntent = new Intent(context, CalendarViewPagerActivity.class);
						notificationIntent.putExtra("title", context.getString(R.string.add_meeting));
						notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(notificationIntent);

					}
				});

				notifTitle.setText(context.getResources().getString(R.string.add_meeting));
				notifBody.setText(newMessage);
				notificationBtn.setVisibility(View.VISIBLE);
				notificationBtn.startAnimation(AnimationUtils.loadAnimation(context, R.anim.abc_fade_in));
				new NotificationHandler(notificationBtn).sendMessageDelayed(new Message(), 5000L);
			}
		}
	};

	/**
	 * Most recently created NotificationHandler, kept so a newer banner can cancel the older
	 * pending hide.
	 */
	private NotificationHandler hideHandler;

	public class NotificationHandler extends Handler {
		View v;

		public NotificationHandler(View v) {
			this.v = v;
			// Cancels the previous banner's pending hide. Example: banners at 0 s and 3 s drop the
			// first hide message, so the banner stays until 8 s instead of vanishing at 5 s.
			if (hideHandler != null) hideHandler.removeCallbacksAndMessages(null);
			hideHandler = this;
		}

		@Override
		public void handleMessage(Message msg) {
			// Runs when the delayed message arrives and hides the banner it was built for.
			v.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onDestroy() {
		try {
			// Any exception from unregistering, such as the receiver not being registered, is
			// swallowed so destruction always reaches super.onDestroy.
			unregisterReceiver(mHandleMessageReceiver);
		} catch (Exception e) {
		}
		super.onDestroy();
	}

}
