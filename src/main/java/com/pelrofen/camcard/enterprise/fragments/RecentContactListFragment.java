package com.pelrofen.camcard.enterprise.fragments;

import android.os.Bundle;

/**
 * The recently viewed cards shown under the search box: the card list in its recent type
 * (LoadTask.TYPE_RECENT), which reads and caches recentclientlist.dat.
 */
public class RecentContactListFragment extends PeoPleListFragment {

    public RecentContactListFragment() {
        Bundle bundle = new Bundle();
        bundle.putInt(EXTRA_TYPE, LoadTask.TYPE_RECENT);
        setArguments(bundle);
    }
}
