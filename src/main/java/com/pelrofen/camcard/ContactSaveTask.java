/*
 * Saves a contact into the system contacts on a background thread while a progress dialog is
 * shown. onPreExecute creates and shows the dialog on the UI thread. doInBackground then calls
 * ContactManager, either with the stored VCardEntry and account name or with the stored contact
 * id, along with an optional list of accounts. onPostExecute dismisses the same dialog, so the
 * progressDialog field is shared by the first and last steps.
 */
package com.pelrofen.camcard;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;

import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.camcard.entity.AccountData;
import com.pelrofen.util.ContactManager;
import com.pelrofen.vcard.VCardEntry;

import com.pelrofen.widget.ProgressDialogCompat;

import java.util.List;

/**
 * Raw AsyncTask. The first parameter, if given, is a List<AccountData> of accounts to save to, and the result is
 * the String from the contact manager.
 */
public class ContactSaveTask extends AsyncTask {

    private Context context;
    private Long contactId;
    private ProgressDialogCompat progressDialog;

    /**
     * Chooses which ContactManager overload replaceContact calls. When false, vCardEntry and
     * accountName are ignored and contactId alone identifies the contact.
     */
    private boolean useVCardEntry = false;
    private String accountName = "";
    private VCardEntry vCardEntry = null;

    public ContactSaveTask(Context context, long contactId, String accountName, VCardEntry vCardEntry, boolean useVCardEntry) {
        this.context = context;
        this.contactId = contactId;
        this.accountName = accountName;
        this.vCardEntry = vCardEntry;
        this.useVCardEntry = useVCardEntry;
    }

    private String replaceContact(List<AccountData> loadedPatchs) {
        ContactManager contactManager = new ContactManager(context);
        if (useVCardEntry) {
            return contactManager.replaceCamCardContact2SystemContact(vCardEntry, accountName, loadedPatchs);
        } else {
            return contactManager.replaceCamCardContact2SystemContact(contactId, loadedPatchs);
        }
    }

    /**
     * Only the first varargs element is used and any further lists are ignored. A null or empty
     * array passes null as the account list.
     */
    protected String replaceContactInBackground(List<AccountData>... loadedPatchs) {
        if (loadedPatchs != null && loadedPatchs.length > 0) {
            return replaceContact(loadedPatchs[0]);
        }
        return replaceContact(null);
    }

    protected void handleResult(String result) {
        // Dismisses the dialog only if onPreExecute created it, so a call that skipped that step
        // does not fail here.
        Dialog dialog = progressDialog;
        if (dialog != null) {
            dialog.dismiss();
        }
        super.onPostExecute(result);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // Passes the raw params array to the typed helper, which reads only element 0.
        return replaceContactInBackground((List[]) params);
    }

    @Override
    protected void onPostExecute(Object result) {
        handleResult((String) result);

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The dialog is created once with the save message, and show is called on every
        // pre-execute.
        if (progressDialog == null) {
            progressDialog = new ProgressDialogCompat(context);
            progressDialog.setMessage(context.getString(R.string.save_patch_result));
        }
        progressDialog.show();

    }




}
