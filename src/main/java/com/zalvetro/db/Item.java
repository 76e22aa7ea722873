/*
 * Holds one row's columns as plain fields, each with a getter and setter. The only derived value
 * is the formatted timestamp. The constructor with arguments leaves deleteDate at 0.
 */
package com.zalvetro.db;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.Date;

/**
 * One recording row. The trashcan table adds deleteDate.
 */
public class Item implements Serializable {

	/**
	 * A fixed serialVersionUID lets serialized Items keep matching this class while its fields
	 * stay compatible.
	 */
	private static final long serialVersionUID = 1L;

	private long id;
	/**
	 * Epoch milliseconds, read as a Date by getLocaleDatetime.
	 */
	private long datetime;
	private String title;
	private String content;
	private String fileName;
	private String mediaLength;
	private String phone;
	private String type;
	private String extension;
	/**
	 * CloudManager treats 1 as flagged for upload and 2 as backed up. A full sync also uploads any
	 * value other than 2.
	 */
	private long cloud;
	private long store;
	/**
	 * Only the setter fills this; otherwise it stays 0.
	 */
	private long deleteDate;

	public Item() {
	}

	public Item(long id, long datetime, String title, String content, String fileName, String mediaLength,
			String phone, String type, String extension, long cloud, long store) {
		this.id = id;
		this.datetime = datetime;
		this.title = title;
		this.content = content;
		this.fileName = fileName;
		this.mediaLength = mediaLength;
		this.phone = phone;
		this.type = type;
		this.extension = extension;
		this.cloud = cloud;
		this.store = store;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getDatetime() {
		return datetime;
	}

	public void setDatetime(long datetime) {
		this.datetime = datetime;
	}

	public String getLocaleDatetime() {
		// Uses the default locale and time zone at the time of the call.
		return DateFormat.getDateTimeInstance().format(new Date(datetime));
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getMediaLength() {
		return mediaLength;
	}

	public void setMediaLength(String mediaLength) {
		this.mediaLength = mediaLength;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getExtension() {
		return extension;
	}

	public void setExtension(String extension) {
		this.extension = extension;
	}

	public long getCloud() {
		return cloud;
	}

	public void setCloud(long cloud) {
		this.cloud = cloud;
	}

	public long getStore() {
		return store;
	}

	public void setStore(long store) {
		this.store = store;
	}

	public long getDeleteDate() {
		return deleteDate;
	}

	public void setDeleteDate(long deleteDate) {
		this.deleteDate = deleteDate;
	}
}
