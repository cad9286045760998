/*
 * Shows the string passed as "extra_data" and, when the text view is tapped, opens it as a
 * browsable ACTION_VIEW intent; a missing or empty string closes the screen at once.
 */
package com.pelrofen.camcard.enterprise;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.pelrofen.actionbar.ActionBarActivity;

public class QRCodeResultActivity extends ActionBarActivity
{
    /**
     *二维码的内容
     */
    private String data;

    private TextView invokeWebView;

    private TextView webDetailText;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_result);
        data = getIntent().getStringExtra("extra_data");
        // Returning right after finish() skips the view setup.
        if (data == null || data.length() == 0)
        {
            finish();
            return;
        }
        invokeWebView = findViewById(R.id.tv_invoke_web);
        webDetailText = findViewById(R.id.tv_web_detail);
        webDetailText.setText(data);
        invokeWebView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If no activity handles the parsed URI, startActivity throws and the screen
                // closes instead of the app crashing.
                try {
                    Uri uri = Uri.parse(data);
                    Intent intent=new Intent(Intent.ACTION_VIEW, uri);
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } catch (Exception e) {
                    finish();
                }
            }
        });

    }
}
