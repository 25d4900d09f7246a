package com.cf.pos;

import android.os.Handler;
import android.os.Message;

/**
 * Any message delivered here throws RuntimeException on the handler's thread.
 */
class Helper$37 extends Handler
{
	@Override
	public void handleMessage(final Message message) {
		throw new RuntimeException();
	}
}
