/*
 * Shows a bottom sheet with a two-column grid of AI audio templates, lets the user pick one, and
 * then either posts the choice or opens a full template chooser screen. newInstance has to be used
 * because it puts the templates, categoryId, enterType and a starting templateId on the instance
 * before the view exists, and onViewCreated reads those fields. Tapping a grid item moves the
 * selection and overwrites templateId. Generate posts an AiTemplateInfo built from enterType and
 * templateId on the default EventBus and closes the sheet.
 */
package com.pelrofen.camcard.ai.audio.view

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ai.AiTemplateInfo
import app.timer.ItemClickCallback
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.pelrofen.camcard.ai.audio.AiAudioTemplateChooseActivity
import com.pelrofen.camcard.ai.audio.adapter.AiAudioTemplateAdapter
import com.pelrofen.camcard.enterprise.R
import com.pelrofen.tianshu.ai.AiAudioCategoryListData
import org.greenrobot.eventbus.EventBus

class AiAudioTemplateDialogFragment : BottomSheetDialogFragment() {
    private var templates: Array<AiAudioCategoryListData.AiAudioTemplateData?>? = null
    var templateId: String? = null
    var categoryId: String? = null
    /**
     * Starts at 2 and is replaced by newInstance; it goes into both the chooser intent extra and
     * the posted AiTemplateInfo.
     */
    var enterType: Int = 2
    private var mTvViewAll: TextView? = null
    private var mAdapter: AiAudioTemplateAdapter? = null

    override fun getTheme(): Int {
        return R.style.BottomSheetDialog_Material3
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val root = inflater.inflate(R.layout.dialog_ai_audio_template_fragment, container, false)
        mTvViewAll = root.findViewById(R.id.mTvViewAll)
        root.findViewById<ImageView>(R.id.mIvClose).setOnClickListener { onCloseClicked(it) }
        mTvViewAll?.setOnClickListener { onViewAllClicked(it) }
        return root
    }

    override fun onStart() {
        super.onStart()
        view?.let {
            val parent = it.parent as View
            val behavior = BottomSheetBehavior.from(parent)
            // Setting the peek height to the measured height, expanding the sheet and skipping the
            // collapsed state makes the whole sheet open at once, so a drag down hides it rather
            // than stopping at a partial height.
            behavior.peekHeight = it.measuredHeight
            behavior.state = BottomSheetBehavior.STATE_EXPANDED
            behavior.skipCollapsed = true
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val mRvTemplate: RecyclerView = view.findViewById(R.id.mRvTemplate)
        val mTvGenerate: TextView = view.findViewById(R.id.mTvGenerate)

        mRvTemplate.layoutManager = GridLayoutManager(requireActivity(), 2)
        mAdapter = AiAudioTemplateAdapter()
        mRvTemplate.adapter = mAdapter
        templates?.let {
            mAdapter?.setData(it)
        }
        // Highlights position 0 so the grid matches the templateId that newInstance took from the
        // first template.
        mAdapter?.setSelected(0)
        mAdapter?.setListener(object : ItemClickCallback {
            override fun onClick(position: Int, data: String?) {
                mAdapter?.setSelected(position)
                // Stores the string the adapter hands back for the tapped item, which Generate
                // then posts.
                templateId = data
            }
        })

        mTvGenerate.setOnClickListener { onGenerateClicked(it) }
    }

    private fun onCloseClicked(v: View) {
        dismissAllowingStateLoss()
    }

    private fun onViewAllClicked(v: View) {
        val content = Intent(requireActivity(), AiAudioTemplateChooseActivity::class.java)
        content.putExtra("EXTRA_CHOOSE_TEMPLATE_ENTER_TYPE", enterType)
        // Starts the chooser with request code 35 and the enter type as an extra, then the sheet
        // closes straight away.
        startActivityForResult(
            content,
            35
        )
        dismissAllowingStateLoss()
    }

    private fun onGenerateClicked(v: View) {
        EventBus.getDefault()
            .post(AiTemplateInfo(enterType, templateId ?: "basic"))
        dismissAllowingStateLoss()
    }

    companion object {
        const val TAG = "dialog_ai_audio_template"
        fun newInstance(
            templateData: Array<AiAudioCategoryListData.AiAudioTemplateData?>,
            categoryId: String,
            enterType: Int
        ): AiAudioTemplateDialogFragment {
            return AiAudioTemplateDialogFragment().apply {
                this.templates = templateData
                this.categoryId = categoryId
                // Reads the first template's summary_template_id; a null first element or a null
                // id gives "basic".
                this.templateId = this.templates?.get(0)?.summary_template_id
                    ?: "basic"
                this.enterType = enterType
            }
        }
    }
}
