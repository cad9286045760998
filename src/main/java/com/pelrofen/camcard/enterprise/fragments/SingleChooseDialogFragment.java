/*
 * Shows a single-choice dialog listing either regions (type 1) or company capital ranges (any
 * other type), preselects the node whose code matches the one passed in, and reports the tapped
 * node to the host activity. getInstance stores the code and type as arguments. onCreate reads
 * them before onCreateView starts the background load. Loaded arrays are kept in static fields
 * shared by every instance, so after a successful load later dialogs reuse them. A tap passes the
 * type and node to the activity if it implements OnItemSelectedListener, then dismisses.
 */
package com.pelrofen.camcard.enterprise.fragments;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.tianshu.base.BaseJsonObj;
import com.pelrofen.tianshu.enterpriseinfo.CompanyCapital;

import com.pelrofen.camcard.enterprise.util.CCEUtils;
import listener.OnItemSelectedListener;
import connection.api.TreeNode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SingleChooseDialogFragment extends DialogFragment implements AdapterView.OnItemClickListener{

    SingleChooseAdapter adapter;

    List items = new ArrayList();

    ListView listView;
    private String itemCode;
    private int type = 0;
    /**
     * Written from the AsyncTask's background thread. A null result is not cached, so the next
     * dialog tries the load again.
     */
    static TreeNode[] cachedRegions;
    static TreeNode[] cachedCapitals;

    public static SingleChooseDialogFragment getInstance(String code,int type){
        SingleChooseDialogFragment fragment = new SingleChooseDialogFragment();
        Bundle data = new Bundle();
        data.putString("EXTRA_CODE", code);
        data.putInt("EXTRA_TYPE", type);
        fragment.setArguments(data);
        return fragment;
    }

    /**
     * Reads the whole asset into memory in 1024-byte chunks and parses it as one JSON object. Any
     * IO or JSON error returns null, and the finally block closes both streams in every case.
     * toString decodes the bytes with the platform's default charset.
     */
    public static CompanyCapital[] loadCapitalFromLocal(Context context) {
        AssetManager assetManager = context.getAssets();
        InputStream is = null;
        ByteArrayOutputStream outputStream = null;
        try {
            is = assetManager.open("company_capital_cn.json");
            outputStream = new ByteArrayOutputStream();
            byte[] b = new byte[1024];
            while (true) {
                int num = is.read(b);
                if (num == -1) {
                    break;
                }
                outputStream.write(b, 0,num);
            }
            JSONObject json = new JSONObject(outputStream.toString());
            SingleData data = new SingleData(json);
            CompanyCapital[] capitals = data.data;
            return capitals;

        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try{
                    is.close();
                }catch (IOException e){
                    e.printStackTrace();
                }

            }
            if (outputStream != null) {
                try{
                    outputStream.close();
                }catch (IOException e){
                    e.printStackTrace();
                }
            }
        }
        return null;
    }
    /**
     * The list is hidden in onPreExecute and shown again in showItems, even when nothing loaded.
     * The activity is captured up front because the background step uses it off the main thread.
     * doInBackground only delegates to fetchItems, and onPostExecute to showItems.
     */
    void loadData(final String code,final int type){
        CardUtils.error("SingleChooseDialogFragment", "loadData itemCode="+ code);
        final FragmentActivity activity = getActivity();
        new AsyncTask(){

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                listView.setVisibility(View.GONE);
            }

            protected TreeNode[] fetchItems(Void... params) {
                if(type == 1){
                    if (cachedRegions == null){
                        cachedRegions = CardUtils.loadQXBRegion(activity);
                    }
                    return cachedRegions;
                }else{
                    if ( cachedCapitals == null) {
                        cachedCapitals = loadCapitalFromLocal(activity);
                    }
                    return cachedCapitals;
                }
            }

            protected void showItems(TreeNode[] items) {
                listView.setVisibility(View.VISIBLE);
                if(items == null){
                    return;
                }
                adapter.clear();
                adapter.addAll(items);
                adapter.notifyDataSetChanged();

                // pos is set to the index of the node whose code matches, so a match at the
                // third node leaves pos = 2. With no code or no match, pos stays -1. Regions pass
                // it on as is, while other types fall back to the first row.
                int pos = -1;
                if (!TextUtils.isEmpty(code)) {
                    for (int k = 0; k < items.length; k++) {
                        if(code.equals(items[k].getCode())){
                            pos = k;
                            break;
                        }
                    }
                }
                if(type == 1 || pos!=-1){
                    listView.setItemChecked(pos, true);
                }else {
                    pos = 0;
                    listView.setItemChecked(pos,true);
                }
                CardUtils.error("SingleChooseDialogFragment", "loadData pos="+ pos);
                // Scrolls the list so the checked row is in view.
                listView.setSelection(pos);
                super.onPostExecute(items);
            }

            @Override
            protected Object doInBackground(Object[] params) {
                return fetchItems((Void[]) params);
            }

            @Override
            protected void onPostExecute(Object o) {
                showItems((TreeNode[])o);
            }
        }.execute(new Void[0]);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.single_choose_layout,null);
        listView = (ListView)view.findViewById(R.id.lv_singlechoose);
        listView.setVisibility(View.GONE);
        // The resource id goes unused because getView inflates its own row layout.
        adapter = new SingleChooseAdapter(getActivity(), -1, items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        loadData(itemCode,type);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    public void dismissOrRemove() {
        if (getDialog() != null) {
            dismiss();
        }
    }

    /**
     * The arguments are read before super.onCreate. Without a bundle the code stays null and the
     * type stays 0, which loads capitals.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        if(bundle != null){
            itemCode = bundle.getString("EXTRA_CODE");
            type = bundle.getInt("EXTRA_TYPE");
        }
        super.onCreate(savedInstanceState);
    }
    /**
     * The untyped addAll forwards to the typed overload, which skips null arrays. Rows are
     * recycled through ViewHolder. Region padding is set only when a row is first inflated, which
     * is enough because a dialog's type never changes. Each row shows the node's toString.
     */
    class SingleChooseAdapter extends ArrayAdapter
    {
        @Override
        public void addAll(Object[] collection) {
            addAll((TreeNode[])collection);
        }

        public void addAll(TreeNode[] items){
            if(items != null){
                super.addAll(items);
            }
        }
        public SingleChooseAdapter(Context context, int i, List<TreeNode> list) {
            super(context, i, list);
        }

        @Override
        public View getView(int i, View view, ViewGroup viewgroup) {
            SingleChooseAdapter.ViewHolder holder;
            if (view == null) {
                view = View.inflate(getActivity(), R.layout.item_single_choose, null);
                holder = new SingleChooseAdapter.ViewHolder();
                holder.textView = (TextView) view.findViewById(R.id.tv_city);
                if(type == 1) {
                    holder.textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                    holder.textView.setPadding(CCEUtils.transformDpToPixel(24,getContext()),0,0,0);
                }
                view.setTag(holder);
            } else {
                holder = (SingleChooseAdapter.ViewHolder) view.getTag();
            }
            TreeNode item = (TreeNode)getItem(i);
            holder.textView.setText(item.toString());
            return view;
        }

        class ViewHolder {
            public TextView textView;
        }

    }
    /**
     * Holds the capital array parsed from the asset's JSON. loadCapitalFromLocal reads its data
     * field right after construction.
     */
    public static class SingleData extends BaseJsonObj {
        private static final long serialVersionUID = 7269834618790650894L;

        public CompanyCapital[] data;

        public SingleData(JSONObject obj) {
            super(obj);
        }
    }

    /**
     * The dialog closes after every tap, whether or not the activity listens for the selection.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        TreeNode itemChild = (TreeNode)adapterView.getItemAtPosition(i);
        CardUtils.error("SingleChooseDialogFragment", "onItemClick "
                + " itemChild.getCode()="+ itemChild.getCode());
        FragmentActivity activity = getActivity();
        if(activity instanceof OnItemSelectedListener){
            OnItemSelectedListener listener = (OnItemSelectedListener)activity;
            listener.onItemSelected(type,itemChild);
        }
        dismissOrRemove();
    }


}
