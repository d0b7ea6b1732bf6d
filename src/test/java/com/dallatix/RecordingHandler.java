package com.dallatix;

import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

/** A Handler on the main looper, as an app's, that keeps each message it is sent. */
public class RecordingHandler extends Handler {
	public final List<Message> messages = new ArrayList<>();

	public RecordingHandler() {
		super(Looper.getMainLooper());
	}

	@Override
	public void handleMessage(Message msg) {
		// A copy is kept because the looper recycles each message once it has been handled.
		messages.add(Message.obtain(msg));
	}

	/** Idles the main looper until count messages have come or millis have passed. */
	public boolean await(int count, long millis) throws InterruptedException {
		// Wall-clock deadline; the main looper's clock is not used here.
		long end = System.currentTimeMillis() + millis;
		while (messages.size() < count && System.currentTimeMillis() < end) {
			// Runs the messages the reader thread has posted; the sleep gives that thread time to
			// post more.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		return messages.size() >= count;
	}

	public String data(int index) {
		return messages.get(index).getData().getString("data");
	}
}
