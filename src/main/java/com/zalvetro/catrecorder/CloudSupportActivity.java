/*
 * Adds one Google Drive manager and one Dropbox manager to the base screen. Both are built in
 * onCreate and stay null until it runs.
 */
package com.zalvetro.catrecorder;

import android.os.Bundle;

import com.zalvetro.cloud.DropboxManager;
import com.zalvetro.cloud.GoogleDriveManager;

public class CloudSupportActivity extends ActivitySupport {

	public GoogleDriveManager googleDriveManager;
	public DropboxManager dropboxManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		googleDriveManager = new GoogleDriveManager(this);
		dropboxManager = new DropboxManager(this);
	}
}
