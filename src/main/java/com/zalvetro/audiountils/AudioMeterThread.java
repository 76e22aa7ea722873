package com.zalvetro.audiountils;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Records 16-bit mono PCM at 8 kHz with AudioRecord on its own thread into the file set by
 * setOutputFile, after a 44-byte header that stopRecording fills in, so the file is a WAV file.
 * A start that fails releases the recorder and throws.
 */
public class AudioMeterThread {

	private static final int SAMPLE_RATE = 8000;

	private static AudioMeterThread instance;

	private AudioRecord audioRecord;
	private RandomAccessFile out;
	private Thread thread;
	private volatile boolean isRecording = false;
	private int voiceSource = MediaRecorder.AudioSource.VOICE_CALL;
	private String path;

	private AudioMeterThread() {
	}

	public static synchronized AudioMeterThread getInstance() {
		if (instance == null)
			instance = new AudioMeterThread();
		return instance;
	}

	public void setVoiceSource(int voiceSource) {
		this.voiceSource = voiceSource;
	}

	// The PCM goes straight into the file at path, so the folder dir is not needed.
	public void setOutputFile(String dir, String path) {
		this.path = path;
	}

	public void startRecording() throws IOException {
		final int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		audioRecord = new AudioRecord(voiceSource, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
		try {
			audioRecord.startRecording();
			if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING)
				throw new IllegalStateException("AudioRecord did not start");
			out = new RandomAccessFile(path, "rw");
			out.setLength(0);
			out.write(new byte[44]);
		} catch (Exception e) {
			audioRecord.release();
			throw e;
		}
		isRecording = true;
		thread = new Thread(new Runnable() {
			@Override
			public void run() {
				byte[] buffer = new byte[bufferSize];
				try {
					while (isRecording) {
						int read = audioRecord.read(buffer, 0, buffer.length);
						if (read > 0)
							out.write(buffer, 0, read);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
		thread.start();
	}

	public void stopRecording() {
		isRecording = false;
		try {
			audioRecord.stop();
			thread.join();
			long dataSize = out.length() - 44;
			ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
			header.put("RIFF".getBytes()).putInt((int) (dataSize + 36)).put("WAVE".getBytes())
					.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
					.putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2).putShort((short) 2).putShort((short) 16)
					.put("data".getBytes()).putInt((int) dataSize);
			out.seek(0);
			out.write(header.array());
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			audioRecord.release();
		}
	}
}
