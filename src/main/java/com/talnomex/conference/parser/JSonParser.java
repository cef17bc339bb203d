/*
 * Turns the server's JSON responses, and one RSS feed, into model objects for the conference app.
 * Most parsers follow one path: decode the byte array with
 * WebServiceClient.convertResponseToString, build a JSONObject (malformed text throws into a
 * catch), check the success envelope with isValid, read the data member into models, then return
 * the result, or null on failure. Many also write the raw response bytes to a named file under
 * SDCardUtil's content directory and register it with SDCardManager. Several publish results
 * through App's static setters and collections, so later screens read shared state. The session
 * and event-info parsers compare a version kept in PreferencesUtil with the one in the response to
 * choose between the response and a cached file.
 */
package com.talnomex.conference.parser;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;

import com.jalvito.imageasync.ImageManager;
import com.jalvito.util.Customization;
import com.jalvito.util.LogUtil;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.RSSParseHandler;
import com.jalvito.util.SDCardManager;
import com.jalvito.util.SDCardUtil;
import com.jalvito.util.Util;
import com.jalvito.util.WebServiceClient;
import com.talnomex.conference.App;
import com.talnomex.conference.activity.EditProfileActivity;
import com.talnomex.conference.model.Answer;
import com.talnomex.conference.model.CalendarDayAppointment;
import com.talnomex.conference.model.CalendarDayInterval;
import com.talnomex.conference.model.ColorCategory;
import com.talnomex.conference.model.Config;
import com.talnomex.conference.model.ConfigEvent;
import com.talnomex.conference.model.ConnectionError;
import com.talnomex.conference.model.Contact;
import com.talnomex.conference.model.Conversation;
import com.talnomex.conference.model.Err;
import com.talnomex.conference.model.EventInfo;
import com.talnomex.conference.model.Feedback;
import com.talnomex.conference.model.ForumMessage;
import com.talnomex.conference.model.ForumTopic;
import com.talnomex.conference.model.GalleryItem;
import com.talnomex.conference.model.MenuElement;
import com.talnomex.conference.model.Message;
import com.talnomex.conference.model.News;
import com.talnomex.conference.model.Notification;
import com.talnomex.conference.model.Page;
import com.talnomex.conference.model.Person;
import com.talnomex.conference.model.Place;
import com.talnomex.conference.model.PlacesCategory;
import com.talnomex.conference.model.PollQuestion;
import com.talnomex.conference.model.Question;
import com.talnomex.conference.model.QuestionClosed;
import com.talnomex.conference.model.QuestionOpen;
import com.talnomex.conference.model.RSSItem;
import com.talnomex.conference.model.Rate;
import com.talnomex.conference.model.Session;
import com.talnomex.conference.model.SignData;
import com.talnomex.conference.model.SlideDeck;
import com.talnomex.conference.model.Sponsor;
import com.talnomex.conference.model.Survey;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has no fields. Every method works only on its arguments plus the App collections,
 * PreferencesUtil keys and cache files it reads or writes, so the effects of one call on another
 * pass only through that shared state. Required keys are read with getInt and getString, which
 * throw JSONException when a key is missing. Most methods catch every exception and return null,
 * -1 or 0, so a missing key in one list entry discards the whole result.
 */
public class JSonParser {

