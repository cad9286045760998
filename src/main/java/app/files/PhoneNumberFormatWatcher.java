package app.files;

import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;

import com.google.i18n.phonenumbers.AsYouTypeFormatter;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.pelrofen.camcard.CardUtils;

import java.util.Locale;

/**
 * Formats input as a phone number using an {@link AsYouTypeFormatter}.
 */
public class PhoneNumberFormatWatcher implements TextWatcher {
    /**
     * Set when the user deletes or types a separator by hand. Formatting then stays off until the
     * field is emptied.
     */
    private boolean resetPending;
    /**
     * Guards against re-entry, because editable.replace below fires this watcher again.
     */
    private boolean formatting = false;

    private AsYouTypeFormatter formatter = null;

    public PhoneNumberFormatWatcher() {
        this(Locale.getDefault().getCountry());
    }

    /**
     * A null country code throws. If creating the formatter fails, formatter stays null and the
     * watcher leaves text unchanged.
     */
    public PhoneNumberFormatWatcher(String countryCode) {
        if (countryCode == null) {
            throw new IllegalArgumentException();
        }
        try {
            formatter = PhoneNumberUtil.getInstance().getAsYouTypeFormatter(countryCode);
        } catch (Exception e) {
            CardUtils.debug("PhoneNumberFormattingTextWatcher", "i18n Exception " + countryCode);
            e.printStackTrace();
        }
    }

    /**
     * When 'positionDigitRemembered' is set, the formatter remembers the position of this digit.
     */
    private String formatDigit(char digit, boolean positionDigitRemembered) {
        return (formatter!=null) ? (positionDigitRemembered ? formatter.inputDigitAndRememberPosition(digit) : formatter.inputDigit(digit)) : null;
    }

    /**
     * The caller must keep start + count within the sequence length.
     */
    private boolean containsSeparator(CharSequence charSequence, int start, int count) {
        for (int i = start; i < start + count; i++) {
            char type = charSequence.charAt(i);
            if (!PhoneNumberUtils.isNonSeparator(type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the formatted text, or null when there is no digit or no formatter. The remembered
     * digit is the last digit at or before the cursor. For example, with "12-3" and the cursor at
     * 3, index 2 is the '-', so the pending '2' is remembered.
     */
    private String formatSequence(CharSequence charSequence, int rememberPositionAfter) {
        int rememberPosition = rememberPositionAfter - 1;

        char nextDigit = 0;
        String formatted = null;
        boolean rememberNextDigit = false;

        // Reset the formatter to the desired state.
        if (formatter!=null)
            formatter.clear();

        // Format the string digit-by-digit. We have to defer processing by one digit because we
        // want to tell the formatter whether or not each digit is the last one. This check happens
        // before the formatter is updated, so we cannot perform the check for the current digit.
        int charSequenceLength = charSequence.length();
        for (int i = 0; i < charSequenceLength; i++) {
            char nextChar = charSequence.charAt(i);
            if (PhoneNumberUtils.isNonSeparator(nextChar)) {
                if (nextDigit != 0) {
                    // We cannot determine if this digit is the last digit at this stage because we
                    // have not checked any of the remaining digits. For this reason we defer the
                    // formatting of this digit to the next loop iteration or to the "no more digits"
                    // case further below the loop
                    formatted = formatDigit(nextDigit, rememberNextDigit);
                    rememberNextDigit = false;
                }

                nextDigit = nextChar;
            }
            if (i == rememberPosition) {
                rememberNextDigit = true;
            }
        }

        if (nextDigit != 0) {
            // Do the formatting of the next to last digit. No more digits remaining so we can
            // tell the formatter to remember the position.
            formatted = formatDigit(nextDigit, rememberNextDigit);
        }
        return formatted;
    }

    private void resetFormatter() {
        resetPending = true;
        if (formatter!=null)
            formatter.clear();
    }

    // Methods from TextWatcher
    @Override
    public synchronized void afterTextChanged(Editable editable) {
        if (resetPending) {
            // The callback for an emptied field clears the flag and re-enables formatting for the
            // next input.
            resetPending = editable.length() != 0;
            return;
        }

        if (formatting) {
            return;
        }

        String formatted = formatSequence(editable, Selection.getSelectionEnd(editable));
        if (formatted!=null && formatter!=null) {
            // The remembered position refers to the formatted string, so it is read before the
            // text is replaced.
            int rememberedPos = formatter.getRememberedPosition();
            formatting = true;

            editable.replace(0, editable.length(), formatted, 0, formatted.length());

            // Input filters can alter the replacement, so the cursor is moved only when the text
            // matches exactly.
            if (formatted.equals(editable.toString())) {
                // The text now matches the formatted result, so move the cursor to the
                // position the formatter remembered
                Selection.setSelection(editable, rememberedPos);
            }

            formatting = false;
        }
    }

    @Override
    public void beforeTextChanged(
            CharSequence charSequence, int startIndex, int numToDelete, int numToAdd) {
        // Deleting a separator counts as manual editing and switches formatting off.
        if (!formatting
                && !resetPending
                && numToDelete > 0
                && containsSeparator(charSequence, startIndex, numToDelete)) {
            resetFormatter();
        }
    }

    @Override
    public void onTextChanged(CharSequence charSequence,
                              int startIndex,
                              int numToDelete,
                              int numToAdd) {

        if (!formatting
                && !resetPending
                && numToAdd > 0
                && containsSeparator(charSequence, startIndex, numToAdd)) {
            resetFormatter();
        }
    }
}
