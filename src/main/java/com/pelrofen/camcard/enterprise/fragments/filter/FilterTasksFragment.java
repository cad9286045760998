package com.pelrofen.camcard.enterprise.fragments.filter;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.cardholder.FilterInfoHolder;

import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.camcard.enterprise.fragments.StaffListFragment;
import com.pelrofen.camcard.sales.api.TagInfo;

import org.greenrobot.eventbus.EventBus;

@Deprecated
public class FilterTasksFragment extends Fragment implements View.OnClickListener{

	public static final int SELECT_MY_TASK = 0;
	public static final int SELECT_DISTRIBUTION_TASK = 1;
	public static final int SELECT_SUBORDINATE_TASK = 2;
	
	View myTaskItem,distributionItem,subordinateItem;
	TextView myTaskText,distributionText,subordinateText;
	/**
	 * There are only two check icons, so the subordinate row shows its selection by text colour
	 * alone.
	 */
	ImageView myTaskSelected,distributionSelected;
	
	/**
	 * Gives the chosen row's text the highlight colour and the other rows the default colour. Any
	 * value other than the three constants changes nothing.
	 */
	private void updateSelection(int type){
		if(type == SELECT_MY_TASK){
			myTaskText.setTextColor(getResources().getColor(R.color.color_1d7ff0));
			myTaskSelected.setVisibility(View.VISIBLE);
			distributionText.setTextColor(getResources().getColor(R.color.color_212121));
			distributionSelected.setVisibility(View.GONE);
			subordinateText.setTextColor(getResources().getColor(R.color.color_212121));
		}else if(type == SELECT_DISTRIBUTION_TASK){
			myTaskText.setTextColor(getResources().getColor(R.color.color_212121));
			myTaskSelected.setVisibility(View.GONE);
			distributionText.setTextColor(getResources().getColor(R.color.color_1d7ff0));
			distributionSelected.setVisibility(View.VISIBLE);
			subordinateText.setTextColor(getResources().getColor(R.color.color_212121));
		}else if (type == SELECT_SUBORDINATE_TASK) {
			myTaskText.setTextColor(getResources().getColor(R.color.color_212121));
			myTaskSelected.setVisibility(View.GONE);
			distributionText.setTextColor(getResources().getColor(R.color.color_212121));
			distributionSelected.setVisibility(View.GONE);
			subordinateText.setTextColor(getResources().getColor(R.color.color_1d7ff0));
		}
	}

	private void initView(View view){
		myTaskItem = view.findViewById(R.id.my_task_item);
		myTaskItem.setOnClickListener(this);
		distributionItem = view.findViewById(R.id.my_distribution_item);
		distributionItem.setOnClickListener(this);
		subordinateItem = view.findViewById(R.id.my_subordinate_task_item);
		subordinateItem.setOnClickListener(this);
		
		myTaskText = (TextView) view.findViewById(R.id.tv_my_task_item);
		distributionText = (TextView) view.findViewById(R.id.tv_my_distribution_item);
		subordinateText = (TextView) view.findViewById(R.id.tv_subordinate_task);
		myTaskSelected = (ImageView) view.findViewById(R.id.iv_my_task_item_selected);
		distributionSelected = (ImageView) view.findViewById(R.id.iv_my_distribution_item_selected);
		
		// The highlight always starts on my tasks, whatever filter was chosen before.
		updateSelection(SELECT_MY_TASK);
	}
	
	@Override
	public void onClick(View view) {
		int id = view.getId();
		if(id == R.id.my_task_item){
			// The highlight is updated just before the activity is asked to finish.
			EventBus.getDefault().post(new FilterInfoHolder(new TagInfo(getString(R.string.c_my_task),-2L)));
			updateSelection(SELECT_MY_TASK);
			if (!CardUtils.isActivityDestroyed(getActivity())) {
                getActivity().finish();
            }
		}else if(id == R.id.my_distribution_item){
			EventBus.getDefault().post(new FilterInfoHolder(new TagInfo(getString(R.string.c_my_distribution_task), -6L)));
			updateSelection(SELECT_DISTRIBUTION_TASK);
			if (!CardUtils.isActivityDestroyed(getActivity())) {
                getActivity().finish();
            }
		}else if (id == R.id.my_subordinate_task_item) {
			// Passes type, selection mode and title as extras to the staff list screen. This
			// activity is not finished, so the highlight moves to the subordinate row.
			Intent intent = new Intent(getActivity(),StaffListFragment.Activity.class);
			intent.putExtra("EXTRA_TYPE", StaffListFragment.TYPE_SUBORDINATE);
			intent.putExtra("EXTRA_SELECT_TYPE", StaffListFragment.SELECT_TYPE_TASK);
			intent.putExtra("EXTRA_ACTIVITY_TITLE", getString(R.string.c_my_subordiante_task));
			startActivity(intent);
			updateSelection(SELECT_SUBORDINATE_TASK);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflates against the container without attaching, so the layout params apply and the
		// fragment manager adds the view itself.
		View view = inflater.inflate(R.layout.fragment_filter_tasks, container,false);
		initView(view);
		return view;
	}

}
