/*
 * Holds one push message, with a getter and setter per field. PushReceiver fills it, and
 * PushDatabaseHelper.storeToDatabase copies its fields into a row. Strings left unset stay null,
 * the flags stay false and the send time stays 0.
 */
package com.ralvelor.britetix.music.urbanairship;

public class PushMessage {

	private String mMessageId;
	private String mTitle;
	private String mSubtitle;
	private String mContent;
	private boolean mIsRichPush;
	private boolean mIsRead;
	/**
	 * PushReceiver sets this from System.currentTimeMillis, and it is stored as decimal text.
	 */
	private long mSentDateInMs;
	
	public String getMessageId() {
		return mMessageId;
	}
	
	public void setMessageId(String messageId) {
		this.mMessageId = messageId;
	}
	
	public String getTitle() {
		return mTitle;
	}
	
	public void setTitle(String title) {
		this.mTitle = title;
	}
	
	public String getSubTitle() {
		return mSubtitle;
	}
	
	public void setSubTitle(String subTitle)
	{
		this.mSubtitle = subTitle;
	}
	
	public String getContent()
	{
		return mContent;
	}
	
	public void setContent(String content)
	{
		this.mContent = content;
	}
	
	public boolean isRichPush() {
		return mIsRichPush;
	}
	
	public void setIsRichPush(boolean isRichPush) {
		this.mIsRichPush = isRichPush;
	}
	
	public boolean isRead() {
		return mIsRead;
	}
	public void setIsRead(boolean isRead) {
		this.mIsRead = isRead;
	}

	public void setSentDateInMs(long sentDateInMs) {
		this.mSentDateInMs = sentDateInMs;
	}

	public long getSentDateInMs() {
		return mSentDateInMs;
	}
}
