package com.talnomex.conference.model;

/**
 * A session rating: the id is the session id and rate the given mark.
 */
public class Rate {

	int id;
	int rate;

	public Rate() {
		super();
	}

	public Rate(int id, int rate) {
		super();
		this.id = id;
		this.rate = rate;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getRate() {
		return rate;
	}

	public void setRate(int rate) {
		this.rate = rate;
	}

}
