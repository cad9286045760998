/*
 * Dialog that shows a device id, read from the default shared preferences under the key "ID", and
 * lets the user cancel, email it or copy it. onCreateView loads the id and fills the title and
 * message, either from the EXTRA_TITLE and EXTRA_MESSAGE arguments or from default strings.
 * onClick handles the three buttons, and each of them closes the dialog.
 */
package com.pelrofen.camcard.enterprise.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.pelrofen.camcard.enterprise.R;

import com.pelrofen.camcard.enterprise.util.CCEUtils;

public class DeviceIdInfoFragment extends DialogFragment implements View.OnClickListener {

    private TextView cancelButton;
    private TextView sendEmailButton;
    private TextView copyButton;
    private TextView titleView;
    private TextView messageView;
    /**
     * Read in onCreateView before any button can be pressed; null when no "ID" preference is
     * stored.
     */
    String deviceId;

    public static final String EXTRA_TITLE = "EXTRA_TITLE";
    public static final String EXTRA_MESSAGE = "EXTRA_MESSAGE";

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_cancel) {
            dismiss();
        } else if (id == R.id.btn_send_email) {
            // ACTION_SENDTO with a bare mailto: URI limits the choice to email apps and leaves the
            // recipient empty; the id goes into the body through a string template.
            Intent it = new Intent(Intent.ACTION_SENDTO);
            Uri uri = Uri.parse("mailto:");
            it.setData(uri);
            it.putExtra(Intent.EXTRA_TEXT, getString(R.string.ccb1_8_16_device_ID_email_template, deviceId));

            CCEUtils.startActivityIntent(this, it, getString(R.string.card_category_sendmail_padding_str));
            dismiss();
        } else if (id == R.id.btn_copy) {
            final android.text.ClipboardManager cm = (android.text.ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
            // The toast appears only when the clipboard service was found, but the dialog closes
            // either way.
            if (cm != null) {
                cm.setText(deviceId);
                Toast.makeText(getActivity(), R.string.c_msg_copy_sucess, Toast.LENGTH_LONG).show();
            }
            dismiss();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Bundle args = getArguments();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        deviceId = sp.getString("ID", null);
        String title, message;
        // When any arguments bundle is present, both texts come from it, so a bundle missing
        // either key leaves that text null rather than falling back to the defaults.
        if (args != null) {
            title = args.getString(EXTRA_TITLE);
            message = args.getString(EXTRA_MESSAGE);
        } else {
            title = getString(R.string.device_id_info_title);
            message = getString(R.string.device_id_info_msg, deviceId);
        }

        View root = inflater.inflate(R.layout.fragment_login_failed_send_code, null);
        getDialog().getWindow().requestFeature(DialogFragment.STYLE_NO_TITLE);
        titleView = (TextView) root.findViewById(R.id.tv_title);
        messageView = (TextView) root.findViewById(R.id.tv_message);
        cancelButton = (TextView) root.findViewById(R.id.btn_cancel);
        sendEmailButton = (TextView) root.findViewById(R.id.btn_send_email);
        copyButton = (TextView) root.findViewById(R.id.btn_copy);
        cancelButton.setOnClickListener(this);
        copyButton.setOnClickListener(this);
        sendEmailButton.setOnClickListener(this);
        titleView.setText(title);
        messageView.setText(message);
        return root;
    }
}
