package com.valviria.mxpro.mobilexpressprolib;

import java.io.Serializable;

/**
 * The photos chosen in PhotoGallery: paths and MediaStore ids, each followed by "|".
 */
public class ImageDataListInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String imageList = "";
	private String imageId = "";

	public String getImageList() {
		return imageList;
	}

	public void setImageList(String theImageList) {
		imageList = theImageList;
	}

	public String getImageId() {
		return imageId;
	}

	public void setImageId(String theImageId) {
		imageId = theImageId;
	}
}
