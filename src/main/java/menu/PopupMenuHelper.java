package menu;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * Shows the items of a MenuBuilder in a popup window, with an optional extra view under them,
 * and hands the id of a clicked item to the listener.
 */
public class PopupMenuHelper {

    public interface OnMenuItemClickListener {
        void OnMenuItemClick(int itemId);
    }

    private PopupWindow popup;
    private OnMenuItemClickListener listener;

    public PopupMenuHelper(Context context, MenuBuilder menu, boolean showIcon, boolean darkStyle,
            View extraContentView) {
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackgroundColor(darkStyle ? 0xff333333 : 0xffffffff);
        int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
        for (final MenuItemData item : menu.getItems()) {
            TextView view = new TextView(context);
            view.setText(item.getTitle());
            view.setTextColor(darkStyle ? 0xffffffff : 0xff222222);
            view.setPadding(padding, padding, padding * 2, padding);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popup.dismiss();
                    if (listener != null) {
                        listener.OnMenuItemClick(item.getId());
                    }
                }
            });
            content.addView(view);
        }
        if (extraContentView != null) {
            content.addView(extraContentView);
        }
        popup = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setOutsideTouchable(true);
    }

    public void setMenuItemClickListener(OnMenuItemClickListener listener) {
        this.listener = listener;
    }

    /** Drops the menu below the anchor, yOffset pixels down. */
    public void showMenu(View anchor, int yOffset) {
        popup.showAsDropDown(anchor, 0, yOffset);
    }

    /** Opens the menu from the menu key: at the bottom of the anchor's window. */
    public void showMenuByMenuKey(View anchor, int yOffset) {
        popup.showAtLocation(anchor, Gravity.BOTTOM | Gravity.END, 0, yOffset);
    }
}
