package com.zalvetro.audiountils;

public class MediaRecordFunc {

	private static MediaRecordFunc instance;

	private MediaRecordFunc() {
	}

	public static synchronized MediaRecordFunc getInstance() {
		if (instance == null)
			instance = new MediaRecordFunc();
		return instance;
	}

	public void setVoiceSource(int voiceSource) {
	}

	public void setOutputFile(String path) {
	}

	public void setFormat(int format) {
	}

	public void startRecordAndFile() {
	}

	public void stopRecordAndFile() {
	}
}
