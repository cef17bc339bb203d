/*
 * Holds one person for lists and detail views. The eleven-argument constructor delegates to the
 * ten-argument one and then adds isAvatarSet, so isAvatarSet stays 0 when the shorter form is
 * used. The header constructor sets only id, firstName, type and category and leaves every other
 * string null and every other int 0.
 */
package com.talnomex.conference.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A speaker or attendee. type is the server's person_type; entries built with the category flag
 * are list headers, not people. Serializable, because lists of people travel in intents.
 */
public class Person implements Serializable {

	/**
	 * These are the type values that mark speakers; PersonFactory.getSpeakers keeps only the
	 * people whose type is one of these two.
	 */
	public static final int PersonTypeSpeaker = 1;
	public static final int PersonTypeSpeakerFeatured = 2;

	int id;
	String firstName, lastName;
	String position;
	String company;
	String desc;
	int type;
	String email;
	String phone;
	int isAvatarSet;
	int imageTimestamp;
	int age;
	/**
	 * Initialised to an empty list whichever constructor runs, so getTags is non-null unless
	 * setTags is given null. setTags swaps in the caller's reference rather than copying it.
	 */
	ArrayList<String> tags = new ArrayList<String>();
	/**
	 * None of the four visibility flags has a constructor argument. They all start false and
	 * change only through their setters, as does age.
	 */
	boolean emailPublic, phonePublic, passwordSet, privateMsgPublic;
	boolean category;

	public Person(int id, String firstName, String lastName, String position, String company,
			String desc, int type, String email, String phone, int isAvatarSet, int imageTimestamp) {
		this(id, firstName, lastName, position, company, desc, type, email, phone, imageTimestamp);
		this.isAvatarSet = isAvatarSet;
	}

	public Person(int id, String firstName, String lastName, String position, String company,
			String desc, int type, String email, String phone, int imageTimestamp) {
		super();
		this.id = id;
		this.firstName = firstName;
		this.lastName = lastName;
		this.position = position;
		this.company = company;
		this.desc = desc;
		this.type = type;
		this.email = email;
		this.phone = phone;
		this.imageTimestamp = imageTimestamp;
	}

	/**
	 * A list header: firstName holds the header text and type the group it opens.
	 */
	public Person(int id, String firstName, int type, boolean category) {
		super();
		this.id = id;
		this.firstName = firstName;
		this.type = type;
		this.category = category;
	}

	public int getId() {
		return id;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public String getPosition() {
		return position;
	}

	public String getCompany() {
		return company;
	}

	public String getDesc() {
		return desc;
	}

	public int getType() {
		return type;
	}

	public String getEmail() {
		return email;
	}

	public String getPhone() {
		return phone;
	}

	public int getIsAvatarSet() {
		return isAvatarSet;
	}

	public int getImageTimestamp() {
		return imageTimestamp;
	}

	public int getAge() {
		return age;
	}

	public void setAge(int age) {
		this.age = age;
	}

	public ArrayList<String> getTags() {
		return tags;
	}

	public void setTags(ArrayList<String> tags) {
		this.tags = tags;
	}

	public boolean isEmailPublic() {
		return emailPublic;
	}

	public void setEmailPublic(boolean emailPublic) {
		this.emailPublic = emailPublic;
	}

	public boolean isPhonePublic() {
		return phonePublic;
	}

	public void setPhonePublic(boolean phonePublic) {
		this.phonePublic = phonePublic;
	}

	public boolean isPasswordSet() {
		return passwordSet;
	}

	public void setPasswordSet(boolean passwordSet) {
		this.passwordSet = passwordSet;
	}

	public boolean isPrivateMsgPublic() {
		return privateMsgPublic;
	}

	public void setPrivateMsgPublic(boolean privateMsgPublic) {
		this.privateMsgPublic = privateMsgPublic;
	}

	public boolean isCategory() {
		return category;
	}

}
