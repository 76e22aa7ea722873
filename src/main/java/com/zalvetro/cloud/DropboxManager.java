package com.zalvetro.cloud;

import android.content.Context;

import com.zalvetro.db.Item;

public class DropboxManager {

	public DropboxManager(Context context) {
	}

	public void syncFileTask(boolean onlyWifi, boolean all) {
	}

	public void deleteFileTask(Item... items) {
	}
}
