/*
 * Shows the cards offered in exchange and lets the user open, accept or ignore each one. loadMore
 * fetches pages on the shared thread pool, first when the view is created and then whenever a
 * downward scroll settles with the last row fully visible. The fetched rows are appended to
 * cardList on the UI thread. cardList is shared by the adapter, the click handlers, the background
 * callbacks and removeCard, and each change to it is followed by notifyDataSetChanged. Sticky
 * CardOperationEvent posts, delivered while registered between onStart and onStop, drop the
 * matching row by its clientvcf.
 */
package com.pelrofen.camcard.cytatia.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelrofen.camcard.cytatia.GiveBackCardListAdapter;
import com.pelrofen.camcard.enterprise.MainApplication;
import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.camcard.enterprise.fragments.client.ClientInfoFragment;
import com.pelrofen.camcard.sales.api.GiveBackListInfo;
import com.pelrofen.camcard.sales.api.exception.BaseException;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camera.multi.ThreadPoolSingleton;
import com.pelrofen.logagent.LogAgent;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.cytatia.CardOperationEvent;

/**
 * Lists cards offered in exchange, ten per page. Accepting or ignoring a card removes its row at
 * once, while the server call runs on the shared thread pool; a failed call puts the row back.
 */
public class GiveBackCardListFragment extends Fragment{

    private RecyclerView recyclerView;
    private GiveBackCardListAdapter adapter;
    private LinearLayoutManager layoutManager;

    /**
     * offset is the server index of the next page to request. It grows by pageSize only after a
     * non-empty page arrives, so a request that throws BaseException is repeated with the same
     * offset on the next loadMore.
     */
    private int offset = 0;
    private int pageSize = 10;

