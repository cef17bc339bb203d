/*
 * Static helpers for lists of Session objects. They group sessions by calendar day, read and write
 * a favourite flag per session in preferences under the key "SESS_" plus the session id (1 for
 * favourite, 0 otherwise), and load sessions from a cached session.json file in the app's content
 * directory. The favourite getters and the setter share that key format, so changing it in one
 * place requires changing it in all three.
 */
package com.talnomex.conference.model;

import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.SDCardUtil;
import com.talnomex.conference.App;
import com.talnomex.conference.parser.JSonParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class SessionFactory {
	/**
	 * Groups sessions into one list per day and returns the groups; an empty input returns an
	 * empty list. crtSess is the group being filled and is only added to the result when a
	 * different day starts or at the last element. Example with days A, A, B, A: the groups become
	 * [A0,A1], then [B2] is started; A3 differs from B2, matches the finished group [A0,A1] and
	 * joins it; at the end [B2] is added, giving [[A0,A1,A3],[B2]].
	 */
	public static List<List<Session>> getSortSession(List<Session> s) {
		List<List<Session>> sessions = new ArrayList<List<Session>>();
		List<Session> crtSess = new ArrayList<Session>();
		for (int i = 0; i < s.size(); i++) {
			if (crtSess.size() == 0) {
				crtSess.add(s.get(i));
				if (i == s.size() - 1) {
					sessions.add(crtSess);
				}
			} else {
				Calendar c1 = Calendar.getInstance();
				Calendar c2 = Calendar.getInstance();
				// Days are compared by month and day of month only, in the default time zone, so
				// sessions on the same date in different years land in the same group.
				c1.setTime(crtSess.get(0).getStartDate());
				c2.setTime(s.get(i).getStartDate());
				if (c1.get(Calendar.MONTH) == c2.get(Calendar.MONTH)
						&& c1.get(Calendar.DAY_OF_MONTH) == c2
								.get(Calendar.DAY_OF_MONTH)) {
					crtSess.add(s.get(i));
					if (i == s.size() - 1) {
						sessions.add(crtSess);
					}
				} else {
					boolean stop = false;
					// The finished groups are searched so that a day seen earlier gets the session
					// back even when sessions are out of order; crtSess is not in this list yet.
					for (List<Session> list : sessions) {
						Calendar c3 = Calendar.getInstance();
						Calendar c4 = Calendar.getInstance();
						c3.setTime(list.get(0).getStartDate());
						c4.setTime(s.get(i).getStartDate());
						if (c3.get(Calendar.MONTH) == c4.get(Calendar.MONTH)
								&& c3.get(Calendar.DAY_OF_MONTH) == c4
										.get(Calendar.DAY_OF_MONTH)) {
							list.add(s.get(i));
							stop = true;
						}
					}
					// Only when no earlier group matched is the current group closed and a new one
					// started with this session.
					if (!stop) {
						sessions.add(crtSess);
						crtSess = new ArrayList<Session>();
						crtSess.add(s.get(i));
					}
					// The last session must push crtSess itself, because nothing runs after the
					// loop to add the open group.
					if (i == s.size() - 1) {
						sessions.add(crtSess);
					}
				}
			}
		}
		return sessions;
	}

	/**
	 * Keeps the input order and includes only sessions whose stored flag is exactly 1.
	 */
	public static List<Session> getFavouritesSession(List<Session> sessions) {
		List<Session> favourites = new ArrayList<Session>();
		for (int i = 0; i < sessions.size(); i++) {
			Session session = sessions.get(i);
			if (PreferencesUtil.getInt("SESS_" + session.getId()) == 1) {
				favourites.add(session);
			}
		}

		return favourites;
	}

	/**
	 * Reads the whole cached file in 1024-byte chunks and parses it into sessions. Returns null
	 * when the file does not exist, cannot be opened, or parses to null or an empty list.
	 */
	public static List<Session> getOfflineSession() {
		FileInputStream fis;
		String filename = SDCardUtil.getContentDir(App.getContext())
				+ "/session.json";

		File file = new File(filename);
		if (file.exists()) {
			try {
				fis = new FileInputStream(file);

				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] buf = new byte[1024];
				// A read error is swallowed, so whatever bytes were read before it are still
				// parsed.
				try {
					for (int readNum; (readNum = fis.read(buf)) != -1;) {
						bos.write(buf, 0, readNum);
						System.out.println("read " + readNum + " bytes,");
					}
				} catch (IOException ex) {

				} finally {
					try {
						fis.close();
					} catch (IOException ex) {
					}
				}
				byte[] responseData = bos.toByteArray();
				JSonParser parser = new JSonParser();
				List<Session> sessions = parser.getSessionList(responseData);
				if (sessions != null && sessions.size() > 0) {
					return sessions;
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	public static boolean isSessionFavourite(Session s) {
		return PreferencesUtil.getInt("SESS_" + s.getId()) == 1;
	}

	/**
	 * Stores 1 or 0 under the same key that isSessionFavourite and getFavouritesSession read.
	 */
	public static void setSessionFavourite(Session s, boolean favourite) {
		PreferencesUtil.putInt("SESS_" + s.getId(), favourite ? 1
				: 0);
	}

}
