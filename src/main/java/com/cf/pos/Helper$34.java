package com.cf.pos;

import android.content.DialogInterface;

/**
 * Closes the dialog and does nothing else.
 */
class Helper$34 implements DialogInterface.OnClickListener
{
	@Override
	public void onClick(final DialogInterface dialogInterface, final int n) {
		dialogInterface.dismiss();
	}
}
