/*
 * Shows a single-choice dialog of three sort orders, preselecting the one stored under
 * setting_sort_type (creation date if unset), and on OK passes the chosen index to the target
 * PeopleFragment's doSort. Indexes 0 to 2 match the TYPE_ constants and the order of the label
 * array; this fragment reads the preference but does not write it.
 */
package com.pelrofen.camcard.main.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import androidx.fragment.app.DialogFragment;

import app.res.DialogHelper;
import com.pelrofen.camcard.R;

public class SortDialogFragment extends DialogFragment {
    public static final int TYPE_TITLE_NAME = 0;
    public static final int TYPE_CREATE_DATE = 1;
    public static final int TYPE_COMPANY_NAME = 2;

    public static final int SORT_ASC = 0;
    public static final int SORT_DESC = 1;

    /**
     * Last row tapped; starts at 0 rather than the stored type and is used only when the list
     * reports no checked row.
     */
    int mSelectedPosition = 0;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        DialogHelper dialog = null;
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(getActivity());
        int sortType = prefs.getInt("setting_sort_type",
                TYPE_CREATE_DATE);

        // Order must match TYPE_TITLE_NAME, TYPE_CREATE_DATE and TYPE_COMPANY_NAME, since the
        // index is both the preselection and the value passed to doSort.
        final String[] sortTypes = new String[] {
                getString(R.string.type_sort_name),
                getString(R.string.type_sort_create_date),
                getString(R.string.type_sort_company) };

        DialogHelper.Builder builder = new DialogHelper.Builder(getActivity())
                .setTitle(R.string.type_sort)
                .setSingleChoiceItems(sortTypes, sortType,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                mSelectedPosition = which;
                            }
                        })
                .setPositiveButton(R.string.button_ok,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                DialogHelper dig = (DialogHelper) dialog;
                                int position = dig.getListView()
                                        .getCheckedItemPosition();

                                // A negative position, such as -1 when no row is checked, falls
                                // back to the last tap, or to 0 (name) if there was none.
                                if (position < 0) {
                                    position = mSelectedPosition;
                                }

                                // Requires a target set with setTargetFragment that is a
                                // PeopleFragment; any other type fails the cast.
                                PeopleFragment fragment = (PeopleFragment) getTargetFragment();
                                fragment.doSort(position);
                            }
                        })
                .setNegativeButton(R.string.cancle_button, null);
        dialog = builder.create();
        return dialog;
    }
}
