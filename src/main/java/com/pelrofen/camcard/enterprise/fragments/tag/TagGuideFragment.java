/*
 * Shows a card's business-record entry and its company tags, and animates the tag bar between a
 * wide state and a narrow state. onCreate takes the vcf id and tags from the arguments or, after
 * recreation, the note and tags from the saved state. onCreateView measures both widths, wires the
 * click targets and fills the labels. Clicks open a tag picker (request 200) or the record editor
 * (request 201), and their results replace companyTags or noteInfo and refresh the labels. The tag
 * toggle runs animateCollapse or animateExpand, whose listeners disable the button during the run
 * and flip tagItemExpanded when it ends.
 */
package com.pelrofen.camcard.enterprise.fragments.tag;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.camcard.enterprise.fragments.record.AddRecordActivity;
import com.pelrofen.camcard.sales.api.NoteInfo;
import com.pelrofen.camcard.sales.api.TagInfo;
import com.pelrofen.logagent.LogAgent;

import java.util.ArrayList;
import java.util.Iterator;

import aiaudio.AudioRecorderManager;

import app.util2.ToastUtils;

public class TagGuideFragment extends Fragment implements View.OnClickListener{

	private TextView titleView = null;
	private TextView companyTagView = null;
	private View tagsContainer = null;
	private View addTagsLayout = null;
	private View addTagButton = null;
	private AlphaAnimation fadeInAnimation = null;
	private AlphaAnimation fadeOutAnimation = null;
	/**
	 * Placeholder widths until onCreateView replaces them with the screen width minus two gap
	 * paddings and with the tag-container dimension; both resize animations interpolate between
	 * these two values.
	 */
	private int expandedWidth = 1024;
	private int collapsedWidth = 768;
	/**
	 * True while the tag bar is wide. Only the animation end listeners set it, so onClick chooses
	 * expand or collapse from the state left by the last finished animation.
	 */
	private boolean tagItemExpanded = true;
	
