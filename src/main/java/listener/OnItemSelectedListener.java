package listener;

import connection.api.TreeNode;

/** Told by SingleChooseDialogFragment what its activity picked. */
public interface OnItemSelectedListener {
    void onItemSelected(int type, TreeNode node);

    /** Told when the chooser goes back with its whole level chosen. */
    void onBackSelectedAll(int level);
}
