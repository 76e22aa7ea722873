/*
 * Keeps one MediaRecorder session behind a shared instance. Callers set the source, format and
 * path first, then call startRecordAndFile and later stopRecordAndFile. The setters only store
 * values, so they take effect at the next start.
 */
package com.zalvetro.audiountils;

import android.media.MediaRecorder;

import java.io.IOException;

/**
 * Records with MediaRecorder in the source, format (AMR_NB or THREE_GPP) and file set before
 * startRecordAndFile. A start that fails releases the recorder and throws.
 */
public class MediaRecordFunc {

	private static MediaRecordFunc instance;

	private MediaRecorder mediaRecorder;
	private int voiceSource = MediaRecorder.AudioSource.VOICE_CALL;
	private int format = MediaRecorder.OutputFormat.AMR_NB;
	private String path;

	private MediaRecordFunc() {
	}

	public static synchronized MediaRecordFunc getInstance() {
		if (instance == null)
			instance = new MediaRecordFunc();
		return instance;
	}

	public void setVoiceSource(int voiceSource) {
		this.voiceSource = voiceSource;
	}

	public void setOutputFile(String path) {
		this.path = path;
	}

	public void setFormat(int format) {
		this.format = format;
	}

	public void startRecordAndFile() throws IOException {
		mediaRecorder = new MediaRecorder();
		try {
			// MediaRecorder needs this order: source, then output format, then encoder and file,
			// then prepare before start.
			mediaRecorder.setAudioSource(voiceSource);
			mediaRecorder.setOutputFormat(format);
			// The encoder stays AMR_NB whichever output format was chosen.
			mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			mediaRecorder.setOutputFile(path);
			mediaRecorder.prepare();
			mediaRecorder.start();
		} catch (Exception e) {
			mediaRecorder.release();
			mediaRecorder = null;
			throw e;
		}
	}

	public void stopRecordAndFile() {
		// A stop with no start before it, or after a failed start, finds the field null and does
		// nothing.
		if (mediaRecorder == null)
			return;
		try {
			mediaRecorder.stop();
		} finally {
			mediaRecorder.release();
			mediaRecorder = null;
		}
	}
}