	/**
	 * The following format is valid: <br>
	 * { "success": 0 "error": { "message": "someting bad happened", "code":
	 * someCode } } <br>
	 * or <br>
	 * { "success": 1 "data": { ... } } <br>
	 * 
	 * if the second case is next - method returnes true.
	 */
	public boolean isValid(String response) {
		boolean valid = true;
		JSONObject jResult;
		try {
			jResult = new JSONObject(response);
			// The result is true exactly when success is the integer 1. For any other value the
			// error object is still fetched, but a missing one only changes which path returns
			// false. Unparseable text, or a missing or non-integer success key, also ends in the
			// catch and gives false.
			if (jResult.getInt("success") != 1) {
				jResult.getJSONObject("error"); // for exception check
				return false;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
		return valid;
	}

	/**
	 * Returns an Err built from error.code and error.message only when success is not 1 and both
	 * fields are present. A successful response, unparseable text, or an error object lacking
	 * either field all give null. A null result therefore does not by itself mean the call
	 * succeeded, and callers that need that answer should also use isValid.
	 */
	public Err isError(String response) {
		JSONObject jResult;
		try {
			jResult = new JSONObject(response);
			if (jResult.getInt("success") != 1) {
				JSONObject jError = jResult.getJSONObject("error");
				String msg = jError.getString("message");
				int code = jError.getInt("code");
				return new Err(code, msg);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Byte form of isError(String). The bytes are decoded first, and a decoding failure also
	 * yields null, which callers cannot tell apart from a successful response.
	 */
	public Err isError(byte[] bytes) {
		Err error = null;
		try {
			String resultString = WebServiceClient.convertResponseToString(bytes);
			error = isError(resultString);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return error;
	}

	/**
	 * Byte form of isValid with the same rule: true only for success equal to 1. A decoding
	 * failure is handled by the inner catch and falls through to false, just like a JSON failure
	 * caught by the outer one.
	 */
	public boolean isValid(byte[] bytes) {
		JSONObject jResult;
		try {
			try {
				String resultString = WebServiceClient.convertResponseToString(bytes);
				jResult = new JSONObject(resultString);
				if (jResult.getInt("success") != 1) {
					jResult.getJSONObject("error"); // for exception check
					return false;
				}
				return true;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Always returns a non-null ConnectionError, even for a successful or unreadable response, so
	 * callers must inspect its fields rather than test for null. The success flag is never
	 * consulted; only the presence of the error object matters.
	 */
	public ConnectionError getError(byte[] bytes) {
		ConnectionError error = new ConnectionError();
		JSONObject jResult;
		try {
			try {
				String resultString = WebServiceClient.convertResponseToString(bytes);
				jResult = new JSONObject(resultString);
				JSONObject jError = jResult.getJSONObject("error");
				// code is stored before message is read, so an error object with a code but no
				// message yields a ConnectionError with only the code filled in. A missing code
				// leaves both fields at whatever the constructor set.
				error.setCode(jError.getInt("code"));
				error.setMessage(jError.getString("message"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return error;
	}

	/**
	 * True only when data.use is exactly 1. A missing data object, a missing or non-integer use,
	 * or unparseable text all return false, so false covers both "not used" and "could not tell".
	 * The raw response is printed to standard error before parsing.
	 */
	public boolean usePin(String resultString) {
		boolean valid = true;
		System.err.println("resultString: " + resultString);
		try {
			JSONObject jsonObj = new JSONObject(resultString);
			JSONObject jData = jsonObj.getJSONObject("data");
			int usePin = jData.getInt("use");
			if (usePin != 1) {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return valid;
	}

	/**
	 * Reads data.ilike as a boolean. Any failure leaves the initial false in place, so a parse
	 * error looks the same to the caller as a photo that is not liked.
	 */
	public boolean getIsLikedPhoto(String resultString) {
		boolean liked = false;
		try {
			JSONObject jsonObj = new JSONObject(resultString);
			JSONObject jData = jsonObj.getJSONObject("data");
			liked = jData.getBoolean("ilike");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return liked;
	}

	/**
	 * Builds a Notification from a flat JSON payload whose integer type decides which keys are
	 * required. Any key missing for the chosen type throws into the catch and the method returns
	 * null, and an unknown type returns null as well.
	 */
	public Notification getNotification(String resultString) {
		// The whole payload goes through Util.getStringFromHtml before it is parsed, so string
		// values arrive already converted and none of the branches below convert individual
		// fields.
		String stringFromHtml = Util.getStringFromHtml(resultString);
		System.err.println("resultString: " + stringFromHtml);
		try {
			JSONObject mainObj = new JSONObject(stringFromHtml);

			// type is stored on the notification before branching. For example type 3 requires
			// news_id and body, while type 6 requires nothing more and yields a notification with
			// only its type set.
			int type = mainObj.getInt("type");
			Notification notif = new Notification();
			notif.setType(type);
			if (type == 1) {
				int personId = mainObj.getInt("person_id");
				String personName = mainObj.getString("person_name");
				String messageBody = mainObj.getString("message_body");
				int imageTimestamp = mainObj.getInt("avatar_timestamp");
				notif.setPersonId(personId);
				notif.setPersonName(personName);
				notif.setMessageBody(messageBody);
				notif.setImageTimestamp(imageTimestamp);
			} else if (type == 2) {
				int sessionId = mainObj.getInt("session_id");
				int questionType = mainObj.getInt("push_type");
				notif.setSessionId(sessionId);
				notif.setQuestionType(questionType);
			} else if (type == 3) {
				int newsId = mainObj.getInt("news_id");
				String body = mainObj.getString("body");
				notif.setBody(body);
				notif.setNewsId(newsId);
			} else if (type == 4) {
				int invId = mainObj.getInt("invitation_id");
				String personName = mainObj.getString("person_name");
				notif.setInvitationId(invId);
				notif.setPersonName(personName);
			} else if (type == 5) {
				int invId = mainObj.getInt("invitation_id");
				String personName = mainObj.getString("person_name");
				int status = mainObj.getInt("status");
				notif.setInvitationId(invId);
				notif.setPersonName(personName);
				notif.setStatus(status);
			} else if (type != 6) {
				// unknown notification type
				return null;
			}

			return notif;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	
	
	/**
	 * Parses data as an array of gallery items and caches the original, unconverted response bytes
	 * as gallery.json. Parsing uses the HTML-converted text, so the cache and the parsed values
	 * differ in form. Returns null when the response is malformed or not successful.
	 */
	public ArrayList<GalleryItem> getGallery(byte[] bytes) {
		String resultString;
		try {
			resultString = WebServiceClient.convertResponseToString(bytes);
			resultString = Util.getStringFromHtml(resultString);
			JSONObject mainObj = new JSONObject(resultString);
			Log.d("Pages", mainObj.toString());
			// The JSONObject is built before isValid runs, so malformed text throws on the line
			// above and ends in the outer catch, returning null rather than an empty list.
			if (isValid(resultString)) {
				ArrayList<GalleryItem> items = new ArrayList<GalleryItem>();
				JSONArray pages = mainObj.getJSONArray("data");
				for (int index = 0; index < pages.length(); index++) {
					JSONObject obj = pages.getJSONObject(index);
					GalleryItem gi = new GalleryItem();
					// likes maps to votes and ilike to voted. Every key is required, so one
					// incomplete item makes the whole call return null instead of skipping that
					// item.
					gi.id = obj.getInt("id");
					gi.votes = obj.getInt("likes");
					gi.image = obj.getString("image");
					gi.voted = obj.getBoolean("ilike");
					items.add(gi);
				}
				// The items are fully built at this point, so any failure while caching is caught
				// and logged and the list is still returned.
				try {
					String filename = null;
					ByteArrayOutputStream buffer = new ByteArrayOutputStream();
					buffer.write(bytes);
					File file = null;
					FileOutputStream out = null;
					try {

						filename = SDCardUtil.getContentDir(App.getContext()) + "/gallery.json";
						file = new File(filename);
						out = new FileOutputStream(file);
						buffer.writeTo(out);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
					SDCardManager.getInstance().addFile(file);
					out.flush();
					out.close();
					return items;

				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				return items;
			} 
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public boolean isActualScheduleVersion(byte[] bytes) {
		try {
			String resultString = WebServiceClient.convertResponseToString(bytes);
			new JSONObject(resultString);
			if (isValid(resultString)) {
				int sessionVersionReceived = 0;
				int peopleVersionReceived = 0;
				LogUtil.logD("sessionVersionReceived " + sessionVersionReceived + " sessionVersionStored " + PreferencesUtil.getInt("SESSION_VERSION"));
				LogUtil.logD("peopleVersionReceived " + peopleVersionReceived + " sessionVersionStored " + PreferencesUtil.getInt("PEOPLE_VERSION"));
				if (PreferencesUtil.getInt("SESSION_VERSION") == sessionVersionReceived) {
					if (PreferencesUtil.getInt("PEOPLE_VERSION") == peopleVersionReceived) {
					}
				}
			} 
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * Rebuilds App's global person map and person list from data.people and returns the same
	 * Person objects in a new list. Returns null when the response is malformed, unsuccessful, or
	 * any required person field is missing.
	 */
	public List<Person> getSpeakersList(byte[] bytes) {
		String resultString = null;
		List<Person> result = new ArrayList<Person>();
		try {
			resultString = WebServiceClient.convertResponseToString(bytes);
			JSONObject mainObj = new JSONObject(resultString);
			if (isValid(resultString)) {
				JSONObject jData = mainObj.getJSONObject("data");
				JSONArray serviceSessions = jData.getJSONArray("session");

				JSONArray serviceSpeakers = jData.getJSONArray("people");
				Person p;
				// Both global collections are cleared before parsing begins, so a failure midway
				// leaves them holding only the people parsed so far rather than their previous
				// contents.
				App.getPersonMap().clear();
				App.getPersonList().clear();
				for (int i = 0; i < serviceSpeakers.length(); i++) {
					JSONObject jObj = serviceSpeakers.getJSONObject(i);
					int id = jObj.getInt("person_id");
					// Names, company, description, email and phone pass through
					// Util.getStringFromHtml; person_position is stored exactly as received here.
					String firstName = Util.getStringFromHtml(jObj.getString("person_first_name"));
					String lastName = Util.getStringFromHtml(jObj.getString("person_last_name"));
					String personPosition = jObj.getString("person_position");
					String companyName = Util.getStringFromHtml(jObj.getString("person_company_name"));
					String desc = Util.getStringFromHtml(jObj.getString("person_description"));
					int type = jObj.getInt("person_type");
					int imgTimestamp = jObj.getInt("image_timestamp");

					String email = Util.getStringFromHtml(jObj.getString("person_email"));
					String phone = Util.getStringFromHtml(jObj.getString("person_phone"));
					// is_avatar_set is optional and defaults to 0. The email, phone, password and
					// private-message flags below are applied only when their keys exist, and only
					// the value 1 counts as true; any other integer gives false.
					int avatar = 0;
					if (jObj.has("is_avatar_set")) {
						 avatar = jObj.getInt("is_avatar_set");
					}
			
					p = new Person(id, firstName, lastName, personPosition, companyName, desc, type, email, phone, avatar, imgTimestamp);
					if (jObj.has("is_email_public" )) {
						int isEmailPublic = jObj.getInt("is_email_public");
						p.setEmailPublic(isEmailPublic == 1 ? true : false);
					}
					if (jObj.has("is_phone_public" )){
						int isPhonePublic = jObj.getInt("is_phone_public");
						p.setPhonePublic(isPhonePublic == 1 ? true : false);
					}
					
					if (jObj.has("is_password_set" )) {
						int isPasswordSet = jObj.getInt("is_password_set");
						p.setPasswordSet(isPasswordSet == 1 ? true : false);
					}
					if (jObj.has("is_privatemsg_public")) {
						int isPasswordSet = jObj.getInt("is_privatemsg_public");
						p.setPrivateMsgPublic(isPasswordSet == 1 ? true : false);
					}

					// A repeated person_id replaces the earlier map entry but is appended again to
					// the list and the result, so the list can end up longer than the map.
					App.getPersonMap().put(id, p);
					App.getPersonList().add(p);

					result.add(p);
				}
		
				
				return result;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Builds the session list and, as a side effect, the global person collections. While the
	 * stored SESSION_VERSION equals the received one, the sessions are read from session.json.
	 * Favourite flags are kept in preferences under "SESS_<id>".
	 */
	public List<Session> getSessionList(byte[] bytes) {
		String resultString = null;
		List<Session> result = new ArrayList<Session>();
		try {
			boolean isFromFileSession = false;
			boolean isFromFileSpeakers = false;
			// The network bytes are kept apart because bytes may be replaced by the cached file
			// below, while people are always parsed from the response.
			byte[] bytesSpeakers = bytes;
			resultString = WebServiceClient.convertResponseToString(bytes);
			JSONObject mainObj = new JSONObject(resultString);
			Log.e("RESULT", mainObj.toString());
			if (isValid(resultString)) {
				JSONObject jData = mainObj.getJSONObject("data");
				// Both version keys are required in the network response; if either is absent the
				// whole call returns null.
				int sessionVersionReceived = jData.getInt("session_version");
				int peopleVersionReceived = jData.getInt("people_version");
				Log.e("RESULT", jData.toString());
				if (PreferencesUtil.getInt("SESSION_VERSION") == sessionVersionReceived) {
					// stored version is current, sessions are read from the cached file
					System.err.println("from file");
					// The cache lives in the content directory from SDCardUtil, the same place the
					// save step below writes to.
					String filename = SDCardUtil.getContentDir(App.getContext()) + "/session.json";
					File file = new File(filename);
					// If session.json is missing the response itself is used. isFromFileSession
					// then stays false, so favourite flags are taken from the response and the
					// file is written below.
					if (file.exists()) {
						isFromFileSession = true;
						FileInputStream fis = new FileInputStream(file);
						ByteArrayOutputStream bos = new ByteArrayOutputStream();
						byte[] buf = new byte[1024];
						try {
							for (int readNum; (readNum = fis.read(buf)) != -1;) {
								bos.write(buf, 0, readNum);
								System.out.println("read " + readNum + " bytes,");
							}
						} catch (IOException ex) {
							throw ex;
						} finally {
							fis.close();
						}
						// From here on bytes, resultString, mainObj and jData all describe the
						// cached file, so the session array parsed below comes from it. The
						// version numbers were already taken from the response.
						bytes = bos.toByteArray();
						resultString = WebServiceClient.convertResponseToString(bytes);
						mainObj = new JSONObject(resultString);
						jData = mainObj.getJSONObject("data");

						bos.close();
					}

				} else {
					// The received session version is stored before any session is parsed or
					// written to session.json.
					PreferencesUtil.putInt("SESSION_VERSION", sessionVersionReceived);
				}
				// Both branches store the received people version.
				if (PreferencesUtil.getInt("PEOPLE_VERSION") == peopleVersionReceived) {
					PreferencesUtil.putInt("PEOPLE_VERSION", peopleVersionReceived);
				} else {
					PreferencesUtil.putInt("PEOPLE_VERSION", peopleVersionReceived);
				}
				// Rebuilds App's person collections from the network bytes. Its return value is
				// ignored, so a null from it does not stop session parsing.
				getSpeakersList(bytesSpeakers);

				JSONArray serviceSessions = jData.getJSONArray("session");

				for (int i = 0; i < serviceSessions.length(); i++) {
					JSONObject jObj = serviceSessions.getJSONObject(i);
					int id = jObj.getInt("session_id");
					String title = Util.getStringFromHtml(jObj.getString("session_title"));
					String subtitle = Util.getStringFromHtml(jObj.getString("session_subtitle"));
					// session_is_favourite is required even when the flag is afterwards replaced
					// by the stored preference.
					int isFav = jObj.getInt("session_is_favourite");

					// restores the session favourite flag or stores it
					if (isFromFileSession) {
						// For a cached read the flag comes from the SESS_<id> preference instead
						// of the file; only a stored 1 marks the session as favourite.
						isFav = PreferencesUtil.getInt("SESS_" + id);
					} else {
						PreferencesUtil.putInt("SESS_" + id, isFav);
					}
					// checks for a favorite
					boolean favorite = false;
					if (isFav == 1) {
						favorite = true;
					}
					// A new formatter is made per session and dates must match yyyy-MM-dd HH:mm.
					// An unparseable start date, or a non-empty end date that does not parse,
					// aborts the call with null; an empty end date leaves endDate null.
					SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
					String startDateS = jObj.getString("session_start_date");
					String endDateS = jObj.getString("session_end_date");
					Date startDate = dateFormat.parse(startDateS);
					Date endDate = null;
					if (endDateS.length() > 0) {
						endDate = dateFormat.parse(endDateS);
					}
					String address = Util.getStringFromHtml(jObj.getString("session_address"));
					String info = Util.getStringFromHtml(jObj.getString("session_info"));
					JSONArray speakersArray = jObj.getJSONArray("session_speakers");
					List<Integer> speakersIds = new ArrayList<Integer>();

					// Speaker ids are read as strings and then parsed, so a numeric entry 12 and a
					// string entry "12" both give 12. Any non-numeric text throws
					// NumberFormatException and the whole call returns null.
					for (int j = 0; j < speakersArray.length(); j++) {
						speakersIds.add(Integer.parseInt(speakersArray.getString(j)));
					}
				
					int questions = jObj.getInt("session_questions_count");
					int categoryId = jObj.getInt("category_id");
					String www = jObj.getString("session_www");
					// in_feedback follows the same rule as the favourite flag: only 1 is true.
					int inFeedbackInt = jObj.getInt("in_feedback");
					boolean inFeedback = false;
					if (inFeedbackInt == 1) {
						inFeedback = true;
					}
					Session session = new Session(id, categoryId, title, subtitle, favorite, startDate, endDate, address, info, speakersIds,
							questions, inFeedback);
					session.setWww(www);
					result.add(session);
				}
				// session.json is written only from network data, so a cached read never rewrites
				// it. When this block runs, bytes still holds the response because the file branch
				// did not replace it.
				if (!isFromFileSession) {
					// saves the session in file
					try {
						String filename = null;
						ByteArrayOutputStream buffer = new ByteArrayOutputStream();
						buffer.write(bytes);
						File file = null;
						FileOutputStream out = null;
						try {
							filename = SDCardUtil.getContentDir(App.getContext()) + "/session.json";
							file = new File(filename);
							out = new FileOutputStream(file);
							buffer.writeTo(out);
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						}
						SDCardManager.getInstance().addFile(file);
						out.flush();
						out.close();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// isFromFileSpeakers is never set in this method, so speakers.json is written with
				// the response bytes on every successful call.
				if (!isFromFileSpeakers) {
					// saves the speakers in file
					try {
						String filename = null;
						ByteArrayOutputStream buffer = new ByteArrayOutputStream();
						buffer.write(bytesSpeakers);
						File file = null;
						FileOutputStream out = null;
						try {
							filename = SDCardUtil.getContentDir(App.getContext()) + "/speakers.json";
							file = new File(filename);
							out = new FileOutputStream(file);
							buffer.writeTo(out);
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						}
						SDCardManager.getInstance().addFile(file);
						out.flush();
						out.close();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// The list is published to App before returning, so App holds it even if the
				// caller discards the returned value.
				App.setSessionList(result);
				return result;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Parses sessions in the same way as getSessionList(byte[]) but without any version check or
	 * cache read. Each favourite flag is taken from the response and stored under SESS_<id>, and
	 * both session.json and speakers.json are rewritten from the response bytes on success.
	 */
	public List<Session> getSessionList(byte[] bytes, boolean readFromWebService) {
		String resultString = null;
		List<Session> result = new ArrayList<Session>();
		try {
			boolean isFromFileSession = false;
			boolean isFromFileSpeakers = false;
			byte[] bytesSpeakers = bytes;
			resultString = WebServiceClient.convertResponseToString(bytes);
			JSONObject mainObj = new JSONObject(resultString);
			if (isValid(resultString)) {
				JSONObject jData = mainObj.getJSONObject("data");

				// Refreshes App's person collections from the same response before any session is
				// parsed; a null result from that call is ignored.
				getSpeakersList(bytesSpeakers);

				JSONArray serviceSessions = jData.getJSONArray("session");

				for (int i = 0; i < serviceSessions.length(); i++) {
					JSONObject jObj = serviceSessions.getJSONObject(i);
					int id = jObj.getInt("session_id");
					String title = Util.getStringFromHtml(jObj.getString("session_title"));
					String subtitle = Util.getStringFromHtml(jObj.getString("session_subtitle"));
					int isFav = jObj.getInt("session_is_favourite");

					// restores the session favourite flag or stores it
					if (isFromFileSession) {
						isFav = PreferencesUtil.getInt("SESS_" + id);
					} else {
						PreferencesUtil.putInt("SESS_" + id, isFav);
					}
					// checks for a favorite
					boolean favorite = false;
					if (isFav == 1) {
						favorite = true;
					}
					SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
					String startDateS = jObj.getString("session_start_date");
					String endDateS = jObj.getString("session_end_date");
					// The same date rules apply: the start date must parse, and an empty end date
					// becomes null.
					Date startDate = dateFormat.parse(startDateS);
					Date endDate = null;
					if (endDateS.length() > 0) {
						endDate = dateFormat.parse(endDateS);
					}
					String address = Util.getStringFromHtml(jObj.getString("session_address"));
					String info = Util.getStringFromHtml(jObj.getString("session_info"));
					Log.d("info", info);
					JSONArray speakersArray = jObj.getJSONArray("session_speakers");
					List<Integer> speakersIds = new ArrayList<Integer>();

					for (int j = 0; j < speakersArray.length(); j++) {
						// As in the other overload, each speaker id is read as a string and
						// parsed, so a non-numeric entry aborts the call with null.
						speakersIds.add(Integer.parseInt(speakersArray.getString(j)));
					}
					int questions = jObj.getInt("session_questions_count");
					int categoryId = jObj.getInt("category_id");
					String www = jObj.getString("session_www");
					int inFeedbackInt = jObj.getInt("in_feedback");
					boolean inFeedback = false;
					if (inFeedbackInt == 1) {
						inFeedback = true;
					}
					Session session = new Session(id, categoryId, title, subtitle, favorite, startDate, endDate, address, info, speakersIds,
							questions, inFeedback);
					session.setWww(www);
					result.add(session);
				}
				if (!isFromFileSession) {
					// saves the session in file
					try {
						String filename = null;
						ByteArrayOutputStream buffer = new ByteArrayOutputStream();
						buffer.write(bytes);
						File file = null;
						FileOutputStream out = null;
						try {
							filename = SDCardUtil.getContentDir(App.getContext()) + "/session.json";
							file = new File(filename);
							out = new FileOutputStream(file);
							buffer.writeTo(out);
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						}
						SDCardManager.getInstance().addFile(file);
						out.flush();
						out.close();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (!isFromFileSpeakers) {
					// saves the speakers in file
					try {
						String filename = null;
						ByteArrayOutputStream buffer = new ByteArrayOutputStream();
						buffer.write(bytesSpeakers);
						File file = null;
						FileOutputStream out = null;
						try {
							filename = SDCardUtil.getContentDir(App.getContext()) + "/speakers.json";
							file = new File(filename);
							out = new FileOutputStream(file);
							buffer.writeTo(out);
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						}
						SDCardManager.getInstance().addFile(file);
						out.flush();
						out.close();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// Like the other overload, publishes the new list to App before returning it.
				App.setSessionList(result);
				return result;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns data.favourite as sent by the server, or -1 when the response is malformed,
	 * unsuccessful or lacks the key, so -1 marks failure rather than a flag value.
	 */
	public int getFavouriteResponse(byte[] bytes) {
		String resultString = null;
		try {
			resultString = WebServiceClient.convertResponseToString(bytes);
			JSONObject mainObj = new JSONObject(resultString);
			if (isValid(resultString)) {
				JSONObject jData = mainObj.getJSONObject("data");
				return jData.getInt("favourite");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * Uses an empty suffix, so the cache file is eventinfo.json.
	 */
	public EventInfo getEventInfo(byte[] bytes) {
		return getEventInfo(bytes, "");
	}

	/**
	 * Builds the event's about text, directions with places, contacts, speakers and four lists of
	 * sponsor-style groups, then caches the bytes it parsed. nm is inserted into the cache name as
	 * eventinfo<nm>.json, so different values keep separate caches. Every section is required; a
	 * missing one returns null and leaves App's event info unchanged.
	 */
	public EventInfo getEventInfo(byte[] bytes, String nm) {
		String resultString = null;
		try {
			resultString = WebServiceClient.convertResponseToString(bytes);
			JSONObject mainObj = new JSONObject(resultString);
			if (isValid(resultString)) {
				// optInt gives 0 when version is missing, and the boxed value is never null, so
				// the test below reduces to whether the stored EVENT_INFO_VERSION equals this
				// version. For example stored 3 with received 3 reads the cached file, while
				// received 4 stores 4 and parses the response.
				Integer eventInfoVer = mainObj.optInt("version");
				JSONObject jData = mainObj.getJSONObject("data");
				if (!(eventInfoVer != null && PreferencesUtil.getInt("EVENT_INFO_VERSION") != eventInfoVer)) {

					String filename = SDCardUtil.getContentDir(App.getContext()) + "/eventinfo" + nm + ".json";
					File file = new File(filename);
					// When the cache file is absent, the response is parsed even though the
					// versions match.
					if (file.exists()) {
						FileInputStream fis = new FileInputStream(file);
						ByteArrayOutputStream bos = new ByteArrayOutputStream();
						byte[] buf = new byte[1024];
						try {
							for (int readNum; (readNum = fis.read(buf)) != -1;) {
								bos.write(buf, 0, readNum);
								System.out.println("read " + readNum + " bytes,");
							}
						} catch (IOException ex) {

						} finally {
							fis.close();
						}
						// A read error is swallowed above, so whatever was read is used; truncated
						// JSON then throws on the following lines and the call returns null.
						bytes = bos.toByteArray();
						resultString = WebServiceClient.convertResponseToString(bytes);
						mainObj = new JSONObject(resultString);
						jData = mainObj.getJSONObject("data");
						eventInfoVer = mainObj.optInt("version");

					}

				} else {
					PreferencesUtil.putInt("EVENT_INFO_VERSION", eventInfoVer);
				}
				EventInfo eventInfo = new EventInfo();
				// about supplies title and details, both HTML-converted; directions supplies
				// places_info and the places array.
				JSONObject data = jData.getJSONObject("about");
				eventInfo.setTitle(Util.getStringFromHtml(data.getString("title")));
				eventInfo.setDetails(Util.getStringFromHtml(data.getString("details")));
				data = jData.getJSONObject("directions");
				eventInfo.setPlacesInfo(Util.getStringFromHtml(data.getString("places_info")));
				JSONArray places = data.getJSONArray("places");
				eventInfo.setPlaces(new ArrayList<Place>());
				ImageManager imgManager = ImageManager.getInstance();
				for (int i = 0; i < places.length(); i++) {
					Place place = new Place();
					JSONObject jPlace = places.getJSONObject(i);
					place.setId(jPlace.getInt("place_id"));
					place.setName(Util.getStringFromHtml(jPlace.getString("place_name")));
					place.setDescription(Util.getStringFromHtml(jPlace.getString("place_description")));
					place.setAddress(Util.getStringFromHtml(jPlace.getString("place_address")));
					place.setLat(jPlace.getString("place_lat"));
					place.setLon(jPlace.getString("place_lon"));
					place.setEmail(Util.getStringFromHtml(jPlace.getString("place_email")));
					place.setPhone(Util.getStringFromHtml(jPlace.getString("place_phone")));
					place.setUrl(jPlace.getString("place_url"));
					place.setTimestamp(jPlace.getInt("timestamp"));
					// The image size is 50 dp converted to pixels for the current screen. At a
					// density of 2.0 that is 100, so a place with id 8 gets the URL STATIC_PLACE +
					// "8/100.jpg".
					int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, App.getContext().getResources().getDisplayMetrics());
					place.setSize(px);
					place.setImgUrl(Customization.STATIC_PLACE + place.getId() + "/" + place.getSize() + ".jpg");
					// A bitmap download is started for every place while parsing, passing the
					// timestamp along with the URL.
					imgManager.executeDownloadingBitmap(place.getImgUrl(), place.getTimestamp());
					eventInfo.getPlaces().add(place);
				}

				data = jData.getJSONObject("contacts");
				// contacts supplies contact_info plus an array of contacts, each needing every key
				// read below.
				eventInfo.setContactInfo(Util.getStringFromHtml(data.getString("contact_info")));
				JSONArray contacts = data.getJSONArray("contacts");
				eventInfo.setContacts(new ArrayList<Contact>());
				for (int i = 0; i < contacts.length(); i++) {
					Contact contact = new Contact();
					JSONObject jContact = contacts.getJSONObject(i);
					contact.setId(jContact.getInt("contact_id"));
					contact.setName(Util.getStringFromHtml(jContact.getString("contact_name")));
					contact.setEmail(Util.getStringFromHtml(jContact.getString("contact_email")));
					contact.setPhone(Util.getStringFromHtml(jContact.getString("contact_phone")));
					contact.setTimestamp(jContact.getInt("timestamp"));
					contact.setDescription(Util.getStringFromHtml(jContact.getString("contact_description")));
					eventInfo.getContacts().add(contact);
				}

				// The event's speakers (a category's: those of its sessions), listed by the
				// category screen's speakers button.
				JSONArray speakers = jData.getJSONArray("speakers");
				// getPersonJ returns null for an entry missing any required key, and that null is
				// added as it is, so the speakers list may contain null elements.
				eventInfo.setSpeakers(new ArrayList<Person>());
				for (int i = 0; i < speakers.length(); i++) {
					eventInfo.getSpeakers().add(getPersonJ(speakers.getJSONObject(i)));
				}

				// Each element of sponsors is a group. Its name and group_param are copied onto
				// every sponsor in its list, and the result keeps the grouping as a list of lists
				// in response order.
				JSONArray leadSponsors = jData.getJSONArray("sponsors");
				eventInfo.setLeadSponsors(new ArrayList<List<Sponsor>>());
				for (int i = 0; i < leadSponsors.length(); i++) {
					JSONObject jGroup = leadSponsors.getJSONObject(i);
					String name = jGroup.getString("name");
					int param = jGroup.getInt("group_param");
					JSONArray leadSponsorList = jGroup.getJSONArray("list");
					List<Sponsor> listSponsors = new ArrayList<Sponsor>();
					for (int i1 = 0; i1 < leadSponsorList.length(); i1++) {
						
						Sponsor sponsor = new Sponsor();
						JSONObject jSponsor = leadSponsorList.getJSONObject(i1);
						// sponsor_email, sponsor_phone and sponsor_url are stored without HTML
						// conversion, unlike the name and description.
						sponsor.setId(jSponsor.getInt("sponsor_id"));
						int timestamp = jSponsor.getInt("timestamp");
						sponsor.setTimestamp(timestamp);
						sponsor.setName(Util.getStringFromHtml(jSponsor.getString("sponsor_name")));
						sponsor.setDescription(Util.getStringFromHtml(jSponsor.getString("sponsor_description")));
						sponsor.setEmail(jSponsor.getString("sponsor_email"));
						sponsor.setPhone(jSponsor.getString("sponsor_phone"));
						sponsor.setUrl(jSponsor.getString("sponsor_url"));
						sponsor.setIsMain(jSponsor.getInt("sponsor_is_main")); // int to boolean - 1 sponsor
						sponsor.setGroupName(name);
						sponsor.setGroupParam(param);
						// people_groups is required on every sponsor and is parsed with
						// getPersonJ, so null entries can appear in peopleList too.
						JSONArray people = jSponsor.getJSONArray("people_groups");
						List<Person> peopleList = new ArrayList<Person>();
						for (int i2 = 0; i2 < people.length(); i2++) {
							JSONObject jPeople = people.getJSONObject(i2);
							Person p = getPersonJ(jPeople);
							peopleList.add(p);
						}
						sponsor.setPeopleGroups(peopleList);
						listSponsors.add(sponsor);
					}
					eventInfo.getLeadSponsors().add(listSponsors);
				}
				// Exhibitors, shoppingn and shoppingc use the same group and sponsor layout as
				// sponsors and are parsed by identical copies of that loop, so a change to one
				// must be repeated in the others.
				JSONArray exhibitors = jData.getJSONArray("exhibitors");
				eventInfo.setExhibitors(new ArrayList<List<Sponsor>>());
				for (int i = 0; i < exhibitors.length(); i++) {
					JSONObject jGroup = exhibitors.getJSONObject(i);
					String name = jGroup.getString("name");
					int param = jGroup.getInt("group_param");
					JSONArray exhibitorsList = jGroup.getJSONArray("list");
					List<Sponsor> listExhibitors = new ArrayList<Sponsor>();
					for (int j = 0; j < exhibitorsList.length(); j++) {
						Sponsor sponsor = new Sponsor();
						JSONObject jSponsor = exhibitorsList.getJSONObject(j);
						sponsor.setId(jSponsor.getInt("sponsor_id"));
						int timestamp = jSponsor.getInt("timestamp");
						sponsor.setTimestamp(timestamp);
						sponsor.setName(Util.getStringFromHtml(jSponsor.getString("sponsor_name")));
						sponsor.setDescription(Util.getStringFromHtml(jSponsor.getString("sponsor_description")));
						sponsor.setEmail(jSponsor.getString("sponsor_email"));
						sponsor.setPhone(jSponsor.getString("sponsor_phone"));
						sponsor.setUrl(jSponsor.getString("sponsor_url"));
						sponsor.setIsMain(jSponsor.getInt("sponsor_is_main")); // int to boolean - 1 sponsor
						sponsor.setGroupName(name);
						sponsor.setGroupParam(param);
						JSONArray people = jSponsor.getJSONArray("people_groups");
						List<Person> peopleList = new ArrayList<Person>();
						for (int k = 0; k < people.length(); k++) {
							JSONObject jPeople = people.getJSONObject(k);
							Person p = getPersonJ(jPeople);
							peopleList.add(p);
						}
						sponsor.setPeopleGroups(peopleList);
						listExhibitors.add(sponsor);
					}
					eventInfo.getExhibitors().add(listExhibitors);
				}

				// shoppingn and shoppingc are required arrays like the others; an empty array
				// gives an empty list of groups.
				JSONArray shoppingn = jData.getJSONArray("shoppingn");
				eventInfo.setShoppingn(new ArrayList<List<Sponsor>>());
				for (int i = 0; i < shoppingn.length(); i++) {
					JSONObject jGroup = shoppingn.getJSONObject(i);
					String name = jGroup.getString("name");
					int param = jGroup.getInt("group_param");
					JSONArray exhibitorsList = jGroup.getJSONArray("list");
					List<Sponsor> listShoppingn = new ArrayList<Sponsor>();
					for (int j = 0; j < exhibitorsList.length(); j++) {
						Sponsor sponsor = new Sponsor();
						JSONObject jSponsor = exhibitorsList.getJSONObject(j);
						sponsor.setId(jSponsor.getInt("sponsor_id"));
						int timestamp = jSponsor.getInt("timestamp");
						sponsor.setTimestamp(timestamp);
						sponsor.setName(Util.getStringFromHtml(jSponsor.getString("sponsor_name")));
						sponsor.setDescription(Util.getStringFromHtml(jSponsor.getString("sponsor_description")));
						sponsor.setEmail(jSponsor.getString("sponsor_email"));
						sponsor.setPhone(jSponsor.getString("sponsor_phone"));
						sponsor.setUrl(jSponsor.getString("sponsor_url"));
						sponsor.setIsMain(jSponsor.getInt("sponsor_is_main")); // int to boolean - 1 sponsor
						sponsor.setGroupName(name);
						sponsor.setGroupParam(param);
						JSONArray people = jSponsor.getJSONArray("people_groups");
						List<Person> peopleList = new ArrayList<Person>();
						for (int k = 0; k < people.length(); k++) {
							JSONObject jPeople = people.getJSONObject(k);
							Person p = getPersonJ(jPeople);
							peopleList.add(p);
						}
						sponsor.setPeopleGroups(peopleList);
						listShoppingn.add(sponsor);
					}
					eventInfo.getShoppingn().add(listShoppingn);
				}
				JSONArray shoppingc = jData.getJSONArray("shoppingc");
				eventInfo.setShoppingc(new ArrayList<List<Sponsor>>());
				for (int i = 0; i < shoppingc.length(); i++) {
					JSONObject jGroup = shoppingc.getJSONObject(i);
					String name = jGroup.getString("name");
					int param = jGroup.getInt("group_param");
					JSONArray exhibitorsList = jGroup.getJSONArray("list");
					List<Sponsor> listShoppingc = new ArrayList<Sponsor>();
					for (int j = 0; j < exhibitorsList.length(); j++) {
						Sponsor sponsor = new Sponsor();
						JSONObject jSponsor = exhibitorsList.getJSONObject(j);
						sponsor.setId(jSponsor.getInt("sponsor_id"));
						int timestamp = jSponsor.getInt("timestamp");
						sponsor.setTimestamp(timestamp);
						sponsor.setName(Util.getStringFromHtml(jSponsor.getString("sponsor_name")));
						sponsor.setDescription(Util.getStringFromHtml(jSponsor.getString("sponsor_description")));
						sponsor.setEmail(jSponsor.getString("sponsor_email"));
						sponsor.setPhone(jSponsor.getString("sponsor_phone"));
						sponsor.setUrl(jSponsor.getString("sponsor_url"));
						sponsor.setIsMain(jSponsor.getInt("sponsor_is_main")); // int to boolean - 1 sponsor
						sponsor.setGroupName(name);
						sponsor.setGroupParam(param);
						JSONArray people = jSponsor.getJSONArray("people_groups");
						List<Person> peopleList = new ArrayList<Person>();
						for (int k = 0; k < people.length(); k++) {
							JSONObject jPeople = people.getJSONObject(k);
							Person p = getPersonJ(jPeople);
							peopleList.add(p);
						}
						sponsor.setPeopleGroups(peopleList);
						listShoppingc.add(sponsor);
					}
					eventInfo.getShoppingc().add(listShoppingc);
				}
				// Cached for offline use and for the unchanged-version case above.
				FileOutputStream cache = new FileOutputStream(SDCardUtil.getContentDir(App.getContext()) + "/eventinfo" + nm + ".json");
				// The cache is written from bytes, which hold the cached contents when the version
				// matched and the response otherwise. A write failure here reaches the outer
				// catch, so the method returns null and App.setEventInfo is not called.
				cache.write(bytes);
				cache.close();
				App.setEventInfo(eventInfo);
				return eventInfo;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Parses data as an array of surveys, each with an id, a type, a question text, a list of
	 * answer strings and a list of Answer objects. Unlike most parsers here it does not return
	 * null for an unsuccessful response or a JSON error: it returns the list built so far, often
	 * empty.
	 */
	public List<Survey> getSurvey(byte[] bytes) {
		String resultString = null;
		List<Survey> survey = new ArrayList<Survey>();
		try {
			resultString = WebServiceClient.convertResponseToString(bytes);
			JSONObject mainObj = new JSONObject(resultString);
			if (isValid(resultString)) {

				JSONArray jData = mainObj.getJSONArray("data");
				String filename = SDCardUtil.getContentDir(App.getContext()) + "/survay.json";
				File file = new File(filename);
				if (file.exists()) {
					FileInputStream fis = new FileInputStream(file);
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					byte[] buf = new byte[1024];
					try {
						for (int readNum; (readNum = fis.read(buf)) != -1;) {
							bos.write(buf, 0, readNum);
							System.out.println("read " + readNum + " bytes,");
						}
					} catch (IOException ex) {

					} finally {
						try {
							fis.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					bytes = bos.toByteArray();
					resultString = WebServiceClient.convertResponseToString(bytes);

				}

				for (int i = 0; i < jData.length(); i++) {
					Survey sur = new Survey();
					JSONObject jSurvey = jData.getJSONObject(i);
					sur.setId(jSurvey.getInt("id"));
					sur.setType(jSurvey.getInt("type"));
					sur.setQuestionText(jSurvey.getString("question_text"));
					// question_answer holds plain strings and answers holds objects with id and
					// text; both arrays are required on every survey, and neither text is
					// HTML-converted.
					JSONArray jQuestions = jSurvey.getJSONArray("question_answer");
					ArrayList<String> questions = new ArrayList<String>();
					for (int k = 0; k < jQuestions.length(); k++) {
						String question = jQuestions.getString(k);
						questions.add(question);
					}
					sur.setQuestionAnswer(questions);
					List<Answer> answers = new ArrayList<Answer>();
					JSONArray jAnswers = jSurvey.getJSONArray("answers");
					for (int j = 0; j < jAnswers.length(); j++) {
						JSONObject jAnswer = jAnswers.getJSONObject(j);
						Answer answer = new Answer();
						answer.setId(jAnswer.getInt("id"));
						answer.setText(jAnswer.getString("text"));
						answers.add(answer);
					}
					sur.setAnswers(answers);
					// A survey is added only after all of its fields parsed, so a JSON error
					// mid-entry leaves only complete earlier surveys in the returned list.
					survey.add(sur);
				}

				return survey;
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return survey;
	}

	public Feedback getFeedback(byte[] bytes) {
		String resultString = null;
		try {
			resultString = WebServiceClient.convertResponseToString(bytes);
			JSONObject mainObj = new JSONObject(resultString);
			if (isValid(resultString)) {
				Integer feedbackVer = 2;
				JSONObject jData = mainObj.getJSONObject("data");
				if (!(feedbackVer != null && PreferencesUtil.getInt("FEEDBACK_VERSION") != feedbackVer)) {

					String filename = SDCardUtil.getContentDir(App.getContext()) + "/feedback.json";
					File file = new File(filename);
					if (file.exists()) {
						FileInputStream fis = new FileInputStream(file);
						ByteArrayOutputStream bos = new ByteArrayOutputStream();
						byte[] buf = new byte[1024];
						try {
							for (int readNum; (readNum = fis.read(buf)) != -1;) {
								bos.write(buf, 0, readNum);
								System.out.println("read " + readNum + " bytes,");
							}
						} catch (IOException ex) {

						} finally {
							fis.close();
						}
						bytes = bos.toByteArray();
						resultString = WebServiceClient.convertResponseToString(bytes);
						mainObj = new JSONObject(resultString);
						jData = mainObj.getJSONObject("data");
						feedbackVer = 1;

					}

				} else {
					PreferencesUtil.putInt("FEEDBACK_VERSION", feedbackVer - 1);
				}

				// Overall assessment and additional questions share one layout: closed questions
				// carry an integer answer, and open questions a string answer after HTML
				// conversion.
				Feedback feedback = new Feedback();
				JSONObject data = jData.getJSONObject("overall_assessment");
				JSONArray closedQuestions = data.getJSONArray("closed_questions");

				feedback.setOverallAssessmentClosedQuestions(new ArrayList<QuestionClosed>());
				for (int i = 0; i < closedQuestions.length(); i++) {
					QuestionClosed question = new QuestionClosed();
					JSONObject jQuestion = closedQuestions.getJSONObject(i);
					question.setId(jQuestion.getInt("question_id"));
					question.setText(Util.getStringFromHtml(jQuestion.getString("question_text")));
					question.setAnswer(jQuestion.getInt("question_answer"));
					feedback.getOverallAssessmentClosedQuestions().add(question);
				}

				JSONArray openQuestions = data.getJSONArray("open_questions");
				feedback.setOverallAssessmentOpenQuestions(new ArrayList<QuestionOpen>());
				for (int i = 0; i < openQuestions.length(); i++) {
					QuestionOpen question = new QuestionOpen();
					JSONObject jQuestion = openQuestions.getJSONObject(i);
					question.setId(jQuestion.getInt("question_id"));
					question.setText(Util.getStringFromHtml(jQuestion.getString("question_text")));
					question.setAnswer(Util.getStringFromHtml(jQuestion.getString("question_answer")));
					feedback.getOverallAssessmentOpenQuestions().add(question);
				}

				// additional_questions is required and must hold both closed_questions and
				// open_questions arrays.
				data = jData.getJSONObject("additional_questions");

				closedQuestions = data.getJSONArray("closed_questions");
				feedback.setAdditionalClosedQuestions(new ArrayList<QuestionClosed>());
				for (int i = 0; i < closedQuestions.length(); i++) {
					QuestionClosed question = new QuestionClosed();
					JSONObject jQuestion = closedQuestions.getJSONObject(i);
					question.setId(jQuestion.getInt("question_id"));
					question.setText(Util.getStringFromHtml(jQuestion.getString("question_text")));
					question.setAnswer(jQuestion.getInt("question_answer"));
					feedback.getAdditionalClosedQuestions().add(question);
				}

				openQuestions = data.getJSONArray("open_questions");
				feedback.setAdditionalOpenQuestions(new ArrayList<QuestionOpen>());
				for (int i = 0; i < openQuestions.length(); i++) {
					QuestionOpen question = new QuestionOpen();
					JSONObject jQuestion = openQuestions.getJSONObject(i);
					question.setId(jQuestion.getInt("question_id"));
					question.setText(Util.getStringFromHtml(jQuestion.getString("question_text")));
					question.setAnswer(Util.getStringFromHtml(jQuestion.getString("question_answer")));
					feedback.getAdditionalOpenQuestions().add(question);
				}

				// Each rate panel maps session_id to the Rate id and question_rate to its value.
				// comment is required and logged but is not stored on the Rate.
				JSONArray ratePanels = jData.getJSONArray("rate_panels");
				feedback.setRatePanels(new ArrayList<Rate>());
				for (int i = 0; i < ratePanels.length(); i++) {
					Rate rate = new Rate();
					JSONObject jRate = ratePanels.getJSONObject(i);
					rate.setId(jRate.getInt("session_id"));
					rate.setRate(jRate.getInt("question_rate"));
					Log.e("COMMENT RATE: ", jRate.getString("comment"));
					feedback.getRatePanels().add(rate);
				}
				
				// Caches bytes as feedback.json. A failure while caching is caught and logged, and
				// the parsed feedback is still published and returned.
				try {
					String filename = null;
					ByteArrayOutputStream buffer = new ByteArrayOutputStream();
					buffer.write(bytes);
					File file = null;
					FileOutputStream out = null;
					try {

						filename = SDCardUtil.getContentDir(App.getContext()) + "/feedback.json";
						file = new File(filename);
						out = new FileOutputStream(file);
						buffer.writeTo(out);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
					SDCardManager.getInstance().addFile(file);
					out.flush();
					out.close();

				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Published to App before returning, as the session and event-info parsers do.
				App.setFeedback(feedback);
				return feedback;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Parses an RSS document with SAX through RSSParseHandler and returns its items. When
	 * saveToFile is set the raw bytes are also written as rss.json. Any exception is swallowed
	 * without logging and null is returned.
	 */
	public List<RSSItem> getRSSNews(byte[] bytes, boolean saveToFile) {
		List<RSSItem> list = null;
		RSSParseHandler handler = null;
		SAXParserFactory factory = null;
		SAXParser saxParser = null;
		try {
			factory = SAXParserFactory.newInstance();
			// downloaded feeds must not resolve external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// A new factory and parser are made on every call, so the feature settings above apply
			// to each parse.
			saxParser = factory.newSAXParser();
			handler = new RSSParseHandler();
			InputStream inputStream = new ByteArrayInputStream(bytes);
			saxParser.parse(inputStream, handler);
			if (saveToFile) {
				String filename = null;
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				buffer.write(bytes);
				File file = null;
				FileOutputStream out = null;
				try {

					filename = SDCardUtil.getContentDir(App.getContext()) + "/rss.json";
					file = new File(filename);
					out = new FileOutputStream(file);
					buffer.writeTo(out);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				SDCardManager.getInstance().addFile(file);
				out.flush();
				out.close();
			}

			// The items are read only after the optional save, so a failure while saving also
			// leaves the result null even if parsing succeeded.
			list = handler.getItems();
		} catch (Exception exception) {

		}

		return list;
	}

	public List<News> getNews(byte[] bytes) {
		String resultString = null;
		try {
			resultString = WebServiceClient.convertResponseToString(bytes);
			JSONObject mainObj = new JSONObject(resultString);
			if (isValid(resultString)) {
				Integer newsVer = 2;
				JSONArray jData = mainObj.getJSONArray("data");
				if (!(newsVer != null && PreferencesUtil.getInt("FEEDBACK_VERSION") != newsVer)) {
				
					String filename = SDCardUtil.getContentDir(App.getContext()) + "/news.json";
					File file = new File(filename);
					if (file.exists()) {
						FileInputStream fis = new FileInputStream(file);
						ByteArrayOutputStream bos = new ByteArrayOutputStream();
						byte[] buf = new byte[1024];
						try {
							for (int readNum; (readNum = fis.read(buf)) != -1;) {
								bos.write(buf, 0, readNum);
								System.out.println("read " + readNum + " bytes,");
							}
						} catch (IOException ex) {

						} finally {
							fis.close();
						}
						bytes = bos.toByteArray();
						resultString = WebServiceClient.convertResponseToString(bytes);
						mainObj = new JSONObject(resultString);
						jData = mainObj.getJSONArray("data");
						newsVer = 1;

					}

				} else {
					PreferencesUtil.putInt("FEEDBACK_VERSION", newsVer - 1);
				}
				
				List<News> news = new ArrayList<News>();
				
				// Each item needs date, content, id and timestamp. The image URL is built from the
				// id; for example id 42 gives STATIC_NEWS + "42/150.jpg".
				for (int i = 0; i < jData.length(); i++) {
					News n = new News();
					JSONObject jN = jData.getJSONObject(i);
					LogUtil.logD("json news " + jN.toString());
					n.setDate(jN.getString("date"));
					n.setContent(Util.getStringFromHtml(jN.getString("content")));
					n.setId(jN.getInt("id"));
					n.setTimestamp(jN.getInt("timestamp"));
					n.setImgUrl(Customization.STATIC_NEWS+ n.getId() + "/150.jpg");
					news.add(n);
		        }
				// Caches bytes as news.json; a failure here is logged and the parsed list is still
				// returned.
				try {
					String filename = null;
					ByteArrayOutputStream buffer = new ByteArrayOutputStream();
					buffer.write(bytes);
					File file = null;
					FileOutputStream out = null;
					try {
						filename = SDCardUtil.getContentDir(App.getContext()) + "/news.json";
						file = new File(filename);
						out = new FileOutputStream(file);
						buffer.writeTo(out);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
					SDCardManager.getInstance().addFile(file);
					out.flush();
					out.close();

				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				return news;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns data.used, or 0 on any failure, so 0 cannot tell a failure apart from a server value
	 * of 0.
	 */
	public int checkPin(byte[] bytes) {
		JSONObject mainObj;
		String resultString = null;
		try {
			resultString = WebServiceClient.convertResponseToString(bytes);
			mainObj = new JSONObject(resultString);
			if (isValid(resultString)) {
				return mainObj.getJSONObject("data").getInt("used");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Never returns null: a failure yields a SignData with no fields set, so callers must check
	 * its id or token to detect an error.
	 */
	public SignData getSignData(byte[] bytes) {
		String resultString = null;
		SignData data;
		try {
			resultString = WebServiceClient.convertResponseToString(bytes);
			JSONObject mainObj = new JSONObject(resultString);
			if (isValid(resultString)) {
				JSONObject jData = mainObj.getJSONObject("data");
				data = new SignData();
				data.setId(jData.getInt("id"));
				data.setToken(jData.getString("token"));
				return data;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		data = new SignData();
		return data;
	}

	/**
	 * Parses one embedded person object, as used for event speakers and sponsor people. Returns
	 * null for a null argument or when any required key is missing; person_age and tags are
	 * required here, unlike in getSpeakersList. Only the private-message flag is read among the
	 * optional flags.
	 */
	public Person getPersonJ(JSONObject jData) {
		if (jData != null) { // checks on null in order to avoid crashes
			try {
				int id = jData.getInt("person_id");
				String firstName = Util.getStringFromHtml(jData.getString("person_first_name"));
				String lastName = Util.getStringFromHtml((jData.getString("person_last_name")));
				String personPosition = Util.getStringFromHtml(jData.getString("person_position"));
				String companyName = Util.getStringFromHtml(jData.getString("person_company_name"));
				String desc = Util.getStringFromHtml(jData.getString("person_description"));
				int type = jData.getInt("person_type");
				String email = Util.getStringFromHtml(jData.getString("person_email"));
				String phone = Util.getStringFromHtml(jData.getString("person_phone"));
				// person_age is required, so an embedded person without it makes this method
				// return null.
				int personAge = jData.getInt("person_age");
				int avatar = 0;
				if (jData.has("is_avatar_set")) {
					avatar = jData.getInt("is_avatar_set");
				}
				int imageTimestamp = jData.getInt("image_timestamp");
				Person p = new Person(id, firstName, lastName, personPosition, companyName, desc, type, email, phone, avatar, imageTimestamp);
				p.setAge(personAge);

				ArrayList<String> tags = new ArrayList<String>();
				JSONArray tagsJSON = jData.getJSONArray("tags");
				for (int j = 0; j < tagsJSON.length(); j++)
					tags.add(tagsJSON.getString(j));

				p.setTags(tags);
				if (jData.has("is_privatemsg_public")) {
					int isPasswordSet = jData.getInt("is_privatemsg_public");
					p.setPrivateMsgPublic(isPasswordSet == 1 ? true : false);
				}
				return p;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Parses the data object of a single-person response with the fullest field set: age, tags,
	 * and the email, phone, password and private-message flags. As a side effect, the required
	 * default_tags array is passed to EditProfileActivity.setDefaultTags.
	 */
	public Person getPerson(byte[] bytes) {
		String resultString = null;
		try {

			resultString = WebServiceClient.convertResponseToString(bytes);
			Log.d("RESULT", resultString);
			JSONObject mainObj = new JSONObject(resultString);

			if (isValid(resultString)) {
				JSONObject jData = mainObj.getJSONObject("data");

				int id = jData.getInt("person_id");
				String firstName = Util.getStringFromHtml(jData.getString("person_first_name"));
				String lastName = Util.getStringFromHtml(jData.getString("person_last_name"));
				String personPosition = Util.getStringFromHtml(jData.getString("person_position"));
				String companyName = Util.getStringFromHtml(jData.getString("person_company_name"));
				String desc = Util.getStringFromHtml(jData.getString("person_description"));
				int type = jData.getInt("person_type");
				String email = Util.getStringFromHtml(jData.getString("person_email"));
				String phone = Util.getStringFromHtml(jData.getString("person_phone"));
				int personAge = jData.getInt("person_age");
				int avatar = 0;
				if (jData.has("is_avatar_set")) {
					avatar = jData.getInt("is_avatar_set");
				}
				int imageTimestamp = jData.getInt("image_timestamp");
				Person p = new Person(id, firstName, lastName, personPosition, companyName, desc, type, email, phone, avatar, imageTimestamp);
				p.setAge(personAge);

				ArrayList<String> tags = new ArrayList<String>();
				JSONArray tagsJSON = jData.getJSONArray("tags");
				for (int i = 0; i < tagsJSON.length(); i++)
					tags.add(tagsJSON.getString(i));

				p.setTags(tags);

				List<String> tagsDefault = new ArrayList<String>();
				JSONArray tagsDefaultJSON = jData.getJSONArray("default_tags");
				for (int i = 0; i < tagsDefaultJSON.length(); i++) {
					String tagDef = tagsDefaultJSON.getString(i);
					tagsDefault.add(tagDef);
				}

				// Hands the tags over through a static setter before the optional flags are read,
				// so the activity sees them even though the Person is returned afterwards.
				EditProfileActivity.setDefaultTags(tagsDefault);

				if (jData.has("is_email_public")) {
					int isEmailPublic = jData.getInt("is_email_public");
					p.setEmailPublic(isEmailPublic == 1 ? true : false);
				}

				if (jData.has("is_phone_public")) {
					int isPhonePublic = jData.getInt("is_phone_public");
					p.setPhonePublic(isPhonePublic == 1 ? true : false);
				}

				if (jData.has("is_password_set")) {
					int isPasswordSet = jData.getInt("is_password_set");
					p.setPasswordSet(isPasswordSet == 1 ? true : false);
				}
				
				if (jData.has("is_privatemsg_public")) {
					int isPasswordSet = jData.getInt("is_privatemsg_public");
					p.setPrivateMsgPublic(isPasswordSet == 1 ? true : false);
				}

				return p;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Reads the same required fields as getPerson but skips default_tags and the email, phone and
	 * password flags, and touches no static state; only the private-message flag is applied when
	 * present.
	 */
	public Person getPersonDetails(byte[] bytes) {
		String resultString = null;
		try {
			resultString = WebServiceClient.convertResponseToString(bytes);
			Log.d("RESULT", resultString);
			JSONObject mainObj = new JSONObject(resultString);
			if (isValid(resultString)) {
				JSONObject jData = mainObj.getJSONObject("data");

				int id = jData.getInt("person_id");
				String firstName = Util.getStringFromHtml(jData.getString("person_first_name"));
				String lastName = Util.getStringFromHtml(jData.getString("person_last_name"));
				String personPosition = Util.getStringFromHtml(jData.getString("person_position"));
				String companyName = Util.getStringFromHtml(jData.getString("person_company_name"));
				String desc = Util.getStringFromHtml(jData.getString("person_description"));
				int type = jData.getInt("person_type");
				String email = Util.getStringFromHtml(jData.getString("person_email"));
				String phone = Util.getStringFromHtml(jData.getString("person_phone"));
				int personAge = jData.getInt("person_age");
				int avatar = 0;
				if (jData.has("is_avatar_set")) {
					avatar = jData.getInt("is_avatar_set");
				}
				int imageTimestamp = jData.getInt("image_timestamp");
				Person p = new Person(id, firstName, lastName, personPosition, companyName, desc, type, email, phone, avatar, imageTimestamp);
				p.setAge(personAge);

				ArrayList<String> tags = new ArrayList<String>();
				JSONArray tagsJSON = jData.getJSONArray("tags");
				for (int i = 0; i < tagsJSON.length(); i++)
					tags.add(tagsJSON.getString(i));

				p.setTags(tags);

				if (jData.has("is_privatemsg_public")) {
					int isPasswordSet = jData.getInt("is_privatemsg_public");
					p.setPrivateMsgPublic(isPasswordSet == 1 ? true : false);
				}

				return p;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns data.id of the sent message, or -1 when the response is malformed, unsuccessful or
	 * lacks the key.
	 */
	public int getSentMessageId(byte[] bytes) {
		String resultString = null;
		try {
			resultString = WebServiceClient.convertResponseToString(bytes);
			JSONObject mainObj = new JSONObject(resultString);
			if (isValid(resultString)) {
				JSONObject jData = mainObj.getJSONObject("data");
				return jData.getInt("id");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * Returns data.thread_id, the topic that a forum post went to (a new one for thread_id 0), or
	 * -1 on failure.
	 */
	public int getSentThreadId(byte[] bytes) {
		try {
			String resultString = WebServiceClient.convertResponseToString(bytes);
			// isValid parses the text on its own, so malformed input returns -1 here without
			// reaching the catch.
			if (isValid(resultString)) {
				return new JSONObject(resultString).getJSONObject("data").getInt("thread_id");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}



	/**
	 * Parses data as an ordered array of pages. Each Page gets its array position as its order and
	 * the url key, or an empty string when absent, as its body. The whole response is
	 * HTML-converted before parsing, while pages.json receives the original bytes.
	 */
	public List<Page> getPages(byte[] bytes) { // pages
		String resultString = null;
		try {
			resultString = WebServiceClient.convertResponseToString(bytes);
			resultString = Util.getStringFromHtml(resultString);
			JSONObject mainObj = new JSONObject(resultString);
			Log.d("Pages", mainObj.toString());
			if (isValid(resultString)) {
		        List<Page> pagesList = new ArrayList<Page>();
				JSONArray pages = mainObj.getJSONArray("data");
								
				for (int i = 0; i < pages.length(); i++) {
					JSONObject module = pages.getJSONObject(i);
					
					int mid = module.getInt("id");
					String mname = module.getString("title");
					String mbody = "";

					mbody = module.optString("url");

					Context ctx = App.getContext();
					Locale locale = ctx.getResources().getConfiguration().locale;
					locale.getLanguage();
					Page m = new Page(mid, i, mname, mbody);
					pagesList.add(m);
				}
				// Caching failures are logged and the parsed pages are still returned.
				try {
					String filename = null;
					ByteArrayOutputStream buffer = new ByteArrayOutputStream();
					buffer.write(bytes);
					File file = null;
					FileOutputStream out = null;
					try {

						filename = SDCardUtil.getContentDir(App.getContext()) + "/pages.json";
						file = new File(filename);
						out = new FileOutputStream(file);
						buffer.writeTo(out);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
					SDCardManager.getInstance().addFile(file);
					out.flush();
					out.close();

				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				return pagesList;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns the categories of one places group in response order, with each position used as the
	 * order value. placesGroupId only names the cache file, for example 7 writes
	 * placesgroup7.json; each category's own group_id comes from the response.
	 */
	public List<PlacesCategory> getPlacesGroupCategories(byte[] bytes, int placesGroupId) {
		String resultString = null;
		try {
			resultString = WebServiceClient.convertResponseToString(bytes);
			resultString = Util.getStringFromHtml(resultString);
			JSONObject mainObj = new JSONObject(resultString);
			if (isValid(resultString)) {
				JSONArray data = mainObj.getJSONArray("data");
				List<PlacesCategory> categories = new ArrayList<PlacesCategory>();
                for(int i = 0; i < data.length(); i++) {
                	JSONObject jCat = data.getJSONObject(i);
                	int id = jCat.getInt("id");
                	int groupId = jCat.getInt("group_id");
                	String name = jCat.getString("name");
                	PlacesCategory cat = new PlacesCategory(id, groupId, i, name);
                    categories.add(cat);
                }
				try {
					String filename = null;
					ByteArrayOutputStream buffer = new ByteArrayOutputStream();
					buffer.write(bytes);
					File file = null;
					FileOutputStream out = null;
					try {
						filename = SDCardUtil.getContentDir(App.getContext()) + "/placesgroup" + placesGroupId + ".json";
						file = new File(filename);
						out = new FileOutputStream(file);
						buffer.writeTo(out);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
					SDCardManager.getInstance().addFile(file);
					out.flush();
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				return categories;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Parses the places of one category with full contact, location and image fields. categoryId
	 * only names the cache file, for example 4 writes placescategory4.json; each place's
	 * category_id comes from the response.
	 */
	public ArrayList<Place> getPlacesCategoryPlaces(byte[] bytes, int categoryId) {
		String resultString = null;
		try {
			resultString = WebServiceClient.convertResponseToString(bytes);
			JSONObject mainObj = new JSONObject(resultString);
			Log.d("places", mainObj.toString());
            if (isValid(resultString)) {
            	JSONArray data = mainObj.getJSONArray("data");
            	ArrayList<Place> places = new ArrayList<Place>();
            	ImageManager imgManager = ImageManager.getInstance();
            	for(int i = 0; i < data.length(); i++) {
            		JSONObject jPlace = data.getJSONObject(i);
            		Log.d("json", jPlace.toString());
					Place place = new Place();
					place.setId(jPlace.getInt("place_id"));
					place.setName(Util.getStringFromHtml(jPlace.getString("place_name")));
					place.setDescription(Util.getStringFromHtml(jPlace.getString("place_description")));
					place.setAddress(Util.getStringFromHtml(jPlace.getString("place_address")));
					place.setLat(jPlace.getString("place_lat"));
					place.setLon(jPlace.getString("place_lon"));
					place.setEmail(Util.getStringFromHtml(jPlace.getString("place_email")));
					place.setPhone(Util.getStringFromHtml(jPlace.getString("place_phone")));
					place.setUrl(jPlace.getString("place_url"));
					place.setTimestamp(jPlace.getInt("timestamp"));
					place.setCategoryId(jPlace.getInt("category_id"));
					// The image size follows the same 50 dp rule as in getEventInfo, giving 100
					// pixels at a density of 2.0.
					int px = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, App.getContext().getResources().getDisplayMetrics());
					place.setSize(px);
					place.setImgUrl(Customization.STATIC_PLACE + place.getId() + "/" + place.getSize() + ".jpg");
					// Unlike getEventInfo and getCalendarPlaces, a download is started only for
					// places with a positive timestamp.
					if (place.getTimestamp() > 0) {
					    imgManager.executeDownloadingBitmap(place.getImgUrl(), place.getTimestamp());
					}
					places.add(place);
            	}
            	try {
					String filename = null;
					ByteArrayOutputStream buffer = new ByteArrayOutputStream();
					buffer.write(bytes);
					File file = null;
					FileOutputStream out = null;
					try {
						filename = SDCardUtil.getContentDir(App.getContext()) + "/placescategory" + categoryId + ".json";
						file = new File(filename);
						out = new FileOutputStream(file);
						buffer.writeTo(out);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
					SDCardManager.getInstance().addFile(file);
					out.flush();
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
            	return places;
            } 
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Parses slide decks and publishes them through App.setSlideDecksList; nothing is written to a
	 * cache file. The whole response is HTML-converted first, so names and URLs arrive converted.
	 */
	public List<SlideDeck> getSlideDecks(byte[] bytes) {
		String resultString = null;
		try {
			resultString = WebServiceClient.convertResponseToString(bytes);
			resultString = Util.getStringFromHtml(resultString);
			JSONObject mainObj = new JSONObject(resultString);
			if (isValid(resultString)) {
				Integer slidesVer = 0;
				slidesVer = mainObj.optInt("version");
				JSONArray data = mainObj.getJSONArray("data");
				Log.d("SLIDES", data.toString());
				
				List<SlideDeck> slides = new ArrayList<SlideDeck>();
				for(int i = 0; i < data.length(); i++) {
					Log.e("SLIDES H:", Integer.toString(i) + " < " + Integer.toString(data.length()));
					SlideDeck slideDeck = new SlideDeck();
					JSONObject jSlideDeck = data.getJSONObject(i);
					slideDeck.setSlideId(jSlideDeck.getInt("id"));
					slideDeck.setSessionId(jSlideDeck.getInt("session_id"));
					slideDeck.setName(jSlideDeck.getString("name"));
					slideDeck.setUrl(jSlideDeck.getString("url"));
					slides.add(slideDeck);
				}
				Log.d("SLIDES", "" + slides.size());
				App.setSlideDecksList(slides);
				return slides;
			} 
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Parses data as an array of direct messages, turning each relative age into an absolute time,
	 * and caches the bytes as messages.json.
	 */
	public List<Message> getMessages(byte[] bytes) {
		String resultString = null;
		List<Message> result = new ArrayList<Message>();
		try {
			resultString = WebServiceClient.convertResponseToString(bytes);
			JSONObject mainObj = new JSONObject(resultString);
			if (isValid(resultString)) {
				JSONArray jData = mainObj.getJSONArray("data");
				for (int i = 0; i < jData.length(); i++) {
					JSONObject jObj = jData.getJSONObject(i);
					int id = jObj.getInt("id");
					// secondsago is turned into an absolute time by subtracting it from the
					// current time; for example 90 gives now minus 90 seconds. The value is cast
					// to int before the subtraction.
					long secondsAgo = jObj.getLong("secondsago");
					int tome = jObj.getInt("tome");
					String msg = Util.getStringFromHtml(jObj.getString("message"));
					boolean bToMe;
					// Only tome equal to 1 sets the boolean passed to Message; any other integer
					// leaves it false.
					if (tome == 1)
						bToMe = true;
					else
						bToMe = false;
					Calendar time = Calendar.getInstance();
					time.add(Calendar.SECOND, (int) (-1L * secondsAgo));
					Message message = new Message(id, time.getTime(), bToMe, msg);
					result.add(message);
				}
				
				//save to file
				try {
					String filename = null;
					ByteArrayOutputStream buffer = new ByteArrayOutputStream();
					buffer.write(bytes);
					File file = null;
					FileOutputStream out = null;
					try {

						filename = SDCardUtil.getContentDir(App.getContext()) + "/messages.json";
						file = new File(filename);
						out = new FileOutputStream(file);
						buffer.writeTo(out);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
					SDCardManager.getInstance().addFile(file);
					out.flush();
					out.close();

				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				//end save
				return result;
			} 
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Each forum message carries its author as a full Person built inline from author. secondsago
	 * is kept as the raw offset rather than converted to a date as getMessages does.
	 */
	public List<ForumMessage> getForumMessages(byte[] bytes) {
		List<ForumMessage> result = new ArrayList<ForumMessage>();
		String resultString = null;
		try {
			resultString = WebServiceClient.convertResponseToString(bytes);
			JSONObject mainObj = new JSONObject(resultString);
			if (isValid(resultString)) {
				JSONArray jData = mainObj.getJSONArray("data");
				for (int i = 0; i < jData.length(); i++) {
					JSONObject jObj = jData.getJSONObject(i);
					int id = jObj.getInt("id");
					long secondsAgo = jObj.getLong("secondsago");
					JSONObject jPerson = jObj.getJSONObject("author");
					int pid = jPerson.getInt("person_id");
					String firstName = Util.getStringFromHtml(jPerson.getString("person_first_name"));
					String lastName = Util.getStringFromHtml(jPerson.getString("person_last_name"));
					String personPosition = Util.getStringFromHtml(jPerson.getString("person_position"));
					String companyName = Util.getStringFromHtml(jPerson.getString("person_company_name"));
					String desc = Util.getStringFromHtml(jPerson.getString("person_description"));
					int type = jPerson.getInt("person_type");
					String email = Util.getStringFromHtml(jPerson.getString("person_email"));
					String phone = Util.getStringFromHtml(jPerson.getString("person_phone"));
					int avatar = 0;
					if (jPerson.has("is_avatar_set")) {
						avatar = jPerson.getInt("is_avatar_set");
					}
					int imageTimestamp = jPerson.getInt("image_timestamp");
					Person person = new Person(pid, firstName, lastName, personPosition, companyName, desc, type, email, phone, avatar, imageTimestamp);
					String msg = Util.getStringFromHtml(jObj.getString("message"));
					ForumMessage message = new ForumMessage(id, secondsAgo, person, msg);
					result.add(message);
				}
				try {
					String filename = null;
					ByteArrayOutputStream buffer = new ByteArrayOutputStream();
					buffer.write(bytes);
					File file = null;
					FileOutputStream out = null;
					try {

						// Written to messages.json, the same file getMessages uses, so whichever
						// of the two ran last decides that file's contents.
						filename = SDCardUtil.getContentDir(App.getContext()) + "/messages.json";
						file = new File(filename);
						out = new FileOutputStream(file);
						buffer.writeTo(out);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
					SDCardManager.getInstance().addFile(file);
					out.flush();
					out.close();

				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				return result;
			} 
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Parses conversation summaries, each with the other person taken from with, a status, the
	 * last message and an absolute time computed from secondsago; the bytes are cached as
	 * conversations.json.
	 */
	public List<Conversation> getConversations(byte[] bytes) {
		List<Conversation> result = new ArrayList<Conversation>();
		String resultString = null;
		try {
			resultString = WebServiceClient.convertResponseToString(bytes);
			JSONObject mainObj = new JSONObject(resultString);
			if (isValid(resultString)) {
				JSONArray jData = mainObj.getJSONArray("data");
				for (int i = 0; i < jData.length(); i++) {
					JSONObject jObj = jData.getJSONObject(i);
					long secondsAgo = jObj.getLong("secondsago");
					int status = jObj.getInt("status");
					String msg = Util.getStringFromHtml(jObj.getString("message"));
					JSONObject jPerson = jObj.getJSONObject("with");
					int id = jPerson.getInt("person_id");
					String firstName = Util.getStringFromHtml(jPerson.getString("person_first_name"));
					String lastName = Util.getStringFromHtml(jPerson.getString("person_last_name"));
					String personPosition = Util.getStringFromHtml(jPerson.getString("person_position"));
					String companyName = Util.getStringFromHtml(jPerson.getString("person_company_name"));
					String desc = Util.getStringFromHtml(jPerson.getString("person_description"));
					int type = jPerson.getInt("person_type");
					String email = Util.getStringFromHtml(jPerson.getString("person_email"));
					String phone = Util.getStringFromHtml(jPerson.getString("person_phone"));
					int avatar = 0;
					if (jPerson.has("is_avatar_set")) {
						avatar = jPerson.getInt("is_avatar_set");
					}
					int imageTimestamp = jPerson.getInt("image_timestamp");
					Person person = new Person(id, firstName, lastName, personPosition, companyName, desc, type, email, phone, avatar, imageTimestamp);
					// Among the four parsers that build a person inline, only this one applies
					// is_privatemsg_public.
					if (jPerson.has("is_privatemsg_public")) {
						int isPasswordSet = jPerson.getInt("is_privatemsg_public");
						person.setPrivateMsgPublic(isPasswordSet == 1 ? true : false);
					}
					Calendar time = Calendar.getInstance();
					// offsets of a day or more are split into days and remaining seconds
					if (secondsAgo / (60 * 60 * 24) > 0) {
						// For example secondsago 90061 gives 90061 / 86400 = 1 day and 90061 %
						// 86400 = 3661 seconds, so the time moves back one day and then 3661
						// seconds.
						time.add(Calendar.DAY_OF_MONTH, (int) (-1L * (secondsAgo / (60 * 60 * 24))));
						time.add(Calendar.SECOND, (int) (-1L * (secondsAgo % (60 * 60 * 24))));
					} else {
						// Offsets under a day, for example 3600, go back in seconds only.
						time.add(Calendar.SECOND, (int) (-1L * secondsAgo));
					}
					Conversation conversation = new Conversation(time.getTime(), status, msg, person);
					result.add(conversation);
				}
				try {
					String filename = null;
					ByteArrayOutputStream buffer = new ByteArrayOutputStream();
					buffer.write(bytes);
					File file = null;
					FileOutputStream out = null;
					try {

						filename = SDCardUtil.getContentDir(App.getContext()) + "/conversations.json";
						file = new File(filename);
						out = new FileOutputStream(file);
						buffer.writeTo(out);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
					SDCardManager.getInstance().addFile(file);
					out.flush();
					out.close();

				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				return result;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Parses forum topics with attendee and reply counts, a title and an inline author Person;
	 * secondsago stays a raw offset. The bytes are cached as forum.json.
	 */
	public List<ForumTopic> getForumTopics(byte[] bytes) {
		List<ForumTopic> result = new ArrayList<ForumTopic>();
		String resultString = null;
		try {
			resultString = WebServiceClient.convertResponseToString(bytes);
			JSONObject mainObj = new JSONObject(resultString);
			if (isValid(resultString)) {
				JSONArray jData = mainObj.getJSONArray("data");
				for (int i = 0; i < jData.length(); i++) {
					JSONObject jObj = jData.getJSONObject(i);
					int id = jObj.getInt("id");
					long secondsAgo = jObj.getLong("secondsago");
					int users = jObj.getInt("attendees_count");
					int replies = jObj.getInt("replies_count");
					String title = Util.getStringFromHtml(jObj.getString("title"));
					JSONObject jPerson = jObj.getJSONObject("author");
					int pid = jPerson.getInt("person_id");
					String firstName = Util.getStringFromHtml(jPerson.getString("person_first_name"));
					String lastName = Util.getStringFromHtml(jPerson.getString("person_last_name"));
					String personPosition = Util.getStringFromHtml(jPerson.getString("person_position"));
					String companyName = Util.getStringFromHtml(jPerson.getString("person_company_name"));
					String desc = Util.getStringFromHtml(jPerson.getString("person_description"));
					int type = jPerson.getInt("person_type");
					String email = Util.getStringFromHtml(jPerson.getString("person_email"));
					String phone = Util.getStringFromHtml(jPerson.getString("person_phone"));
					int avatar = 0;
					if (jPerson.has("is_avatar_set")) {
						avatar = jPerson.getInt("is_avatar_set");
					}
					int imageTimestamp = jPerson.getInt("image_timestamp");
					Person person = new Person(pid, firstName, lastName, personPosition, companyName, desc, type, email, phone, avatar, imageTimestamp);
					ForumTopic topic = new ForumTopic(id, secondsAgo, users, replies, title, person);
					result.add(topic);
				}
				try {
					String filename = null;
					ByteArrayOutputStream buffer = new ByteArrayOutputStream();
					buffer.write(bytes);
					File file = null;
					FileOutputStream out = null;
					try {

						filename = SDCardUtil.getContentDir(App.getContext()) + "/forum.json";
						file = new File(filename);
						out = new FileOutputStream(file);
						buffer.writeTo(out);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
					SDCardManager.getInstance().addFile(file);
					out.flush();
					out.close();

				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				return result;
			} 
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Parses session questions with vote count, the user's own vote and the asking person; nothing
	 * is cached to a file.
	 */
	public List<Question> getQuestions(byte[] bytes) {
		List<Question> result = new ArrayList<Question>();
		String resultString = null;
		try {
			resultString = WebServiceClient.convertResponseToString(bytes);
			JSONObject mainObj = new JSONObject(resultString);
			if (isValid(resultString)) {
				JSONArray jData = mainObj.getJSONArray("data");
				for (int i = 0; i < jData.length(); i++) {
					JSONObject jObj = jData.getJSONObject(i);
					int id = jObj.getInt("id");
					long secondsAgo = jObj.getLong("secondsago");
					String msg = Util.getStringFromHtml(jObj.getString("message"));
					int votes = jObj.getInt("votes");
					int myvote = jObj.getInt("myvote");
					JSONObject jPerson = jObj.getJSONObject("person");
					int pid = jPerson.getInt("person_id");
					String firstName = Util.getStringFromHtml(jPerson.getString("person_first_name"));
					String lastName = Util.getStringFromHtml(jPerson.getString("person_last_name"));
					String personPosition = Util.getStringFromHtml(jPerson.getString("person_position"));
					String companyName = Util.getStringFromHtml(jPerson.getString("person_company_name"));
					String desc = Util.getStringFromHtml(jPerson.getString("person_description"));
					int type = jPerson.getInt("person_type");
					String email = Util.getStringFromHtml(jPerson.getString("person_email"));
					String phone = Util.getStringFromHtml(jPerson.getString("person_phone"));
					int avatar = 0;
					if (jPerson.has("is_avatar_set")) {
						avatar = jPerson.getInt("is_avatar_set");
					}
					int imageTimestamp = jPerson.getInt("image_timestamp");
					Person person = new Person(pid, firstName, lastName, personPosition, companyName, desc, type, email, phone, avatar, imageTimestamp);
					Question question = new Question(id, secondsAgo, msg, votes, myvote, person);
					result.add(question);
				}
				return result;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns a Question holding only id, votes and myvote from data, or null on any failure.
	 */
	public Question getQuestionResult(byte[] bytes) {
		String resultString = null;
		try {
			resultString = WebServiceClient.convertResponseToString(bytes);
			JSONObject mainObj = new JSONObject(resultString);
			if (isValid(resultString)) {
				JSONObject jData = mainObj.getJSONObject("data");
				Question question = new Question();
				question.setId(jData.getInt("id"));
				question.setVotes(jData.getInt("votes"));
				question.setMyVote(jData.getInt("myvote"));
				return question;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns data.msg, or null when the response is malformed, unsuccessful or lacks the key.
	 */
	public String getPollResult(byte[] bytes) {
		String resultString = null;
		try {
			resultString = WebServiceClient.convertResponseToString(bytes);
			JSONObject mainObj = new JSONObject(resultString);
			if (isValid(resultString)) {
				JSONObject jData = mainObj.getJSONObject("data");
				return jData.getString("msg");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Parses a list of people with age, tags and all four optional flags. sfilename is appended to
	 * the content directory as it is, so it must begin with a separator, for example
	 * "/people.json".
	 */
	public List<Person> getPeopleSearch(byte[] bytes, boolean shouldSaveResult, String sfilename) {
		List<Person> result = new ArrayList<Person>();
		try {
			String resultString = WebServiceClient.convertResponseToString(bytes);
			// saves the result into file
			if (shouldSaveResult) {
				// The raw bytes are written before the response is checked, so an error or
				// malformed response also replaces the cached file when shouldSaveResult is set.
				try {
					String filename = null;
					ByteArrayOutputStream buffer = new ByteArrayOutputStream();
					buffer.write(bytes);
					File file = null;
					FileOutputStream out = null;
					try {

						filename = SDCardUtil.getContentDir(App.getContext()) + sfilename;
						file = new File(filename);
						out = new FileOutputStream(file);
						buffer.writeTo(out);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
					SDCardManager.getInstance().addFile(file);
					out.flush();
					out.close();

				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			JSONObject mainObj = new JSONObject(resultString);
			if (isValid(resultString)) {
				JSONArray jData = mainObj.getJSONArray("data");
				for (int i = 0; i < jData.length(); i++) {
					JSONObject jObj = jData.getJSONObject(i);
					int id = jObj.getInt("person_id");
					String firstName = Util.getStringFromHtml(jObj.getString("person_first_name"));
					String lastName = Util.getStringFromHtml(jObj.getString("person_last_name"));
					String personPosition = Util.getStringFromHtml(jObj.getString("person_position"));
					// person_age and tags are required for every result here; one entry without
					// them makes the whole call return null.
					int personAge = jObj.getInt("person_age");
					String companyName = Util.getStringFromHtml(jObj.getString("person_company_name"));
					String desc = Util.getStringFromHtml(jObj.getString("person_description"));
					int imgTimestamp = jObj.getInt("image_timestamp");
					int avatar = 0;
					if (jObj.has("is_avatar_set")) {
						avatar = jObj.getInt("is_avatar_set");
					}
					
					int type = jObj.getInt("person_type");
					String email = Util.getStringFromHtml(jObj.getString("person_email"));
					String phone = Util.getStringFromHtml(jObj.getString("person_phone"));
					ArrayList<String> tags = new ArrayList<String>();
					JSONArray tagsJSON = jObj.getJSONArray("tags");
					for (int j = 0; j < tagsJSON.length(); j++)
						tags.add(tagsJSON.getString(j));
					Person person = new Person(id, firstName, lastName, personPosition, companyName, desc, type, email, phone, avatar, imgTimestamp);
					person.setAge(personAge);
					person.setTags(tags);

					if (jObj.has("is_email_public")) {
						int isEmailPublic = jObj.getInt("is_email_public");
						person.setEmailPublic(isEmailPublic == 1 ? true : false);
					}

					if (jObj.has("is_phone_public")) {
						int isPhonePublic = jObj.getInt("is_phone_public");
						person.setPhonePublic(isPhonePublic == 1 ? true : false);
					}
					if (jObj.has("is_password_set" )) {
						int isPasswordSet = jObj.getInt("is_password_set");
						person.setPasswordSet(isPasswordSet == 1 ? true : false);
					}
					if (jObj.has("is_privatemsg_public")) {
						int isPasswordSet = jObj.getInt("is_privatemsg_public");
						person.setPrivateMsgPublic(isPasswordSet == 1 ? true : false);
					}

					result.add(person);
				}
				return result;
			} 
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Parses the configuration and always caches it to config.json.
	 */
	public Config getConfig(byte[] bytes) {
		return getConfig(bytes, true);
	}
	

	
	public List<Config> getClientEvents(byte[] bytes) {
		String resultString = null;
		List<Config> result = new ArrayList<Config>();
		try {
			resultString = WebServiceClient.convertResponseToString(bytes);
			JSONObject mainObj = new JSONObject(resultString);
			if (isValid(resultString)) {
				JSONObject jData = mainObj.getJSONObject("data");
				JSONArray eventsArray = jData.getJSONArray("events_list");
				for (int i = 0; i < eventsArray.length(); i++) {
					JSONObject jEv = eventsArray.getJSONObject(i);
					int evId = jEv.getInt("id");
				}
				
				return result;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Parses the same event configuration as getConfig(byte[], boolean), with the same defaults,
	 * required keys and optional config.json caching, and additionally logs each event's rgb
	 * object.
	 */
	public Config getConfig2(byte[] bytes, boolean saveToFile) {
		String resultString = null;
		try {
			resultString = WebServiceClient.convertResponseToString(bytes);
			JSONObject mainObj = new JSONObject(resultString);
			if (isValid(resultString)) {
				JSONObject jData = mainObj.getJSONObject("data");
				Config config = new Config();
				JSONArray eventsArray = jData.getJSONArray("events_list");
				config.setEventsCount(eventsArray.length());
				List<ConfigEvent> events = new ArrayList<ConfigEvent>();
				for (int i = 0; i < eventsArray.length(); i++) {
					JSONObject jEv = eventsArray.getJSONObject(i);
					ConfigEvent ev = new ConfigEvent();
					ev.setId(jEv.getInt("id"));
					if (jEv.has("version")) {
						ev.setVersion(jEv.getInt("version"));
					} else {
						ev.setVersion(1);
					}
					ev.setToken(jEv.getString("token"));
					ev.setApiVersion(jEv.getString("api_version"));
					ev.setTitle(Util.getStringFromHtml(jEv.getString("title")));
					ev.setEventType(jEv.getInt("event_type"));
					JSONObject col = jEv.getJSONObject("color");
					JSONObject rgb = col.getJSONObject("rgb");
					ev.setColor(Color.rgb(rgb.getInt("r"), rgb.getInt("g"), rgb.getInt("b")));
					Log.e("AAAAAAAA", col.getString("rgb"));
					int useP = jEv.getInt("usepin");
					if (useP == 1) {
						ev.setUsePin(true);
					} else {
						ev.setUsePin(false);
					}
					JSONObject menu = jEv.getJSONObject("menu");
					ev.setMenuTitle(Util.getStringFromHtml(menu.getString("title")));
					ev.setIconTimestamp(menu.getInt("icon_timestamp"));
					List<MenuElement> menuElements = new ArrayList<MenuElement>();
					JSONArray modules = menu.getJSONArray("modules");

					for (int j = 0; j < modules.length(); j++) {
						JSONObject module = modules.getJSONObject(j);
						int mid = module.getInt("id");
						String mname = module.getString("title");
						MenuElement m = new MenuElement(mid, 1, j, mname);
						menuElements.add(m);
					}
					ev.setMenuElements(menuElements);
					
					List<MenuElement> placesGroupsList = new ArrayList<MenuElement>();
					JSONArray placesGroups = jEv.getJSONArray("places_groups");

					for (int j = 0; j < placesGroups.length(); j++) {
						JSONObject module = placesGroups.getJSONObject(j);
						int mid = module.getInt("id");
						String mname = module.getString("name");
						MenuElement m = new MenuElement(mid, 2, j, mname);
						placesGroupsList.add(m);
					}
					ev.setPlacesGroups(placesGroupsList);
					
					List<Page> pagesList = new ArrayList<Page>();
					JSONArray pages = jEv.getJSONArray("pages");
									
					for (int j = 0; j < pages.length(); j++) {
						JSONObject module = pages.getJSONObject(j);
						
						int mid = module.getInt("id");
						String mname = module.getString("name");
						String mbody = "";
		
						mbody = module.optString("body");
		
						Page m = new Page(mid, j, mname, mbody);
						pagesList.add(m);
					}
					ev.setPages(pagesList);
					JSONObject urls = jEv.getJSONObject("stream_urls");
					ev.setFacebookUrl(urls.getString("facebook"));
					ev.setStarpinUrl(urls.getString("starpin"));
					ev.setTwitterUrl(urls.getString("twitter"));
					JSONObject tag = jEv.getJSONObject("social");
					ev.setTwitterTag(tag.getString("twitter_tag"));
					
					JSONArray categoriesArray = jEv.getJSONArray("categories");
					List<ColorCategory> categories = new ArrayList<ColorCategory>();
					SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
					for (int j = 0; j < categoriesArray.length(); j++) {
						JSONObject jCat = categoriesArray.getJSONObject(j);
						JSONObject colorCat = jCat.getJSONObject("color");
						JSONObject rgbCat = colorCat.getJSONObject("rgb");
						categories.add(new ColorCategory(jCat.getInt("id"), jCat.getString("name"), Color.rgb(rgbCat.getInt("r"), rgbCat.getInt("g"), rgbCat.getInt("b"))));
					}
					ev.setCategories(categories);
					dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
					if (jEv.has("start_date") && !TextUtils.isEmpty(jEv.getString("start_date"))) {
						String startDateS = jEv.getString("start_date");
						Date startDate = dateFormat.parse(startDateS);
						ev.setStartDate(startDate);
					} else {
						ev.setStartDate(null);
					}
					ev.setPlace(Util.getStringFromHtml(jEv.optString("place")));
					
					events.add(ev);
				}
				config.setEventsList(events);
				if (saveToFile) {
					try {
						String filename = null;
						ByteArrayOutputStream buffer = new ByteArrayOutputStream();
						buffer.write(bytes);
						File file = null;
						FileOutputStream out = null;
						try {
	
							filename = SDCardUtil.getContentDir(App.getContext()) + "/config.json";
							file = new File(filename);
							out = new FileOutputStream(file);
							buffer.writeTo(out);
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						}
						SDCardManager.getInstance().addFile(file);
						out.flush();
						out.close();
	
					} catch (IOException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				return config;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Parses data.events_list into a Config holding one ConfigEvent per event, with identity, API
	 * version, colour, PIN flag, menu, places groups, pages, stream URLs, categories, start date
	 * and place. Any missing required key in any event returns null for the whole configuration.
	 * When saveToFile is set the bytes are cached as config.json.
	 */
	public Config getConfig(byte[] bytes, boolean saveToFile) {
		String resultString = null;
		try {
			resultString = WebServiceClient.convertResponseToString(bytes);
			JSONObject mainObj = new JSONObject(resultString);
			if (isValid(resultString)) {
				JSONObject jData = mainObj.getJSONObject("data");
				Config config = new Config();
				JSONArray eventsArray = jData.getJSONArray("events_list");
				// eventsCount is the array length, set before any event is parsed.
				config.setEventsCount(eventsArray.length());
				List<ConfigEvent> events = new ArrayList<ConfigEvent>();
				for (int i = 0; i < eventsArray.length(); i++) {
					JSONObject jEv = eventsArray.getJSONObject(i);
					ConfigEvent ev = new ConfigEvent();
					ev.setId(jEv.getInt("id"));
					LogUtil.logE("ID EVENT: " + jEv.getInt("id"));
					// A missing version defaults to 1.
					if (jEv.has("version")) {
						ev.setVersion(jEv.getInt("version"));
					} else {
						ev.setVersion(1);
					}
					ev.setToken(jEv.getString("token"));
					ev.setApiVersion(jEv.getString("api_version"));
					ev.setTitle(Util.getStringFromHtml(jEv.getString("title")));
					ev.setEventType(jEv.getInt("event_type"));
					// The event colour is built from the nested rgb object; for example r 255, g
					// 128, b 0 gives the opaque colour int 0xFFFF8000.
					JSONObject col = jEv.getJSONObject("color");
					JSONObject rgb = col.getJSONObject("rgb");
					ev.setColor(Color.rgb(rgb.getInt("r"), rgb.getInt("g"), rgb.getInt("b")));
					// Only usepin equal to 1 enables the PIN flag; any other integer disables it.
					int useP = jEv.getInt("usepin");
					if (useP == 1) {
						ev.setUsePin(true);
					} else {
						ev.setUsePin(false);
					}
					JSONObject menu = jEv.getJSONObject("menu");
					ev.setMenuTitle(Util.getStringFromHtml(menu.getString("title")));
					ev.setIconTimestamp(menu.getInt("icon_timestamp"));
					List<MenuElement> menuElements = new ArrayList<MenuElement>();
					JSONArray modules = menu.getJSONArray("modules");

					for (int j = 0; j < modules.length(); j++) {
						JSONObject module = modules.getJSONObject(j);
						int mid = module.getInt("id");
						String mname = module.getString("title");
						// Modules become MenuElements of kind 1 and the places groups below become
						// kind 2, each with its array position as order. Modules take their label
						// from title, places groups from name.
						MenuElement m = new MenuElement(mid, 1, j, mname);
						menuElements.add(m);
					}
					ev.setMenuElements(menuElements);
					
					List<MenuElement> placesGroupsList = new ArrayList<MenuElement>();
					JSONArray placesGroups = jEv.getJSONArray("places_groups");

					for (int j = 0; j < placesGroups.length(); j++) {
						JSONObject module = placesGroups.getJSONObject(j);
						int mid = module.getInt("id");
						String mname = module.getString("name");
						MenuElement m = new MenuElement(mid, 2, j, mname);
						placesGroupsList.add(m);
					}
					ev.setPlacesGroups(placesGroupsList);
					
					List<Page> pagesList = new ArrayList<Page>();
					JSONArray pages = jEv.getJSONArray("pages");
									
					for (int j = 0; j < pages.length(); j++) {
						JSONObject module = pages.getJSONObject(j);
						
						int mid = module.getInt("id");
						String mname = module.getString("name");
						String mbody = "";
		
						// A page without body gets the empty string from optString.
						mbody = module.optString("body");
		
						Page m = new Page(mid, j, mname, mbody);
						pagesList.add(m);
					}
					ev.setPages(pagesList);
					// stream_urls and social are required objects, and every key read from them is
					// required too.
					JSONObject urls = jEv.getJSONObject("stream_urls");
					ev.setFacebookUrl(urls.getString("facebook"));
					ev.setStarpinUrl(urls.getString("starpin"));
					ev.setTwitterUrl(urls.getString("twitter"));
					JSONObject tag = jEv.getJSONObject("social");
					ev.setTwitterTag(tag.getString("twitter_tag"));
					
					JSONArray categoriesArray = jEv.getJSONArray("categories");
					List<ColorCategory> categories = new ArrayList<ColorCategory>();
					SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
					for (int j = 0; j < categoriesArray.length(); j++) {
						JSONObject jCat = categoriesArray.getJSONObject(j);
						JSONObject colorCat = jCat.getJSONObject("color");
						JSONObject rgbCat = colorCat.getJSONObject("rgb");
						// Category colours follow the same rgb rule as the event colour, and the
						// category name is not HTML-converted.
						categories.add(new ColorCategory(jCat.getInt("id"), jCat.getString("name"), Color.rgb(rgbCat.getInt("r"), rgbCat.getInt("g"), rgbCat.getInt("b"))));
					}
					ev.setCategories(categories);
					dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
					// start_date is optional: missing or empty gives a null start date; otherwise
					// it must match yyyy-MM-dd HH:mm or the whole call returns null.
					if (jEv.has("start_date") && !TextUtils.isEmpty(jEv.getString("start_date"))) {
						String startDateS = jEv.getString("start_date");
						Date startDate = dateFormat.parse(startDateS);
						ev.setStartDate(startDate);
					} else {
						ev.setStartDate(null);
					}
					// place is optional; optString gives an empty string, which is then
					// HTML-converted.
					ev.setPlace(Util.getStringFromHtml(jEv.optString("place")));
					
					events.add(ev);
				}
				config.setEventsList(events);
				// getConfigFromFile passes false, so re-reading the cache does not rewrite it.
				if (saveToFile) {
					try {
						String filename = null;
						ByteArrayOutputStream buffer = new ByteArrayOutputStream();
						buffer.write(bytes);
						File file = null;
						FileOutputStream out = null;
						try {
	
							filename = SDCardUtil.getContentDir(App.getContext()) + "/config.json";
							file = new File(filename);
							out = new FileOutputStream(file);
							buffer.writeTo(out);
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						}
						SDCardManager.getInstance().addFile(file);
						out.flush();
						out.close();
	
					} catch (IOException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				return config;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Reads data.question and the answers array, mapping each answer's title to its text. The
	 * array is looked up again on every iteration but always refers to the same content.
	 */
	public PollQuestion getPollQuestion(byte[] bytes) {
		String resultString = null;
		try {
			resultString = WebServiceClient.convertResponseToString(bytes);
			JSONObject mainObj = new JSONObject(resultString);
			if (isValid(resultString)) {
				JSONObject jData = mainObj.getJSONObject("data");
				PollQuestion pq = new PollQuestion();
				pq.question = jData.getString("question");
				pq.answers = new ArrayList<PollQuestion.PollAnswer>();
				for (int i = 0; i < jData.getJSONArray("answers").length(); i++) {
					JSONObject ansObj = jData.getJSONArray("answers").getJSONObject(i);
					PollQuestion.PollAnswer pa = new PollQuestion.PollAnswer();
					pa.id = ansObj.getInt("id");
					pa.text = ansObj.getString("title");
					pq.answers.add(pa);
				}
				
				return pq;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Rebuilds the configuration from config.json without a network response. Returns null when
	 * the file does not exist, reading fails, or the stored JSON no longer parses.
	 */
	public Config getConfigFromFile() {
		Config config = null;

		System.err.println("from file");
		String filename = SDCardUtil.getContentDir(App.getContext()) + "/config.json";
		File file = new File(filename);
		boolean exists = file.exists();
		try {
			if (exists) {
				FileInputStream fis = new FileInputStream(file);
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] buf = new byte[1024];

				try {
					for (int readNum; (readNum = fis.read(buf)) != -1;) {
						bos.write(buf, 0, readNum);
						System.out.println("read " + readNum + " bytes,");
					}
				} finally {
					fis.close();
				}
				byte[] bytes = bos.toByteArray();
				// Parses with saveToFile false so the file being read is not rewritten.
				config = getConfig(bytes, false);
				return config;
			}
		} catch (IOException ex) {

		}

		return config;
	}

	/**
	 * Parses calendar days, each with a date as a long and its list of appointments. Appointment
	 * keys are camelCase, unlike the snake_case keys elsewhere, and every one is required. Nothing
	 * is cached to a file.
	 */
	public List<CalendarDayInterval> getCalendarDayIntervals(byte[] bytes) {
		List<CalendarDayInterval> result = new ArrayList<CalendarDayInterval>();
		String resultString = null;
		try {
			resultString = WebServiceClient.convertResponseToString(bytes);
			JSONObject mainObj = new JSONObject(resultString);
			if (isValid(resultString)) {
				
				JSONArray jData = mainObj.getJSONArray("data");
				for (int i = 0; i < jData.length(); i++) {
					JSONObject intervalData = jData.getJSONObject(i);
					
					CalendarDayInterval interval = new CalendarDayInterval();
					interval.setTimestamp(intervalData.getLong("date"));
					
					JSONArray appointments = intervalData.getJSONArray("list");
					for (int j = 0; j < appointments.length(); j++) {
						JSONObject appointmentData = appointments.getJSONObject(j);
						CalendarDayAppointment appointment = new CalendarDayAppointment();
						
						appointment.setId(appointmentData.getInt("id"));
						appointment.setMeetingDate(appointmentData.getLong("meetingDate"));
						appointment.setMeetingStatus(appointmentData.getString("meetingStatus"));
						appointment.setPersonName(appointmentData.getString("personName"));
						appointment.setPersonId(appointmentData.getInt("personID"));
						appointment.setPersonPosition(appointmentData.getString("personPosition"));
						appointment.setPersonCompany(appointmentData.getString("personCompany"));
						appointment.setPlaceId(appointmentData.getInt("placeID"));
						appointment.setCustomPlaceId(appointmentData.getInt("customPlaceID"));
						appointment.setPlace(appointmentData.getString("place"));
						appointment.setPlaceAddress(appointmentData.getString("placeAddress"));
						appointment.setNote(appointmentData.getString("note"));
						
						// Appointments are added to the list the interval object already holds.
						interval.getAppointments().add(appointment);
					}
					
					result.add(interval);
				}
				
				return result;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Parses data as an array of longs and caches the bytes as calendardays.json; a caching
	 * failure is logged and the list is still returned.
	 */
	public List<Long> getCalendarDays(byte[] bytes) {
		List<Long> result = new ArrayList<Long>();
		String resultString = null;
		try {
			resultString = WebServiceClient.convertResponseToString(bytes);
			JSONObject mainObj = new JSONObject(resultString);
			if (isValid(resultString)) {
			
				JSONArray jData = mainObj.getJSONArray("data");
				for (int i = 0; i < jData.length(); i++) {
					result.add(jData.getLong(i));
				}
				// save to file
				try {
					String filename = null;
					ByteArrayOutputStream buffer = new ByteArrayOutputStream();
					buffer.write(bytes);
					File file = null;
					FileOutputStream out = null;
					try {
						filename = SDCardUtil.getContentDir(App.getContext()) + "/calendardays.json";
						file = new File(filename);
						out = new FileOutputStream(file);
						buffer.writeTo(out);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
					SDCardManager.getInstance().addFile(file);
					out.flush();
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// end save
				return result;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns event places followed by the user's custom places. Event places carry full fields
	 * and start an image download; custom places get only a custom id and a name, and the
	 * setCustomPlace flag separates the two kinds.
	 */
	public List<Place> getCalendarPlaces(byte[] bytes) {
		List<Place> result = new ArrayList<Place>();
		String resultString = null;
		try {
			resultString = WebServiceClient.convertResponseToString(bytes);
			ImageManager imgManager = ImageManager.getInstance();
			JSONObject mainObj = new JSONObject(resultString);
			if (isValid(resultString)) {
				JSONObject jData = mainObj.getJSONObject("data");
				Log.d("RESULT", jData.toString());
				JSONArray eventPlaces = jData.getJSONArray("event_places");
				JSONArray customPlaces = jData.getJSONArray("user_places");

				for (int i = 0; i < eventPlaces.length(); i++) {
					Place place = new Place();
					JSONObject jPlace = eventPlaces.getJSONObject(i);
					place.setId(jPlace.getInt("place_id"));
					// Event places keep their id in the normal id field, while custom places below
					// store theirs through setCustomId.
					place.setCustomPlace(false);
					place.setName(Util.getStringFromHtml(jPlace.getString("place_name")));
					place.setDescription(Util.getStringFromHtml(jPlace.getString("place_description")));
					place.setAddress(Util.getStringFromHtml(jPlace.getString("place_address")));
					place.setLat(jPlace.getString("place_lat"));
					place.setLon(jPlace.getString("place_lon"));
					place.setEmail(Util.getStringFromHtml(jPlace.getString("place_email")));
					place.setPhone(Util.getStringFromHtml(jPlace.getString("place_phone")));
					place.setUrl(jPlace.getString("place_url"));
					place.setTimestamp(jPlace.getInt("timestamp"));
					int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, App.getContext().getResources().getDisplayMetrics());
					place.setSize(px);
					place.setImgUrl(Customization.STATIC_PLACE + place.getId() + "/" + place.getSize() + ".jpg");
					imgManager.executeDownloadingBitmap(place.getImgUrl(), place.getTimestamp());
					result.add(place);
				}

				for (int i = 0; i < customPlaces.length(); i++) {
					Place place = new Place();
					JSONObject jPlace = customPlaces.getJSONObject(i);
					place.setCustomId(jPlace.getInt("place_id"));
					place.setCustomPlace(true);
					place.setName(Util.getStringFromHtml(jPlace.getString("place_name")));
					result.add(place);
				}

				// save places to file
				try {
					String filename = null;
					ByteArrayOutputStream buffer = new ByteArrayOutputStream();
					buffer.write(bytes);
					File file = null;
					FileOutputStream out = null;
					try {
						filename = SDCardUtil.getContentDir(App.getContext()) + "/calendarplaces.json";
						file = new File(filename);
						out = new FileOutputStream(file);
						buffer.writeTo(out);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
					SDCardManager.getInstance().addFile(file);
					out.flush();
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// save places to file end
				return result;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Parses one appointment from data with the same camelCase keys as getCalendarDayIntervals,
	 * all required; nothing is cached.
	 */
	public CalendarDayAppointment getCalendarDayAppointment(byte[] bytes) {
		String resultString = null;
		try {
			resultString = WebServiceClient.convertResponseToString(bytes);
			JSONObject mainObj = new JSONObject(resultString);
			if (isValid(resultString)) {
				JSONObject jData = mainObj.getJSONObject("data");
				Log.d("RESULT", jData.toString());
				CalendarDayAppointment appointment = new CalendarDayAppointment();
				appointment.setId(jData.getInt("id"));
				appointment.setMeetingDate(jData.getLong("meetingDate"));
				appointment.setMeetingStatus(jData.getString("meetingStatus"));
				appointment.setPersonName(jData.getString("personName"));
				appointment.setPersonId(jData.getInt("personID"));
				appointment.setPersonPosition(jData.getString("personPosition"));
				appointment.setPersonCompany(jData.getString("personCompany"));
				appointment.setPlaceId(jData.getInt("placeID"));
				appointment.setCustomPlaceId(jData.getInt("customPlaceID"));
				appointment.setPlace(jData.getString("place"));
				appointment.setPlaceAddress(jData.getString("placeAddress"));
				appointment.setNote(jData.getString("note"));
				return appointment;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
