/*
 * An AlertDialog subclass whose chosen buttons can leave the dialog open on click, plus two
 * identical fluent builders that record settings and apply them in create(). Buttons are addressed
 * by the platform constants BUTTON_POSITIVE (-1), BUTTON_NEGATIVE (-2) and BUTTON_NEUTRAL (-3),
 * stored at index -1 - which, so -1 maps to slot 0 and -3 to slot 2. setButton records each
 * listener, setButtonDismiss marks the slots to keep open, and show() swaps those buttons' click
 * handlers once the platform has created them. When a builder is given items, it builds its own
 * ListView, which getListView then returns.
 */
package app.res;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

/**
 * The app's alert dialog: a platform AlertDialog whose buttons can be told not to close it
 * (setButtonDismiss), built by AlertDialogBuilder or Builder as the platform builder would.
 */
public class DialogHelper extends android.app.AlertDialog {
    /**
     * Listener per button slot, kept so show() can call it directly once the platform's handler is
     * replaced.
     */
    private final DialogInterface.OnClickListener[] listeners = new DialogInterface.OnClickListener[3];
    /**
     * True marks a slot whose click must not dismiss; all slots are false by default.
     */
    private final boolean[] keepOpen = new boolean[3];
    /**
     * Set only by Base.create() when items were given; null otherwise.
     */
    private ListView listView;

    public DialogHelper(Context context) {
        super(context);
    }

    public DialogHelper(Context context, int theme) {
        super(context, theme);
    }

    @Override
    public void setButton(int whichButton, CharSequence text, DialogInterface.OnClickListener listener) {
        // which must be one of the three button constants; any other value falls outside 0..2 and
        // throws ArrayIndexOutOfBoundsException.
        listeners[-1 - whichButton] = listener;
        super.setButton(whichButton, text, listener);
    }

    /** With dismiss false, a click on that button calls its listener and leaves the dialog open. */
    public void setButtonDismiss(int whichButton, boolean dismiss) {
        // This only records the choice, which takes effect in show(), so calling it after show()
        // changes nothing for the buttons already on screen.
        keepOpen[-1 - whichButton] = !dismiss;
    }

