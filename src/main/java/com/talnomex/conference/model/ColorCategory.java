package com.talnomex.conference.model;

/**
 * A session category and its colour, an opaque ARGB int. type and the from/to dates have no
 * setter: the config sends neither, so every category is of kind 1, the kind that
 * EventCategoriesFragment lists, and the dates stay null.
 */
public class ColorCategory {

	int id;
	String name;
	int color;
	int type = 1;
	String dateFrom, dateTo;

	public ColorCategory(int id, String name, int color) {
		super();
		this.id = id;
		this.name = name;
		this.color = color;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public int getColor() {
		return color;
	}

	public int getType() {
		return type;
	}

	public String getDateFrom() {
		return dateFrom;
	}

	public String getDateTo() {
		return dateTo;
	}

}
