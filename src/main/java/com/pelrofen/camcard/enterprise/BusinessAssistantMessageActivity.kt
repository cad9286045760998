/*
 * Screen listing business assistant messages. On creation it calls
 * MessageUtil.updateMessageStatusByType for type "12" and then fills a BusinessMessageAdapter with
 * one fixed item of type 0. The adapter draws that item as the incoming-call entry.
 */
package com.pelrofen.camcard.enterprise

import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.files.MessageUtil
import app.message.BusinessMessageItem
import com.pelrofen.actionbar.ActionBarActivity
import com.pelrofen.actionbar.manager.EdgeToEdgeManager
import com.pelrofen.camcard.enterprise.adapter.BusinessMessageAdapter

class BusinessAssistantMessageActivity : ActionBarActivity() {
    private var mAdapter: BusinessMessageAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_business_assistant_message)
        initView()
    }

    private fun initView() {
        MessageUtil.updateMessageStatusByType(this, "12")

        val mRvMessage: RecyclerView = findViewById(R.id.rv_message)
        mRvMessage.layoutManager = LinearLayoutManager(this)
        mAdapter = BusinessMessageAdapter()
        mRvMessage.adapter = mAdapter
        loadMessageList()
    }

    private fun loadMessageList() {
        val list = ArrayList<BusinessMessageItem>()
        // Type 0 is the only type that BusinessMessageAdapter fills in, so this one item is the
        // whole list.
        list.add(BusinessMessageItem(0))
        mAdapter?.setData(list)
    }

    // 沉浸式式状态栏风格
    override fun getStatusBarStyle(): EdgeToEdgeManager.BarStyle {
        return EdgeToEdgeManager.BarStyle.WHITE
    }

    /**
     * Returning true opts this screen into the new toolbar from ActionBarActivity.
     */
    override fun useNewToolBar(): Boolean {
        return true
    }
}