	private NoteInfo noteInfo = null;
	/**
	 * Raw list of TagInfo items: updateTexts iterates it as TagInfo, and it is exchanged with the
	 * tag picker under EXTRA_TAGS.
	 */
	private ArrayList companyTags = null;
	private String vcfId = null;
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results other than RESULT_OK are ignored, so cancelling either screen keeps the current
		// note and tags.
		if (resultCode == Activity.RESULT_OK) {
			if(requestCode == 200) {
				if(data != null) {
					ArrayList tags = (ArrayList) data.getSerializableExtra("EXTRA_TAGS");
					// A result without EXTRA_TAGS keeps the previous tags instead of clearing
					// them.
					if(tags != null) {
						companyTags = tags;
						updateTexts();
					}
				}
			} else if( requestCode == 201) {
				if(data != null) {
					// Unlike the tag branch, a missing note extra sets noteInfo to null, which
					// switches the title back to the add label.
					noteInfo = (NoteInfo) data.getSerializableExtra("EXTRA_NOTE_INFO");
					updateTexts();
				}
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}


    @Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.iv_add_tag) {
			// 点击添加标签按钮
			LogAgent.action("CCB_RecogResultEdit",
					"click_card_tag", null);
			// A wide bar collapses and a narrow one expands; the button is disabled while either
			// animation runs, which blocks a second tap mid-run.
			if (tagItemExpanded) {
				animateCollapse(tagsContainer, addTagsLayout, addTagButton);
			} else {
				animateExpand(tagsContainer, addTagsLayout, addTagButton);
			}
		} else if (id == R.id.container_company_tag) {
			LogAgent.action("CCB_RecogResultEdit",
					"click_add_new_tag", null);
			openTagSelect();
		} else if (id == R.id.container_note_info) {
			// While the shared audio recorder is recording, the record editor is not opened and a
			// toast is shown instead.
			if(AudioRecorderManager.getInstance().isRecording()) {
		        ToastUtils.showToast(R.string.ccb_146_record_add_recording_toast, false);
			} else {
				LogAgent.action("CCB_RecogResultEdit",
						"click_add_negotiation_record", null);
				openAddRecord();
			}
		}
	}
    @Override
    public void onCreate(Bundle savedInstanceState) {
    		super.onCreate(savedInstanceState);
    		Bundle args = getArguments();
    		if(args != null) {
    			vcfId = args.getString("EXTRA_VCF_ID");
    		}
    		// A fresh start has no note yet and takes its tags from the arguments. A restore reads
    		// both values that onSaveInstanceState wrote under the same keys. The vcf id always
    		// comes from the arguments.
    		if(savedInstanceState == null) {
    			noteInfo = null;
    			if(args != null) {
    				companyTags = (ArrayList) args.getSerializable("EXTRA_COMPANY_TAGS");
    			}
    		} else {
    			noteInfo = (NoteInfo) savedInstanceState.getSerializable("EXTRA_NOTE_INFO");
    			companyTags = (ArrayList) savedInstanceState.getSerializable("EXTRA_COMPANY_TAGS");
    		}
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		int margin = getResources().getDimensionPixelSize(R.dimen.widget_gap_padding);
		// Example: a 1080 px wide screen with a 16 px gap gives an expanded width of 1080 - 32 =
		// 1048 px.
		expandedWidth = metrics.widthPixels - margin * 2;
		collapsedWidth = getResources().getDimensionPixelSize(R.dimen.captureconfirm_tag_container_size);
		
		View v = inflater.inflate(R.layout.fg_tag_guide, null);
		// Shared fades for the tag container. animateCollapse and animateExpand attach new
		// listeners to them on each run, replacing the earlier ones.
		fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
		fadeInAnimation.setDuration(400);
		fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
		fadeOutAnimation.setDuration(400);
		
		tagsContainer = v.findViewById(R.id.container_tags);
		addTagsLayout = v.findViewById(R.id.layout_add_tags);
		addTagButton = v.findViewById(R.id.iv_add_tag);
		addTagButton.setOnClickListener(this);
		titleView = (TextView) v.findViewById(R.id.tv_note_info);
		companyTagView = (TextView) v.findViewById(R.id.tv_company_tag);
		v.findViewById(R.id.container_note_info).setOnClickListener(this);
		v.findViewById(R.id.container_company_tag).setOnClickListener(this);
		// The labels come from the state set in onCreate, so a restored fragment shows its saved
		// note and tags at once.
		updateTexts();
		return v;
	}


	/**
	 * Shrinks o from expandedWidth to collapsedWidth over 400 ms while fading it out. When the
	 * fade starts, the button is disabled, the add-tags layout is shown and fades out, and the
	 * button icon fades in. When the fade ends, the layout becomes invisible and the button
	 * visible. The end of the width animation re-enables the button and records the collapsed
	 * state.
	 */
	private synchronized void animateCollapse(final View o, final View layout, final View button) {
		// false lets each child keep its own interpolator: the width change decelerates while the
		// fade keeps its own curve.
		AnimationSet as = new AnimationSet(false);
		Animation a = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				ViewGroup.LayoutParams params = o.getLayoutParams();
				int value = 0;
				// The last frame is pinned to the exact target because the int cast below
				// truncates. Example: with expanded 1048 and collapsed 200, at time 0.5 the width
				// is 1048 - 848 * 0.5 = 624.
				if(interpolatedTime == 1) {
					value = collapsedWidth;
				} else {
					value = (int) (expandedWidth - ((expandedWidth - collapsedWidth) * interpolatedTime));
				}
				params.width = value;
				// Changing LayoutParams alone does not resize the view; requestLayout applies the
				// new width on every frame.
				o.requestLayout();
			}
		};

		a.setDuration(400);
		a.setInterpolator(new DecelerateInterpolator());
		a.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				tagItemExpanded = false;
				button.setEnabled(true);
			}
		});
		as.addAnimation(fadeOutAnimation);
		as.addAnimation(a);
		fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				button.setEnabled(false);
				layout.setVisibility(View.VISIBLE);
				fadeIcon((ImageView)button, R.drawable.icon_edit_tag, false);
				fadeView(layout, true);
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				layout.setVisibility(View.INVISIBLE);
				button.setVisibility(View.VISIBLE);
			}
		});
		o.startAnimation(as);
	}


	/**
	 * Mirror of animateCollapse: grows o from collapsedWidth to expandedWidth while fading it in.
	 * When the width animation starts, the button is disabled, its icon fades out and the add-tags
	 * layout fades in. bindFadeInListener then shows the layout at the start and, at the end,
	 * re-enables and hides the button and records the expanded state.
	 */
	private synchronized void animateExpand(final View o, final View layout, final View button) {
		AnimationSet as = new AnimationSet(false);
		Animation a = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				ViewGroup.LayoutParams params = o.getLayoutParams();
				int value = 0;
				if(interpolatedTime == 1) {
					value = expandedWidth;
				} else {
					// Example: with collapsed 200 and expanded 1048, at time 0.25 the width is 848
					// * 0.25 + 200 = 412; the last frame snaps to expandedWidth.
					value = (int) ((expandedWidth - collapsedWidth)  * interpolatedTime + collapsedWidth);
				}
				params.width = value;
				o.requestLayout();
			}
		};
		
		a.setDuration(400);
		a.setInterpolator(new DecelerateInterpolator());
		a.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				button.setEnabled(false);
				fadeIcon((ImageView)button, R.drawable.icon_edit_tag, true);
				fadeView(layout, false);
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				
			}
		});
		
		as.addAnimation(fadeInAnimation);
		as.addAnimation(a);
		
		// Must be bound before startAnimation so that this run's end, not an earlier listener,
		// sets the expanded state.
		bindFadeInListener(layout, button);
		
		o.startAnimation(as);
	}
	/**
	 * 打开添加标签的页面
	 */
	private void openTagSelect() {
		// 添加标签
		Intent intent = new Intent(getActivity(),
				TagSelectFragment2.Activity.class);
		// The current tags go out with EXTRA_TAG_NEED_SAVE false under request 200;
		// onActivityResult takes the returned EXTRA_TAGS.
		intent.putExtra("EXTRA_TAGS", companyTags);
		intent.putExtra("EXTRA_TAG_NEED_SAVE", false);
		startActivityForResult(intent, 200);

	}
	/**
	 * 打开记录新增页面
	 */
	private void openAddRecord() {
		Intent intent = new Intent(getActivity(),
				AddRecordActivity.class);
		// The editor receives the vcf id, the current note (null before the first add) and the
		// sync flag; its EXTRA_NOTE_INFO comes back under request 201.
		intent.putExtra("EXTRA_VCF_ID", vcfId);
		intent.putExtra("EXTRA_NOTE_INFO", noteInfo);
		intent.putExtra("KEY_ADD_RECORD_SYNC", true);
		startActivityForResult(intent, 201);
	}
	private void bindFadeInListener(final View layout, final View button) {
		fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				layout.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				button.setEnabled(true);
				button.setVisibility(View.INVISIBLE);
				tagItemExpanded = true;
			}
		});
	}
	/**
	 * Plays a 400 ms alpha animation on the icon: hide fades it out with deceleration, otherwise
	 * it fades in with acceleration.
	 */
	private void fadeIcon(ImageView iv, int resId, boolean hide) {
		AlphaAnimation fadeIn2 = new AlphaAnimation(0.0f, 1.0f);
		int duration = 400;
		fadeIn2.setDuration(duration);
		fadeIn2.setInterpolator(new AccelerateInterpolator());
		AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
		fadeOut.setDuration(duration);
		fadeOut.setInterpolator(new DecelerateInterpolator());
		if(hide) {
			iv.startAnimation(fadeOut);
		} else {
			iv.startAnimation(fadeIn2);
		}
		
	}
	/**
	 * fadeOut true runs the 1-to-0 alpha and false runs the 0-to-1 alpha, each for 400 ms; the
	 * callers' listeners set the view's visibility.
	 */
	private void fadeView(final View v, final boolean fadeOut) {
		AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
		int duration = 400;
		fadeIn.setDuration(duration);
		fadeIn.setInterpolator(new AccelerateInterpolator());
		final AlphaAnimation fadeOut2 = new AlphaAnimation(1.0f, 0.0f);
		fadeOut2.setDuration(duration);
		fadeOut2.setInterpolator(new DecelerateInterpolator());
		if(fadeOut) {
			v.startAnimation(fadeOut2);
		} else {
			v.startAnimation(fadeIn);
		}
		
	}
	/**
	 * The title shows the edit label when a note exists and the add label otherwise. Tags are
	 * joined with commas from each TagInfo's toString, so three tags give three texts separated by
	 * two commas. A null or empty list shows the input hint.
	 */
	private void updateTexts() {
		if(noteInfo != null) {
			titleView.setText(R.string.c_record_edit_business_activity_title);
		} else {
			titleView.setText(R.string.c_record_add_business_activity_title);
		}
		if(companyTags != null && companyTags.size() > 0) {
			StringBuilder text = new StringBuilder();
			for (Iterator<TagInfo> iterator = companyTags.iterator(); iterator.hasNext();) {
				TagInfo tagInfo = iterator.next();
				if(text.length() > 0) {
					text.append(",");
				}
				text.append(tagInfo.toString());
			}
			companyTagView.setText(text.toString());
		} else {
			companyTagView.setText(R.string.a_label_tag_input);
		}
	}
	/**
	 * Starts the collapse whatever tagItemExpanded is, so calling it on a narrow bar animates
	 * again from the expanded width.
	 */
	public synchronized void collapseTagItem() {
		animateCollapse(tagsContainer, addTagsLayout, addTagButton);
	}
	
	public boolean isExpandTagItem() {
		return tagItemExpanded;
	}
	public NoteInfo getNoteInfo() {
		return noteInfo;
	}

	public ArrayList<TagInfo> getCompany() {
		return companyTags;
	}
	/**
	 * False while a resize runs, because both animations disable the tag button at their start and
	 * re-enable it at their end.
	 */
	public boolean isViewEnable() {
		return addTagButton.isEnabled();
	}
	
	public void setViewVisibility(int visibility) {
		tagsContainer.setVisibility(visibility);
	}
	
    /**
     * Writes the note and tags under the keys that onCreate reads back on recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
    		super.onSaveInstanceState(outState);
    		outState.putSerializable("EXTRA_NOTE_INFO", noteInfo);
    		outState.putSerializable("EXTRA_COMPANY_TAGS", companyTags);
    }
}
