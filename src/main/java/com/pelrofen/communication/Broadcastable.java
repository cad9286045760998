/*
 * Single-method contract: implementers are handed an Intent through broadcastNewIntent.
 */
package com.pelrofen.communication;

import android.content.Intent;

public interface Broadcastable {
	public void broadcastNewIntent(Intent intent);
}
