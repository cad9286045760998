/*
 * Holds a fixed set of receivers and hands each broadcast Intent to every non-null one, in the
 * order they were given.
 */
package com.pelrofen.communication;

import android.content.Intent;

/**
 * 用于广播逻辑关联页面
 * 
 */
public class Broadcaster {
	private Receivable[] mReceivers;

	public Broadcaster(Receivable... receivers) {
		this.mReceivers = receivers;
	}

	public void broadcast(Intent intent) {
		for (Receivable receiver : this.mReceivers) {
			if (receiver != null) {
				receiver.onReceiveNewIntent(intent);
			}
		}
	}
}
