package com.talnomex.conference.model;

/**
 * A push notification. type tells which of the other fields are filled: 1 private message
 * (person, message body, avatar timestamp), 2 session question or poll (session, question type),
 * 3 news (news id, body), 4 invitation (invitation, person), 5 invitation answer (invitation,
 * person, status) and 6 none.
 */
public class Notification {

	int type;
	int personId;
	String personName;
	String messageBody;
	int imageTimestamp;
	int sessionId;
	int questionType;
	int newsId;
	String body;
	int invitationId;
	int status;

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getPersonId() {
		return personId;
	}

	public void setPersonId(int personId) {
		this.personId = personId;
	}

	public String getPersonName() {
		return personName;
	}

	public void setPersonName(String personName) {
		this.personName = personName;
	}

	public String getMessageBody() {
		return messageBody;
	}

	public void setMessageBody(String messageBody) {
		this.messageBody = messageBody;
	}

	public int getImageTimestamp() {
		return imageTimestamp;
	}

	public void setImageTimestamp(int imageTimestamp) {
		this.imageTimestamp = imageTimestamp;
	}

	public void setSessionId(int sessionId) {
		this.sessionId = sessionId;
	}

	public int getQuestionType() {
		return questionType;
	}

	public void setQuestionType(int questionType) {
		this.questionType = questionType;
	}

	public void setNewsId(int newsId) {
		this.newsId = newsId;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public int getInvitationId() {
		return invitationId;
	}

	public void setInvitationId(int invitationId) {
		this.invitationId = invitationId;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

}
