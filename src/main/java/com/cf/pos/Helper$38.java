package com.cf.pos;

import android.content.DialogInterface;
import android.os.Handler;

/**
 * Records confirmation and then wakes the handler.
 */
class Helper$38 implements DialogInterface.OnClickListener
{
	final Handler val$handler;
	
	Helper$38(final Handler val$handler) {
		this.val$handler = val$handler;
	}
	
	@Override
	public void onClick(final DialogInterface dialogInterface, final int n) {
		// The flag is set before the message is sent, so the receiver reads the new value.
		Helper.dialogConfirmed = true;
		this.val$handler.sendMessage(this.val$handler.obtainMessage());
	}
}
