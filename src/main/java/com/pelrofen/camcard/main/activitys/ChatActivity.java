/*
 * A chat screen that lets the user choose a recipient by uid or by e-mail address, type a line of
 * text, and send it through TianShuAPI. Sending runs on a worker thread, and the sent text is then
 * appended to an on-screen list. Two fields are shared across threads and callbacks. The recipient
 * uid is written by the dialog or by LoadUid on the UI thread and read by the send thread. msgList
 * backs the list adapter and is changed only on the UI thread. init must run after setContentView,
 * because it needs mMessageList.
 */
package com.pelrofen.camcard.main.activitys;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrofen.actionbar.ActionBarActivity;
import app.res.DialogHelper;
import com.pelrofen.camcard.R;
import com.pelrofen.tianshu.TianShuAPI;
import com.pelrofen.tianshu.base.BaseException;
import com.pelrofen.tianshu.message.Message;
import com.pelrofen.tianshu.message.MessageModule;
import com.pelrofen.tianshu.message.MsgClientSendMsgReq;
import com.pelrofen.tianshu.message.data.CmdMessage;
import android.text.TextUtils;

import java.util.ArrayList;

public class ChatActivity extends ActionBarActivity implements View.OnClickListener {

    protected static final String TAG = "ChatActivity";

    public static final String EXTRA_UID = "ChatActivity.UID";
    public static final String EXTRA_MSG = "ChatActivity.MSG";

    String uid;

    TextView mInputBox;
    TextView mUser;
    ListView mMessageList;
    ArrayList<String> msgList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reads the extra keyed "UID"; uid stays null when the intent lacks it, until the dialog
        // sets it.
        uid = getIntent().getStringExtra("UID");

        setContentView(R.layout.chat_activity);
        findViewById(R.id.btn_add_user).setOnClickListener(this);
        findViewById(R.id.btn_send).setOnClickListener(this);
        mUser = (TextView)findViewById(R.id.label_user);
        mMessageList = (ListView)findViewById(R.id.list_view);
        mInputBox = (TextView)findViewById(R.id.box_input);
        init();
    }

    void init() {
        msgList = new ArrayList<String>();

        // The adapter wraps msgList itself, so adding to msgList and calling notifyDataSetChanged
        // is enough to refresh the list.
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, msgList);
        mMessageList.setAdapter(adapter);
    }

    @Override
    public void onClick(View v) {
        int vid = v.getId();
        if (vid == R.id.btn_add_user) {
            final EditText box = new EditText(this);
            // The dialog is prefilled with the current recipient so it can be edited rather than
            // retyped.
            box.setText(uid);
            new DialogHelper.Builder(this).setView(box)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    final String user = box.getText().toString();
                    // An e-mail address is resolved to a uid first
                    if (user.contains("@")) {
                        // The lookup runs off the UI thread, and uid keeps its old value until
                        // onPostExecute replaces it.
                        new LoadUid().execute(new String[]{user});
                    } else {
                        // Any other text, including an empty string, is taken as the uid as-is.
                        uid = user;
                        mUser.setText(uid);
                    }
                }
            }).create().show();
        } else if (vid == R.id.btn_send) {
            send();
        }
    }

    void send() {
        // The text is captured on the UI thread before the worker starts; empty input returns
        // without sending or touching the list.
        final String msg = mInputBox.getText().toString();
        if (TextUtils.isEmpty(msg)) {
            return;
        }
        // Any exception is printed and swallowed, so a failed send leaves the list unchanged and
        // shows nothing to the user.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final String CHANNEL = "CamCard";
                    MessageModule.getInstance(CHANNEL);
                    String myUid = TianShuAPI.getToken();
                    CmdMessage cmd = new CmdMessage(null, msg);
                    new MsgClientSendMsgReq(CHANNEL, myUid, new StringBuilder()
                        .append("Type:1\n")
                        .append("From:65674262\n")
                        .append("To:").append(uid).append('\n')
                        .append("Title:hi\n")
                        .append("Body:how are you\n").toString(), uid);
                    
                    ChatMessage m = new ChatMessage(msg);
                    // uid is read from the field here, not at tap time, so a recipient change made
                    // in between applies to this send.
                    TianShuAPI.sendMessage(uid, m);
                    // The list is updated only after sendMessage returns without throwing, and on
                    // the UI thread as the adapter requires.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            msgList.add(msg);
                            ((ArrayAdapter<?>) mMessageList.getAdapter()).notifyDataSetChanged();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * The wire text for a chat line. For text "hi", format returns three CRLF-terminated lines,
     * the last being "Message:hi\r\n".
     */
    static class ChatMessage extends Message {

        final String text;

        public ChatMessage(String text) {
            super(0, 0L, "CamCard");
            this.text = text;
        }

        @Override
        public String format() {
            StringBuilder sb = new StringBuilder();
            // Each line ends with CRLF; the Message line carries the typed text.
            sb.append("Type:5\r\n");
            sb.append("Card_URL:www.baiduc.om\r\n");
            sb.append("Message:").append(text).append("\r\n");
            return sb.toString();
        }
    }

    class LoadUid extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... params) {
            // uid stays null when the query throws, and onPostExecute then stores null as the
            // recipient and clears the label.
            String uid = null;
            String email = params[0];
            try {
                uid = TianShuAPI.getAccountAPI().queryUser("email", email);
            } catch (BaseException e) {
                e.printStackTrace();
            }
            return uid;
        }
        
        @Override
        protected void onPostExecute(String result) {
            // Runs on the UI thread and writes the activity's uid field; the local uid in
            // doInBackground only shadows it.
            uid = result;
            mUser.setText(uid);
        }
        
    }
}
