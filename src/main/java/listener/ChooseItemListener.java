package listener;

import connection.api.TreeNode;

/** Told by ChooseDoubleItemDialogFragment what its activity picked. */
public interface ChooseItemListener {
    void onItemSelected(int type, TreeNode parentNode, TreeNode childNode);

    void onBackSelectedAll(int type);
}
