/*
 * Lets the user recognize contact details from email signature text, taken from an incoming share
 * or from the clipboard, using BCREngine.RecogSignature. On success it opens EditContactActivity2
 * with the parsed card, forwarding the group and my-card flags from its own launch intent.
 * Recognize and Discard clicks are both handled in onClick.
 */
package com.pelrofen.camcard;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.pelrofen.actionbar.ActionBarActivity;
import com.pelrofen.nativelib.BCREngine;

public class EmailSignatureRecognizeActivity extends ActionBarActivity implements
        View.OnClickListener {

    private static final String TAG = "EmailSignatureRecognizeActivity";

    private static final int MAX_WORDS = 2000;
    private EditText editText;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        CardUtils.setOrientation(this);

        if (CardUtils.isTabletDevice(this)) {
            // On tablets, the window is given dialog styling.
            wrapDialog(getWindow());
        }

        setContentView(R.layout.email_signature_recognize);

        editText = (EditText) findViewById(R.id.email_signature_text);
        Button recognizeBtn = (Button) findViewById(R.id.emailRecgButton);
        Button cancleBtn = (Button) findViewById(R.id.emailDiscardButton);

        recognizeBtn.setOnClickListener(this);
        cancleBtn.setOnClickListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The field is filled only while it is blank, so text the user has already edited survives
        // later onStart calls. A shared EXTRA_TEXT takes priority over the clipboard.
        if (editText.getText().toString().trim().length() <= 0) {
            String str = getIntent().getStringExtra(Intent.EXTRA_TEXT);
            if (str != null) {
                editText.setText(str);
            } else {
                ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                if (cmb.hasText()) {
                    str = cmb.getText().toString();
                    editText.setText(str);
                }
            }
            // Selecting all the text lets the user's first keystroke replace the prefilled text.
            editText.setSelection(0, editText.getText().length());
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.emailRecgButton) {
            String signaText = editText.getText().toString().trim();
            // The limit counts characters of the trimmed text, not words, so a length of 2000 or
            // more is rejected with a toast.
            if (signaText.length() >= MAX_WORDS) {
                Toast.makeText(EmailSignatureRecognizeActivity.this,
                        R.string.qrcode_content_too_long, Toast.LENGTH_LONG).show();
            } else {
                try {
                    BCREngine.ResultCard result = new BCREngine.ResultCard();
                    int suc = BCREngine.RecogSignature(signaText, result);
                    // Only a return value of 0 counts as success; any other code shows the
                    // recognition error.
                    if (suc == 0) {
                        Intent mInten = this.getIntent();
                        Intent intent = new Intent(this, EditContactActivity2.class);
                        intent.putExtra("group_id",
                                mInten.getLongExtra("group_id", -1));
                        intent.putExtra("edit_contact_from",
                                4);
                        intent.putExtra("add_my_card", 
                                mInten.getBooleanExtra("add_my_card", false));
                        intent.putExtra("result_card_object", result);
                        startActivity(intent);
                        // This screen finishes, so Back from the editor does not return to it.
                        finish();
                    } else {
                        Toast.makeText(this, R.string.c_signature_msg_recog_error,
                                Toast.LENGTH_LONG).show();
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    Toast.makeText(this, R.string.c_signature_msg_recog_error,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.emailDiscardButton) {
            finish();
        }
    }

}
