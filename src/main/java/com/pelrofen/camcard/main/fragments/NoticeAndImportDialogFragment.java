/*
 * Shows a first-launch notice that names the default language reported by BcrApplication and
 * points the user to the settings menu. Pressing OK stores the setting_first_lauching flag in the
 * default shared preferences. If CardUtils reports the account as logged out, it then starts a
 * database import through InitWork, passing the stored UpdateDatabaseInterface. The show overloads
 * add the fragment to a caller-supplied transaction and commit it, optionally allowing state loss.
 */
package com.pelrofen.camcard.main.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.res.DialogHelper;
import com.pelrofen.camcard.BcrApplication;
import com.pelrofen.camcard.R;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.main.interfaces.UpdateDatabaseInterface;
import com.pelrofen.util.InitWork;

public class NoticeAndImportDialogFragment extends DialogFragment {
    /**
     * Kept only in this field and not written to instance state, so a fragment recreated by the
     * framework holds null here until it is set again.
     */
    private UpdateDatabaseInterface mUpdateDatabaseInterface;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void setUpdateDatabaseInterface(UpdateDatabaseInterface updateDatabaseInterface) {
        this.mUpdateDatabaseInterface = updateDatabaseInterface;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        DialogHelper.Builder mAltDlg = new DialogHelper.Builder(getActivity());
        mAltDlg.setTitle(R.string.dlg_title);
        // The message is built by concatenation, with the language name and the settings menu
        // label wrapped in double quotes.
        mAltDlg.setMessage(getString(R.string.dlg_set_content)
                + " \"" + BcrApplication.getDefLang() + "\""
                + getString(R.string.dlg_set_content_behind)
                + " " + getString(R.string.dlg_change_content)
                + " \"" + getString(R.string.menu_settings) + "\""
                + getString(R.string.dlg_change_content_behind)
                + getString(R.string.dlg_change_content_end));

        mAltDlg.setPositiveButton(R.string.button_ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        // commit() writes synchronously, so the first-launch flag is stored before
                        // any import begins.
                        PreferenceManager
                                .getDefaultSharedPreferences(
                                        getActivity()).edit()
                                .putBoolean("setting_first_lauching", true)
                                .commit();
                        boolean isLogOut = CardUtils
                                .isAccountLogOut(getActivity());
                        // The import runs only for a logged-out account; otherwise OK just records
                        // the flag and the dialog closes.
                        if (isLogOut) {
                            InitWork.importDatabase(getActivity(), mUpdateDatabaseInterface);

                        }
                    }
                });
        return mAltDlg.create();
    }

    @Override
    public int show(FragmentTransaction transaction, String tag) {
        // The default overload uses a plain commit, which throws IllegalStateException if called
        // after the host has saved its state.
        return show(transaction, tag, false);
    }

    public int show(FragmentTransaction transaction, String tag,
                    boolean allowStateLoss) {
        transaction.add(this, tag);
        // Returns the transaction's commit id; allowing state loss avoids that exception, but the
        // dialog may not be restored after recreation.
        return allowStateLoss ? transaction.commitAllowingStateLoss()
                : transaction.commit();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }
}