    @Override
    public void show() {
        // Buttons exist only after the platform show(), and getButton returns null before it, so
        // the swap must come after this call.
        super.show();
        for (int i = 0; i < 3; i++) {
            final int which = -1 - i;
            Button button = getButton(which);
            // A kept-open slot with no button, because no text was set for it, is skipped.
            if (keepOpen[i] && button != null) {
                final DialogInterface.OnClickListener listener = listeners[i];
                // Replacing the platform's own click handler removes its automatic dismiss; the
                // listener gets the same which value the platform would pass, e.g. -2 for the
                // negative button.
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onClick(DialogHelper.this, which);
                        }
                    }
                });
            }
        }
    }

    @Override
    public ListView getListView() {
        // Falls back to the platform's list when no builder list was set.
        return listView != null ? listView : super.getListView();
    }

    public static class AlertDialogBuilder extends Base<AlertDialogBuilder> {
        /**
         * Identical to Builder; theme 0 lets the platform pick its default dialog theme.
         */
        public AlertDialogBuilder(Context context) {
            super(context, 0);
        }

        public AlertDialogBuilder(Context context, int theme) {
            super(context, theme);
        }
    }

    public static class Builder extends Base<Builder> {
        public Builder(Context context) {
            super(context, 0);
        }

        public Builder(Context context, int theme) {
            super(context, theme);
        }
    }

    /** What both builders hold; each setter returns the builder it was called on. */
    @SuppressWarnings("unchecked")
    abstract static class Base<B extends Base<B>> {
        private final Context context;
        private final int theme;
        private CharSequence title;
        private CharSequence message;
        private Drawable icon;
        private int iconId;
        private View view;
        /**
         * Button texts, listeners and dismiss flags use the same -1 - which slot layout as the
         * dialog, and every button dismisses unless told otherwise.
         */
        private final CharSequence[] buttonTexts = new CharSequence[3];
        private final DialogInterface.OnClickListener[] buttonListeners = new DialogInterface.OnClickListener[3];
        private final boolean[] buttonDismiss = {true, true, true};
        private CharSequence[] items;
        /**
         * -2 means plain items, where a click dismisses; any other value means single choice, with
         * -1 checking nothing and 0 or more checking that row.
         */
        private int checkedItem = -2;
        private DialogInterface.OnClickListener itemsListener;
        private boolean cancelable = true;
        private DialogInterface.OnCancelListener onCancelListener;
        private DialogInterface.OnDismissListener onDismissListener;
        private DialogInterface.OnKeyListener onKeyListener;

        Base(Context context, int theme) {
            this.context = context;
            this.theme = theme;
        }

        public Context getContext() {
            return context;
        }

        public B setTitle(int titleId) {
            return setTitle(context.getText(titleId));
        }

        public B setTitle(CharSequence title) {
            this.title = title;
            return (B) this;
        }

        public B setMessage(int messageId) {
            return setMessage(context.getText(messageId));
        }

        public B setMessage(CharSequence message) {
            this.message = message;
            return (B) this;
        }

        public B setIcon(int iconId) {
            this.iconId = iconId;
            return (B) this;
        }

        public B setIcon(Drawable icon) {
            this.icon = icon;
            return (B) this;
        }

        public B setView(View view) {
            this.view = view;
            return (B) this;
        }

        public B setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            return setButton(BUTTON_POSITIVE, context.getText(textId), listener);
        }

        public B setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            return setButton(BUTTON_POSITIVE, text, listener);
        }

        public B setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            return setButton(BUTTON_NEGATIVE, context.getText(textId), listener);
        }

        public B setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            return setButton(BUTTON_NEGATIVE, text, listener);
        }

        public B setNeutralButton(int textId, DialogInterface.OnClickListener listener) {
            return setButton(BUTTON_NEUTRAL, context.getText(textId), listener);
        }

        public B setNeutralButton(CharSequence text, DialogInterface.OnClickListener listener) {
            return setButton(BUTTON_NEUTRAL, text, listener);
        }

        private B setButton(int which, CharSequence text, DialogInterface.OnClickListener listener) {
            buttonTexts[-1 - which] = text;
            buttonListeners[-1 - which] = listener;
            return (B) this;
        }

        public B setButtonDismiss(int which, boolean dismiss) {
            buttonDismiss[-1 - which] = dismiss;
            return (B) this;
        }

        public B setItems(int itemsId, DialogInterface.OnClickListener listener) {
            return setItems(context.getResources().getTextArray(itemsId), listener);
        }

        public B setItems(CharSequence[] items, DialogInterface.OnClickListener listener) {
            this.items = items;
            this.itemsListener = listener;
            // Resets to plain mode, so of setItems and setSingleChoiceItems the last call wins.
            this.checkedItem = -2;
            return (B) this;
        }

        public B setSingleChoiceItems(int itemsId, int checkedItem, DialogInterface.OnClickListener listener) {
            return setSingleChoiceItems(context.getResources().getTextArray(itemsId), checkedItem, listener);
        }

        public B setSingleChoiceItems(CharSequence[] items, int checkedItem, DialogInterface.OnClickListener listener) {
            this.items = items;
            this.itemsListener = listener;
            this.checkedItem = checkedItem;
            return (B) this;
        }

        public B setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return (B) this;
        }

        public B setOnCancelListener(DialogInterface.OnCancelListener listener) {
            this.onCancelListener = listener;
            return (B) this;
        }

        public B setOnDismissListener(DialogInterface.OnDismissListener listener) {
            this.onDismissListener = listener;
            return (B) this;
        }

        public B setOnKeyListener(DialogInterface.OnKeyListener listener) {
            this.onKeyListener = listener;
            return (B) this;
        }

        public DialogHelper create() {
            final DialogHelper dialog = new DialogHelper(context, theme);
            dialog.setTitle(title);
            if (message != null) {
                dialog.setMessage(message);
            }
            // A drawable wins over a resource id when both were set.
            if (icon != null) {
                dialog.setIcon(icon);
            } else if (iconId != 0) {
                dialog.setIcon(iconId);
            }
            // Dismiss flags are copied for all three slots, even for buttons without text, which
            // show() then skips.
            for (int i = 0; i < 3; i++) {
                if (buttonTexts[i] != null) {
                    // Goes through the overridden setButton, so the dialog also records the
                    // listener it needs for kept-open buttons.
                    dialog.setButton(-1 - i, buttonTexts[i], buttonListeners[i]);
                }
                dialog.setButtonDismiss(-1 - i, buttonDismiss[i]);
            }
            // Items take precedence: a view set on the builder is dropped when items are present.
            if (items != null) {
                final boolean singleChoice = checkedItem != -2;
                ListView list = new ListView(context);
                list.setAdapter(new ArrayAdapter<CharSequence>(context, singleChoice
                        ? android.R.layout.select_dialog_singlechoice : android.R.layout.select_dialog_item, items));
                if (singleChoice) {
                    list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                    // A negative checkedItem such as -1 leaves every row unchecked.
                    if (checkedItem >= 0) {
                        list.setItemChecked(checkedItem, true);
                    }
                }
                final DialogInterface.OnClickListener listener = itemsListener;
                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                        if (listener != null) {
                            listener.onClick(dialog, position);
                        }
                        // Plain lists close on any row click; single-choice lists stay open until
                        // a button or a cancel closes them.
                        if (!singleChoice) {
                            dialog.dismiss();
                        }
                    }
                });
                // Stored so that getListView returns this list rather than the platform one.
                dialog.listView = list;
                dialog.setView(list);
            } else if (view != null) {
                dialog.setView(view);
            }
            dialog.setCancelable(cancelable);
            dialog.setOnCancelListener(onCancelListener);
            dialog.setOnDismissListener(onDismissListener);
            dialog.setOnKeyListener(onKeyListener);
            return dialog;
        }

        public DialogHelper show() {
            // The returned dialog is already showing; create() alone gives one to show later.
            DialogHelper dialog = create();
            dialog.show();
            return dialog;
        }
    }
}
