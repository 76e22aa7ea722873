/*
 * Speaks to Google Drive over HttpURLConnection. Requests come from open with the stored bearer
 * token, and bodies go through send and read. An upload is a single multipart/related body of JSON
 * metadata followed by the file bytes. A delete first lists the live files with the recording's
 * name, then deletes each one.
 */
package com.zalvetro.cloud;

import android.content.Context;

import com.zalvetro.db.Item;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Google Drive API v3: multipart upload, and delete of the files found by the recording's name.
 */
public class GoogleDriveManager extends CloudManager {

	public GoogleDriveManager(Context context) {
		super(context);
	}

	@Override
	protected boolean upload(Item item, File file) throws IOException {
		// The boundary separates the JSON part from the file part. It opens each part with "--"
		// and closes the body with "--" on both sides.
		String boundary = "catrecorder" + System.currentTimeMillis();
		HttpURLConnection conn = open("https://www.googleapis.com", "/upload/drive/v3/files?uploadType=multipart", "POST");
		// Only a 200 reply counts as uploaded.
		return send(conn, "multipart/related; boundary=" + boundary,
				"--" + boundary + "\r\nContent-Type: application/json; charset=UTF-8\r\n\r\n{\"name\":\"" + item.getFileName()
						+ "\"}\r\n--" + boundary + "\r\nContent-Type: application/octet-stream\r\n\r\n",
				file, "\r\n--" + boundary + "--\r\n") == 200;
	}

	@Override
	protected boolean delete(Item item) throws IOException {
		HttpURLConnection list = open("https://www.googleapis.com", "/drive/v3/files?q="
				+ URLEncoder.encode("name='" + item.getFileName() + "' and trashed=false", "UTF-8"), "GET");
		if (list.getResponseCode() != 200)
			return false;
		// Each "id":"…" value in the list reply becomes one DELETE. With no match the loop is
		// skipped and the result is true.
		Matcher id = Pattern.compile("\"id\"\\s*:\\s*\"([^\"]+)\"").matcher(read(list));
		while (id.find()) {
			// Any 2xx reply counts as deleted. The first other reply returns false and leaves the
			// remaining files in place.
			if (open("https://www.googleapis.com", "/drive/v3/files/" + id.group(1), "DELETE").getResponseCode() / 100 != 2)
				return false;
		}
		return true;
	}
}
