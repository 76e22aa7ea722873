package com.zalvetro.audiountils;

public class AudioMeterThread {

	private static AudioMeterThread instance;

	private AudioMeterThread() {
	}

	public static synchronized AudioMeterThread getInstance() {
		if (instance == null)
			instance = new AudioMeterThread();
		return instance;
	}

	public void setVoiceSource(int voiceSource) {
	}

	public void setOutputFile(String dir, String path) {
	}

	public void startRecording() {
	}

	public void stopRecording() {
	}
}
