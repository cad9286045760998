/*
 * Builds a "more" menu for a group of selected cards from arguments holding a group id and a list
 * of card ids. The chosen item is routed back to the target fragment, which is cast to
 * PeopleFragment. Export is always first and delete always last. A middle "remove from group" item
 * appears only when the group id is not -1, -2 or -4, and it runs a RemoveOfGroupTask that reports
 * through the target's update listener.
 */
package com.pelrofen.camcard.main.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;

import app.res.DialogHelper;
import com.pelrofen.camcard.R;
import com.pelrofen.log.Logger;
import com.pelrofen.util.GAUtil;

import java.util.ArrayList;

public class MoreOptionDialogFragment extends DialogFragment {
    public final static String GROUPID = "gid";
    public final static String CARDS = "cards";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle agrs = getArguments();
        final long gid = agrs.getLong(GROUPID);
        // The card id list arrives as a Serializable and is cast without a check, so it must have
        // been stored as an ArrayList of Long.
        final ArrayList<Long> cards = (ArrayList<Long>) agrs.getSerializable(CARDS);

        final String[] options;
        if (gid != -1 && gid != -4 && gid != -2) {
            options = new String[]{getString(R.string.c_card_holder_menu_export),
                    getString(R.string.remove_groups),
                    getString(R.string.delete_cards)
            };
        } else {
            options = new String[]{getString(R.string.c_card_holder_menu_export),
                    getString(R.string.delete_cards)
            };
        }
        return new DialogHelper.Builder(getActivity())
                .setTitle(R.string.c_card_holder_menu_more)
                .setItems(options, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The value of which is an index into options, so index 0 is export in
                        // both menu shapes.
                        if (which == 0) {
                            GAUtil.trackEvent(getActivity(), "PeopleFragment", "multiple_export", "", 0);
                            Logger.print(5079);
                            ((PeopleFragment) getTargetFragment()).onExport(cards);
                        } else if (options.length == 3 && which == 2 || options.length == 2 && which == 1) {
                            ((PeopleFragment) getTargetFragment()).confirmToDelete(cards);
                        } else {
                            // This branch is reached only with three options and which equal to 1,
                            // so the group id here is never -1, -2 or -4.
                            RemoveOfGroupTask removeOfGroupTask = new RemoveOfGroupTask(getTargetFragment(), cards, gid);
                            removeOfGroupTask.setUpdateListener(((PeopleFragment) getTargetFragment()).mUpdateListener);
                            removeOfGroupTask.execute();
                        }
                    }
                }).create();
    }
}
