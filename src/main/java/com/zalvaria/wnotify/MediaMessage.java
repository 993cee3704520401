package com.zalvaria.wnotify;

/**
 * The media row stored for a type 12 message. The empty constructor stands for a missing row:
 * every field is an empty string.
 */
public class MediaMessage {
	private String refno = "", webUrl = "", locUrl = "", thumbnail = "", fileType = "", isdownloaded = "",
			fileSize = "", caption = "";

	public MediaMessage() {
	}

	public MediaMessage(String refno, String webUrl, String locUrl, String thumbnail, String fileType,
			String isdownloaded, String fileSize, String caption) {
		this.refno = refno;
		this.webUrl = webUrl;
		this.locUrl = locUrl;
		this.thumbnail = thumbnail;
		this.fileType = fileType;
		this.isdownloaded = isdownloaded;
		this.fileSize = fileSize;
		this.caption = caption;
	}

	public String getIsdownloaded() {
		return isdownloaded;
	}

	public String getLocUrl() {
		return locUrl;
	}

	public String getWebUrl() {
		return webUrl;
	}

	public String getThumbnail() {
		return thumbnail;
	}

	public String getFileSize() {
		return fileSize;
	}

	public String getCaption() {
		return caption;
	}
}
