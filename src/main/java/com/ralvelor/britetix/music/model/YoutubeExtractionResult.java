package com.ralvelor.britetix.music.model;

/**
 * What YoutubeExtractor found for one video. The id is the YouTube video id, which is also the
 * bookmark's nativeId. The bookmark is set only when the extraction started from one.
 */
public class YoutubeExtractionResult {

	private String id;
	private String downloadUrl;
	private String title;
	private String author;
	private String thumbnail;
	private String lengthSeconds;
	/**
	 * Not set by the constructor, so it stays null unless setBookmark is called.
	 */
	private StreamBookmark bookmark;

	public YoutubeExtractionResult(String id, String downloadUrl, String title,
			String author, String thumbnail, String lengthSeconds) {
		this.id = id;
		this.downloadUrl = downloadUrl;
		this.title = title;
		this.author = author;
		this.thumbnail = thumbnail;
		this.lengthSeconds = lengthSeconds;
	}

	public String getId() {
		return id;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public String getTitle() {
		return title;
	}

	public String getAuthor() {
		return author;
	}

	/**
	 * @return the thumbnail URL, or null when the video has none
	 */
	public String getThumbnail() {
		return thumbnail;
	}

	/**
	 * @return the length as the unparsed text from YouTube, may be null
	 */
	public String getLengthSeconds() {
		return lengthSeconds;
	}

	public StreamBookmark getBookmark() {
		return bookmark;
	}

	public void setBookmark(StreamBookmark bookmark) {
		this.bookmark = bookmark;
	}

	@Override
	public String toString() {
		// The bookmark is left out of this text.
		return "YoutubeExtractionResult [id=" + id + ", downloadUrl="
				+ downloadUrl + ", title=" + title + ", author=" + author
				+ ", thumbnail=" + thumbnail + ", lengthSeconds="
				+ lengthSeconds + "]";
	}

}
