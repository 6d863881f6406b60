/*
 * Wraps one AudioRecord that captures 16-bit stereo PCM from the microphone at 8000 Hz. Callers
 * start it, pull chunks with getData, stop it and then release it. The constructor, start and stop
 * swallow exceptions, so a failed setup leaves the recorder null and start and stop then do
 * nothing.
 */
package com.cyrorex.mobilecam;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

public class Talkback {
	protected AudioRecord m_in_rec;
	protected int m_in_buf_size;
	protected byte[] m_in_bytes;

	public Talkback() {
		super();
		try {
			m_in_buf_size = AudioRecord.getMinBufferSize(8000,
					AudioFormat.CHANNEL_CONFIGURATION_STEREO,
					AudioFormat.ENCODING_PCM_16BIT);
			m_in_rec = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000,
					AudioFormat.CHANNEL_CONFIGURATION_STEREO,
					AudioFormat.ENCODING_PCM_16BIT, m_in_buf_size * 4);
			m_in_bytes = new byte[m_in_buf_size];
		} catch (Exception e) {
		}
	}
	
	public void start(){
		try {
			if (m_in_rec != null)
				m_in_rec.startRecording();
		} catch (Exception e) {
		}
	}
	
	public void stop(){
		try {
			if (m_in_rec != null)
				m_in_rec.stop();
		} catch (Exception e) {
		}		
	}
	
	// Frees the microphone once the screen that made this is destroyed.
	public void release(){
		if (m_in_rec != null)
			m_in_rec.release();
	}
	
	// Reads at most one minimum buffer of recorded audio; returns -1 on failure.
	public int getData(byte[] data, int size) {
		int len = 0;
		try {
			// Requests of at least m_in_buf_size are capped at that size; smaller ones read
			// exactly size bytes.
			if (size >= m_in_buf_size) {
				len = 0;
				if (m_in_rec != null)
					len = m_in_rec.read(data, 0, m_in_buf_size);
			} else {
				len = m_in_rec.read(data, 0, size);
			}
		} catch (Exception e) {
			len = -1;
		}
		return len;
	}
}
