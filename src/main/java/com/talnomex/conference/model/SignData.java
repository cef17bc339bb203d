package com.talnomex.conference.model;

/**
 * Result of signing in: the user id and the token sent with later requests.
 */
public class SignData {

	int id;
	String token;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

}
