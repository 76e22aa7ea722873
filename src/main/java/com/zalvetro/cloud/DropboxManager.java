package com.zalvetro.cloud;

import android.content.Context;

import com.zalvetro.db.Item;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Dropbox API v2: files/upload on the content host, files/delete_v2 on the API host. The
 * recordings go to the app folder's top, under their file names.
 */
public class DropboxManager extends CloudManager {

	public DropboxManager(Context context) {
		super(context);
	}

	@Override
	protected boolean upload(Item item, File file) throws IOException {
		HttpURLConnection conn = open("https://content.dropboxapi.com", "/2/files/upload", "POST");
		conn.setRequestProperty("Dropbox-API-Arg", "{\"path\":\"/" + item.getFileName() + "\",\"mode\":\"overwrite\"}");
		return send(conn, "application/octet-stream", "", file, "") == 200;
	}

	@Override
	protected boolean delete(Item item) throws IOException {
		HttpURLConnection conn = open("https://api.dropboxapi.com", "/2/files/delete_v2", "POST");
		return send(conn, "application/json", "{\"path\":\"/" + item.getFileName() + "\"}", null, "") == 200;
	}
}
