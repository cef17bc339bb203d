/*
 * Serializable record of a gallery image: id, image string, voted flag and vote count.
 */
package com.talnomex.conference.model;

import java.io.Serializable;

public class GalleryItem implements Serializable {

	public int id;
	public String image;
	public boolean voted;
	public int votes;
	
	
}
