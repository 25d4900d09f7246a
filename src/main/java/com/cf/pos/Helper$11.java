package com.cf.pos;

import android.os.Handler;
import android.os.Message;

/**
 * Message callback in which only code 0 gets its own branch.
 */
class Helper$11 implements Handler.Callback
{
	Helper this$0;
	
	Helper$11(final Helper this$0) {
	}
	
	@Override
	public boolean handleMessage(final Message message) {
		if (message.what == 0) {
			try {
				new StringBuilder().append("[");
				throw null;
			}
			catch (Exception ex) {
			}
		}
		throw null;
	}
}
