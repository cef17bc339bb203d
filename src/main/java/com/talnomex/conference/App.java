package com.talnomex.conference;

import android.app.Application;
import android.content.Context;

import com.flurry.android.FlurryAgent;
import com.talnomex.conference.model.EventInfo;
import com.talnomex.conference.model.EventInfoFactory;
import com.talnomex.conference.model.Feedback;
import com.talnomex.conference.model.FeedbackFactory;
import com.talnomex.conference.model.News;
import com.talnomex.conference.model.NewsFactory;
import com.talnomex.conference.model.Person;
import com.talnomex.conference.model.Session;
import com.talnomex.conference.model.SessionFactory;
import com.talnomex.conference.model.SlideDeck;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class App extends Application {
	private static Context context;
	private static HashMap<Integer, Person> personMap;
	private static List<Person> personList;
	private static List<Person> peopleList;
	private static List<SlideDeck> slideDecksList;
	private static List<Session> sessionList;
	private static EventInfo eventInfo;
	private static Feedback feedback;
	private static List<News> newsList;
	public static List<Person> attendees = new ArrayList<Person>();
	public static int counter;
	public static boolean change = false;
	public static int currentEvent, currentAgenda;
	/** Access flag read by the menu: 1 keeps logged-in users out of the networking screens. Nothing sets it. */
	public static int a;

	public static final String FLURRY_API_KEY = "YOUR_FLURRY_API_KEY";

	/**
	 * Set current event id.
	 * @param currentEvent
	 */
	public static void setCurrentEvent(int currentEvent) {
		App.currentEvent = currentEvent;
	}

	/**
	 * Get current event id.
	 * @return
	 */
	public static int getCurrentEvent() {
		return currentEvent;
	}

	/**
	 * Set agenda id.
	 * @param currentAgenda
	 */
	public static void setCurrentAgenda(int currentAgenda) {
		App.currentAgenda = currentAgenda;
	}

	/**
	 * Get agenda id.
	 * @return
	 */
	public static int getCurrentAgenda() {
		return currentAgenda;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		this.setContext(getApplicationContext());
		FlurryAgent.setReportLocation(false);
    	FlurryAgent.init(this, FLURRY_API_KEY);
	}

	public static void setChange(boolean state) {
		change = state;
	}

	public static boolean getChange() {
		return change;
	}

	public static Context getContext() {
		return context;
	}

	public static void setContext(Context context) {
		App.context = context;
	}

	public static List<Session> getSessionList() {
		if (sessionList == null)
			sessionList = SessionFactory.getOfflineSession();
		return sessionList;
	}

	public static List<Session> getSession(int agendaId) {
		List<Session> forReturn = new ArrayList<Session>();
		for (int i = 0; i < sessionList.size(); i++) {
			if (sessionList.get(i).getCategoryId() == agendaId) {
				forReturn.add(sessionList.get(i));
			}
		}
		return forReturn;
	}

	/**
	 * Set session list.
	 * 
	 * @param sessionList
	 */
	public static void setSessionList(List<Session> sessionList) {
		App.sessionList = sessionList;
	}

	/**
	 * Get Event Info
	 * 
	 * @return eventInfo
	 */
	public static EventInfo getEventInfo() {
		if (eventInfo == null)
			eventInfo = EventInfoFactory.getOfflineEventInfo();
		return eventInfo;
	}

	/**
	 * Set event info.
	 * 
	 * @param ei
	 */
	public static void setEventInfo(EventInfo ei) {
		eventInfo = ei;
	}

	/**
	 * Add to attendee list.
	 * 
	 * @param at
	 */
	public static void addAttendees(List<Person> at) {
		attendees.addAll(at);
	}

	/**
	 * Get feedback.
	 * 
	 * @return feedback
	 */
	public static Feedback getFeedback() {
		if (feedback == null)
			feedback = FeedbackFactory.getOfflineFeedback();
		return feedback;
	}

	/**
	 * Set feedback.
	 * 
	 * @param feedback
	 */
	public static void setFeedback(Feedback feedback) {
		App.feedback = feedback;
	}

	/**
	 * Get news.
	 * 
	 * @return news
	 */
	public static List<News> getNews() {
		if (newsList == null)
			newsList = NewsFactory.getOfflineNews();
		return newsList;
	}

	/**
	 * Set news.
	 * 
	 * @param news
	 */
	public static void setNews(List<News> news) {
		App.newsList = news;
	}

	/**
	 * Get people list.
	 * 
	 * @return
	 */
	public static List<Person> getPeopleList() {
		return peopleList;
	}

	/**
	 * Set people list.
	 * 
	 * @param peopleList
	 */
	public static void setPeopleList(List<Person> peopleList) {
		App.peopleList = peopleList;
	}

	/**
	 * Get slide deck.
	 * 
	 * @return
	 */
	public static List<SlideDeck> getSlideDecksList() {
		return slideDecksList;
	}

	/**
	 * Set slide deck list.
	 * 
	 * @param slidedeckslist
	 */
	public static void setSlideDecksList(List<SlideDeck> slidedeckslist) {
		App.slideDecksList = slidedeckslist;
	}

	/**
	 * Get person map.
	 * 
	 * @return
	 */
	public static HashMap<Integer, Person> getPersonMap() {
		if (personMap == null) {
			personMap = new HashMap<Integer, Person>();
		}
		return personMap;
	}

	/**
	 * Get person list.
	 * 
	 * @return
	 */
	public static List<Person> getPersonList() {
		if (personList == null) {
			personList = new ArrayList<Person>();
		}

		return personList;
	}

	/**
	 * Set person map.
	 * 
	 * @param personMap
	 */
	public static void setPersonMap(HashMap<Integer, Person> personMap) {
		App.personMap = personMap;
	}
}
