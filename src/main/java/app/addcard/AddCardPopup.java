/*
 * Shows a full-screen popup with three ways to add a card. Each option calls an optional listener
 * and then closes the popup. The constructor inflates the layout and wires the clicks, and
 * setListener can be called any time before a tap. show(View) places the visible options below an
 * anchor by adding top padding to a full-screen shadow layer, not by moving the window. Tapping
 * the shadow area outside the options closes the popup without calling the listener.
 */
package app.addcard;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.pelrofen.camcard.enterprise.R;

import app.util2.ToastUtils;

public class AddCardPopup extends PopupWindow {
    private LinearLayout shadowLayout;
    private AddCardListener listener;
    public AddCardPopup(Context context) {
        super(context);
        initView(context);
    }


    private void initView(Context context) {
        View contentView = LayoutInflater.from(context).inflate(R.layout.view_add_card_popup,null);
        setContentView(contentView);
        // Both dimensions fill the parent so the translucent background covers the whole screen;
        // with clipping turned off below, the window may also extend past the normal screen
        // bounds.
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        setFocusable(true);
        setOutsideTouchable(true);
        // The translucent color set here is the dimmed backdrop that the shadow layer sits on.
        setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(context, R.color.color_transparent_10)));
        setClippingEnabled(false);

        shadowLayout = contentView.findViewById(R.id.ll_shadow);
        // Taps that land on the shadow layer rather than on an option close the popup.
        shadowLayout.setOnClickListener(view -> dismiss());
        TextView tvScanner = contentView.findViewById(R.id.tv_scanner);
        TextView tvContact = contentView.findViewById(R.id.tv_contact);
        TextView tvHand = contentView.findViewById(R.id.tv_hand);

        tvScanner.setOnClickListener(view -> {
            // The listener stays null until setListener is called; the popup still dismisses in
            // that case.
            if (listener != null) {
                listener.onScanner();
            }
            dismiss();
        });

        tvContact.setOnClickListener(view -> {
            if (listener != null) {
                listener.onContact();
            }
            dismiss();
        });

        tvHand.setOnClickListener(view -> {
            if (listener != null) {
                listener.onHand();
            }
            dismiss();
        });
    }

    public void setListener(AddCardListener listener) {
        this.listener = listener;
    }
    public interface AddCardListener {
        void onScanner();
        void onContact();
        void onHand();
    }

    public void show(View anchor) {
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);

        // the popup content starts just below the anchor view
        if (shadowLayout != null) {
            // The padding is the anchor's bottom edge on screen plus the pixel value
            // ToastUtils.dp2px returns for 5.0; e.g. with the anchor top at 200 px, height 48 px
            // and a return of 15, the padding is 263 px.
            int topY = (location[1] + anchor.getHeight()) + ToastUtils.dp2px(5.0F);
            shadowLayout.setPadding(0, topY, 0, 0);
        }

        // Gravity 0 with offsets 0,0 puts the full-screen window at the origin, so the padding set
        // above is what moves the options.
        showAtLocation(anchor,0,0,0);
    }
}
