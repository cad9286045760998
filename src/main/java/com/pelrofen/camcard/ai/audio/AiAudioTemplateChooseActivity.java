/*
 * Lets the user pick an AI audio summary template from a horizontal category strip above a
 * two-column template grid. On creation it loads all categories once, selects the first and shows
 * its templates. Choosing a category marks it selected, swaps the grid to that category's template
 * list and scrolls the strip to center it. Tapping a template fetches its preview for the selected
 * category behind a loading dialog, then opens the preview screen for a result. An OK result from
 * the preview closes this screen too.
 */
package com.pelrofen.camcard.ai.audio;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelrofen.actionbar.ActionBarActivity;
import com.pelrofen.actionbar.manager.EdgeToEdgeManager;
import com.pelrofen.camcard.ai.audio.adapter.AiAudioCategoryAdapter;
import com.pelrofen.camcard.ai.audio.adapter.AiAudioTemplateAdapter;
import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.logagent.LogAgent;
import com.pelrofen.tianshu.ai.AiAudioCategoryListData;
import com.pelrofen.widget.LoadingDialogFragment;

import aiaudio.AiAudioHelper;
import app.timer.CategoryListCallback;
import app.timer.StringCallback;
import app.util2.ToastUtils;

public class AiAudioTemplateChooseActivity extends ActionBarActivity {

    private RecyclerView categoryList;
    private RecyclerView templateList;

    /**
     * Holds the selected category; its id is read when a template is tapped, both for the preview
     * query and for the extra passed on.
     */
    private AiAudioCategoryAdapter categoryAdapter;
    private AiAudioTemplateAdapter templateAdapter;

