package com.talnomex.conference.model;

/**
 * A profile tag with its checked state in the tag editor.
 */
public class Tag {

	String tag;
	boolean checked;

	public Tag(String tag, boolean checked) {
		super();
		this.tag = tag;
		this.checked = checked;
	}

	public String getTag() {
		return tag;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

}