    /**
     * The same list object is handed to the adapter in initView. Rows are read, added and removed
     * here only on the UI thread: in click handlers, in runOnUiThread callbacks and in the
     * MAIN-mode event handler.
     */
    private ArrayList cardList = new ArrayList();
    /**
     * Becomes false once a page comes back null or empty, and nothing sets it back, so after that
     * loadMore sends no further requests.
     */
    private boolean hasMore = true;
    /**
     * Set on the UI thread by loadMore and cleared on the pool thread in its finally block, hence
     * volatile. While it is true, further loadMore calls return at once.
     */
    private volatile boolean loading = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        LogAgent.pageView("CCB_ExchangeCardList");
        View v = inflater.inflate(R.layout.fragment_give_back_card_list, container, false);
        initView(v);
        // Requests the first page as soon as the view exists. The rows appear later, when the
        // background fetch posts them to the UI thread.
        loadMore();
        return v;
    }

    private void initView(View view) {
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview_give_back);
        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        adapter = new GiveBackCardListAdapter(getActivity(), cardList);
        adapter.setGiveBackItemClickListener(new GiveBackCardListAdapter.OnGiveBackItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // Positions at or past the end of cardList are ignored.
                if (position < cardList.size()) {
                    GiveBackListInfo info = (GiveBackListInfo) cardList.get(position);
                    openCardDetail(info);
                }
            }

            @Override
            public void onSubViewClick(View v, int position) {
                // Only the accept and reject buttons are handled; clicks on any other sub-view do
                // nothing.
                if (v.getId() == R.id.btn_accept_card) {
                    acceptCard(position);
                } else if (v.getId() == R.id.btn_reject_card) {
                    ignoreCard(position);
                }
            }
        });
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            // Records the direction of the most recent scroll step. It is true only when the last
            // onScrolled delta was positive, meaning content moved toward later rows.
            private boolean scrolledDown = false;

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // Paging starts only when scrolling stops with the final row fully on screen
                    // and the last movement was downward. Example: with 20 rows loaded, lastItem
                    // must be 19.
                    int lastItem = layoutManager.findLastCompletelyVisibleItemPosition();
                    int itemCount = layoutManager.getItemCount();
                    if (lastItem == itemCount - 1 && scrolledDown) {
                        loadMore();
                    }
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                this.scrolledDown = dy > 0;
            }
        });
    }

    private void acceptCard(final int position) {
        LogAgent.action("CCB_ExchangeCardList", "click_accept_card", null);
        // Stale positions at or past the list's end are ignored.
        if (position < cardList.size()) {
            final GiveBackListInfo info = (GiveBackListInfo) cardList.get(position);
            // The server call runs in the background, and the row is removed without waiting for
            // it. The toast follows the call: on a BaseException the row is put back and the
            // failure toast shown instead.
            final FragmentActivity activity = getActivity();
            ThreadPoolSingleton.getInstance().executeTask(new Runnable() {
                @Override
                public void run() {
                    if (info != null) {
                        boolean done = false;
                        try {
                            MainApplication.getCCSApi().operateGiveBackCard(info.clientvcf, "accept");
                            done = true;
                        } catch (BaseException e) {
                            e.printStackTrace();
                        }
                        final boolean operated = done;
                        // The activity was captured on the UI thread before the task was queued.
                        // The result is posted only if that activity is not destroyed, so neither
                        // the re-insert nor the toast happens after it closes.
                        if (!CardUtils.isActivityDestroyed(activity)) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!operated) {
                                        // Re-inserts at the old index, clamped to the current
                                        // size. If the row was at 7 but only 5 rows remain, it
                                        // goes to index 5, the end.
                                        cardList.add(Math.min(position, cardList.size()), info);
                                        adapter.notifyDataSetChanged();
                                    }
                                    Toast.makeText(activity, operated ? R.string.ccb122_give_back_save_success_toast : R.string.save_failed, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                }
            });
            // Removal runs on the UI thread right after the task is queued, so position still
            // points at the row read above.
            cardList.remove(position);
            adapter.notifyDataSetChanged();
        }
    }

    private void ignoreCard(final int position) {
        LogAgent.action("CCB_ExchangeCardList", "click_ignore_card", null);
        if (position < cardList.size()) {
            // Same flow as acceptCard, but it sends "ignore" and uses its own success and failure
            // strings.
            final GiveBackListInfo info = (GiveBackListInfo) cardList.get(position);
            final FragmentActivity activity = getActivity();
            ThreadPoolSingleton.getInstance().executeTask(new Runnable() {
                @Override
                public void run() {
                    if (info != null) {
                        boolean done = false;
                        try {
                            MainApplication.getCCSApi().operateGiveBackCard(info.clientvcf, "ignore");
                            done = true;
                        } catch (BaseException e) {
                            e.printStackTrace();
                        }
                        final boolean operated = done;
                        if (!CardUtils.isActivityDestroyed(activity)) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!operated) {
                                        cardList.add(Math.min(position, cardList.size()), info);
                                        adapter.notifyDataSetChanged();
                                    }
                                    Toast.makeText(activity, operated ? R.string.ccb122_give_back_ignored_toast : R.string.ccb130_failed_msg, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                }
            });
            cardList.remove(position);
            adapter.notifyDataSetChanged();
        }
    }

    private void openCardDetail(final GiveBackListInfo info) {
        // Builds and starts the detail screen from a pool thread. Any exception thrown while
        // building the Intent or starting the activity is only printed.
        ThreadPoolSingleton.getInstance().executeTask(new Runnable() {
            @Override
            public void run() {
                LogAgent.action("CCB_ExchangeCardList", "click_card_content", null);
                info.getClientvcf();
                try {
                    Intent intent = new Intent(getActivity(), ClientInfoFragment.Activity.class);
                    intent.putExtra("EXTRA_NAME", info.name);
                    intent.putExtra("EXTRA_COMPANY", info.company);
                    intent.putExtra("EXTRA_VCF_ID", info.clientvcf);
                    intent.putExtra("EXTRA_PHOTO", info.clientjpg);
                    intent.putExtra("EXTRA_LOADTYPE", 0);
                    intent.putExtra("EXTRA_MODIFY_TIME", info.receivetime);
                    intent.putExtra("from_give_back_card", true);
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void loadMore() {
        // Because loading is checked and set on the UI thread before the task is queued, at most
        // one fetch is in flight.
        if (loading) {
            return;
        }
        loading = true;
        ThreadPoolSingleton.getInstance().executeTask(new Runnable() {
            @Override
            public void run() {
                try {
                    // hasMore is checked inside the task, so a call made after the last page still
                    // queues a task and sets loading briefly.
                    if (hasMore) {
                        final List<GiveBackListInfo> cardInfoList = MainApplication.getCCSApi().loadGiveBackCardList(offset, pageSize);
                        if (cardInfoList != null && cardInfoList.size() > 0) {
                            final FragmentActivity activity = getActivity();
                            if (!CardUtils.isActivityDestroyed(activity)) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        cardList.addAll(cardInfoList);
                                        adapter.notifyDataSetChanged();
                                    }
                                });
                                // offset advances on the pool thread as soon as the rows are
                                // posted, before they are appended. With pageSize 10 the requests
                                // go 0, 10, 20 and so on. If the activity is destroyed, neither
                                // the rows nor offset change.
                                hasMore = true;
                                offset += pageSize;
                            }
                        } else {
                            // A null or empty page ends paging for the life of this fragment
                            // instance.
                            hasMore = false;
                        }
                    }
                } catch (BaseException e) {
                    e.printStackTrace();
                } finally {
                    // Cleared in finally so that a fetch ending in BaseException still allows the
                    // next loadMore.
                    loading = false;
                }

            }
        });
    }

    /**
     * Sticky delivery in MAIN mode means an event posted while this fragment was stopped arrives
     * at the next register in onStart, on the UI thread that owns cardList.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onGetGiveBackOperationEvent(CardOperationEvent giveBackOperationEvent) {
        if (giveBackOperationEvent != null) {
            // The event is removed from the sticky store so that it is not delivered again at the
            // next registration.
            EventBus.getDefault().removeStickyEvent(giveBackOperationEvent);
            removeCard(giveBackOperationEvent.getClientVcf(), giveBackOperationEvent.getType());
        }
    }

    private void removeCard(String clientVcf, String operateCardType) {
        if (cardList != null) {
            // Removes only the first row whose clientvcf matches. A null clientVcf matches
            // nothing, but the adapter is still refreshed.
            for (int index = 0; index < cardList.size(); index++) {
                if (clientVcf != null
                        && cardList.get(index) != null
                        && clientVcf.equals(((GiveBackListInfo) cardList.get(index)).clientvcf)) {
                    cardList.remove(index);
                    break;
                }
            }
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering in onStart and unregistering in onStop limits delivery to the started
        // period. The isRegistered checks make repeated lifecycle calls a no-op.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }
}