    /**
     * Entry mode taken from the launch intent in loadData, 0 when absent; it is only forwarded to
     * the preview screen.
     */
    private int enterType;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_ai_audio_template_choose);
        LogAgent.pageView("CCB_AISummaryTemplate");
        // initView must run before loadData, because the load callback writes straight into both
        // adapters.
        initView();
        loadData();
    }

    private void initView() {
        templateList = (RecyclerView) findViewById(R.id.rv_template);

        categoryList = (RecyclerView) findViewById(R.id.rv_category);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        manager.setOrientation(LinearLayoutManager.HORIZONTAL);
        categoryList.setLayoutManager(manager);
        // Gives every item except the first a 12dp left gap, so items are spaced without a leading
        // margin; computeCenterOffset assumes the same 12dp gap.
        categoryList.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                if (parent.getChildAdapterPosition(view) != 0) {
                    outRect.left = ToastUtils.dp2px(12.0F);
                }
            }
        });

        templateAdapter = new AiAudioTemplateAdapter();
        // This listener reads categoryAdapter, which is assigned further down; that works because
        // it only runs on a tap, after initView has finished.
        templateAdapter.setListener((position, id) -> {
            LogAgent.action("CCB_AISummaryTemplate", "click_view_template_detail", null);
            LoadingDialogFragment loadingDialogFragment = LoadingDialogFragment.Companion.newInstance();
            loadingDialogFragment.show(getSupportFragmentManager(), "dialog_fragment_loading");
            AiAudioHelper.queryAiAudioTemplatePreview(AiAudioTemplateChooseActivity.this, id, categoryAdapter.getSelectedCategoryId(), new StringCallback() {
                @Override
                public void onFailure() {
                    // On failure the dialog is closed and the user stays on this screen.
                    loadingDialogFragment.dismissAllowingStateLoss();
                }

                @Override
                public void onSuccess(String response) {
                    // dismissAllowingStateLoss avoids the exception a plain dismiss throws if the
                    // reply arrives after the activity saved its state.
                    loadingDialogFragment.dismissAllowingStateLoss();
                    Intent intent = new Intent(AiAudioTemplateChooseActivity.this, AiAudioTemplatePreviewActivity.class);
                    intent.putExtra("EXTRA_TEMPLATE_ID", id);
                    intent.putExtra("EXTRA_CATEGORY_ID", categoryAdapter.getSelectedCategoryId());
                    intent.putExtra("EXTRA_PREVIEW_HTML", response);
                    intent.putExtra("EXTRA_CHOOSE_TEMPLATE_ENTER_TYPE", enterType);
                    // Request code 35 is the one onActivityResult checks before finishing.
                    startActivityForResult(intent, 35);
                }
            });
        });
        categoryAdapter = new AiAudioCategoryAdapter();
        categoryList.setAdapter(categoryAdapter);
        categoryAdapter.setOnCategoryClickListener((position, category) -> {
            LogAgent.action("CCB_AISummaryTemplate", "click_switch_template_type", null);
            // Selection is updated before the grid data, so the highlighted category and the shown
            // templates stay in step.
            categoryAdapter.setSelected(position);
            //更新模板数据
            templateAdapter.setData(category.category_list);
            centerCategoryAt(position);
        });
        // Two-column grid for templates; the category strip above uses a horizontal linear layout.
        templateList.setLayoutManager(new GridLayoutManager(this, 2));
        templateList.setAdapter(templateAdapter);
    }

    private void loadData() {
        if (getIntent() != null) {
            enterType = getIntent().getIntExtra("EXTRA_CHOOSE_TEMPLATE_ENTER_TYPE", 0);
        }
        // Requests every category with "all"; on failure nothing happens and both lists stay
        // empty.
        AiAudioHelper.queryAiAudioTemplates(AiAudioTemplateChooseActivity.this, "all", new CategoryListCallback() {
            @Override
            public void onSuccess(AiAudioCategoryListData categoryListData) {
                categoryAdapter.setData(categoryListData.data.list);
                // The first category is selected only when the list is non-empty; an empty list
                // leaves the grid empty.
                if (categoryListData.data.list.length > 0) {
                    categoryAdapter.setSelected(0);    //选中第一个
                    templateAdapter.setData(categoryListData.data.list[0].category_list);
                }
            }

            @Override
            public void onFailed() {
            }
        });
    }

    // 计算滚动偏移的辅助方法
    private int computeCenterOffset(int position, int viewportWidth) {
        if (categoryList.getChildCount() > 0) {
            // 获取第一个子视图的宽度
            View firstChild = categoryList.getChildAt(0);
            if (firstChild != null) {
                int childWidth = firstChild.getWidth();
                // 计算目标位置
                int targetScrollX = position * (childWidth + ToastUtils.dp2px(12.0F)); // 加上间距
                // 计算居中所需的偏移量
                return targetScrollX - (viewportWidth / 2) + (childWidth / 2);
            }
        }
        return 0;
    }

    /**
     * Centers in two steps: smoothScrollToPosition brings the item on screen, then a posted check
     * measures the real view and scrolls by the distance between its left edge and the left edge
     * it would have when centered.
     */
    private void centerCategoryAt(int position) {
        if (categoryList.getLayoutManager() instanceof LinearLayoutManager) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) categoryList.getLayoutManager();

            // 获取屏幕宽度
            int screenWidth = getResources().getDisplayMetrics().widthPixels;

            // 计算目标偏移量
            int targetOffset = computeCenterOffset(position, screenWidth);

            // 平滑滚动到目标位置
            categoryList.smoothScrollToPosition(position);

            // 使用post确保在滚动后执行精确定位
            categoryList.post(() -> {
                View selectedView = layoutManager.findViewByPosition(position);
                // If the item is not laid out when the posted check runs, findViewByPosition
                // returns null and no correction is made.
                if (selectedView != null) {
                    int itemWidth = selectedView.getWidth();
                    // 计算需要额外滚动的距离
                    int itemLeft = selectedView.getLeft();
                    // Example: screen 1080, item 200 wide with left edge 900 gives 900 - 440 =
                    // 460, so the strip scrolls 460px and the item ends up spanning 440 to 640.
                    int offset = itemLeft - (screenWidth - itemWidth) / 2;

                    // 平滑滚动到准确位置
                    categoryList.smoothScrollBy(offset, 0);
                }
            });
        }
    }

    @Override
    protected EdgeToEdgeManager.BarStyle getStatusBarStyle() {
        return EdgeToEdgeManager.BarStyle.WHITE;
    }

    @Override
    protected boolean useNewToolBar() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result for request 35 closes this screen; any other result keeps it open so
        // the user can choose again.
        if (requestCode == 35 && resultCode == Activity.RESULT_OK) {
            finish();
        }
    }
}
