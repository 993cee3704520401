package com.zalvaria.wnotify;

/**
 * One row of the notification list. left is true for a message already seen and false for a new
 * one; msgtype is the stored message type ("0" own reply, "1" text, "5" hex text, "11" table,
 * "12" media).
 */
public class ChatMessage {
	public boolean left;
	public String comment;
	public String sid;
	public String time;
	public String refno;
	public String msgtype;

	public ChatMessage(boolean left, String comment, String sid, String time, String refno, String msgtype) {
		this.left = left;
		this.comment = comment;
		this.sid = sid;
		this.time = time;
		this.refno = refno;
		this.msgtype = msgtype;
	}

	public String getComment() {
		return comment;
	}

	public String getSid() {
		return sid;
	}

	public String getMsgType() {
		return msgtype;
	}
}
