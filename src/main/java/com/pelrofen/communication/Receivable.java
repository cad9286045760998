/*
 * Single-method contract through which Broadcaster delivers each broadcast Intent to a receiver.
 */
package com.pelrofen.communication;

import android.content.Intent;

public interface Receivable {
	public void onReceiveNewIntent(Intent intent);
}
