/*
 * Handler that passes each message to a MessageHandler held only through a weak reference, so
 * queued messages do not keep it alive; once it has been collected, messages are dropped.
 */
package com.draravel.deviantart.core;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public class StaticHandler extends Handler {

	public interface MessageHandler {
		void handleMessage(Message msg);
	}

	private final WeakReference<MessageHandler> mMsgHandler;

	public StaticHandler(MessageHandler msgHandler) {
		super();
		this.mMsgHandler = new WeakReference<MessageHandler>(msgHandler);
	}

	@Override
	public void handleMessage(Message msg) {
		MessageHandler msgHandler = mMsgHandler.get();
		if (msgHandler != null) {
			msgHandler.handleMessage(msg);
		}
	}
}
