/*
 * Opens with a first and last name from its launching intent, searches LinkedIn for matching
 * people on a background task and lists them with radio buttons so one can be picked. Company and
 * postcode are read but only logged; they are not passed to the search. The picked row index is
 * shared by the list adapter, the invite task and the merge step, and neither invite nor merge
 * runs until a row is picked. Merging writes the person's headline and name into the card content
 * provider for the card id from the intent, then refreshes that card's template and sync state. A
 * failed or empty search shows a toast and closes the activity.
 */
package com.pelrofen.camcard.cardholder;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrofen.actionbar.ActionBarActivity;
import com.pelrofen.widget.ProgressDialogCompat;
import com.pelrofen.camcard.FunUtils;
import com.pelrofen.camcard.R;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.provider.CardContacts;
import com.pelrofen.log4a.Log4A;
import com.pelrofen.log4a.Logger;
import com.pelrofen.snslogin.AccessInfo;
import com.pelrofen.snslogin.linkedin.Linkedin;
import com.pelrofen.snslogin.linkedin.entity.LinkedInPerson;

import java.util.List;

public class LinkedInSearchList extends ActionBarActivity implements
        View.OnClickListener {
    private static final String TAG = "LinkedInSearchList";
    Logger logger = Log4A.getLogger(TAG);

    /**
     * Intent extra keys callers use to pass the search terms and the card to merge into; each
     * string extra is optional and becomes "" when absent.
     */
    public static final String INTENT_ITEM_FIRSTNAME = "LinkedInSearchList.firstname";
    public static final String INTENT_ITEM_LASTNAME = "LinkedInSearchList.lastname";
    public static final String INTENT_ITEM_COMPANY = "LinkedInSearchList.company";
    public static final String INTENT_ITEM_POSTCODE = "LinkedInSearchList.postcode";
    public static final String INTENT_ITEM_CARD_ID = "LinkedInSearchList.cardContactId";

    private ListView listview = null;
    private ArrayAdapter adapter;
    private List<LinkedInPerson> people;
    /**
     * Index into people of the chosen row, -1 until the user taps one; the adapter checks the
     * radio button at this index, and invite and merge refuse to run while it is -1.
     */
    private int mSelectPos = -1;
    /**
     * Card contact id taken from INTENT_ITEM_CARD_ID; -1 when the extra is missing, and then merge
     * reports failure instead of inserting.
     */
    private long mCardId = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On tablets the window is wrapped before the layout is set, so the content goes into the
        // wrapped window.
        if (CardUtils.isTabletDevice(this)) {
            wrapDialog(getWindow());
        }
        setContentView(R.layout.linkedin_list);
        listview = (ListView) this.findViewById(R.id.linkedinListView);
        this.findViewById(R.id.inviteButton).setOnClickListener(this);
        this.findViewById(R.id.mergeButton).setOnClickListener(this);
        this.findViewById(R.id.cancelButton).setOnClickListener(this);
        // set search content
        Intent intent = getIntent();
        String firstName = intent.getStringExtra(INTENT_ITEM_FIRSTNAME);
        String lastName = intent.getStringExtra(INTENT_ITEM_LASTNAME);
        String companyName = intent.getStringExtra(INTENT_ITEM_COMPANY);
        String postcode = intent.getStringExtra(INTENT_ITEM_POSTCODE);
        mCardId = intent.getLongExtra(INTENT_ITEM_CARD_ID, -1);

        // Null extras become empty strings, so both the log line and the search task receive
        // non-null names.
        firstName = (firstName == null) ? "" : firstName;
        lastName = (lastName == null) ? "" : lastName;
        companyName = (companyName == null) ? "" : companyName;
        postcode = (postcode == null) ? "" : postcode;
        try {
            logger.debug("firstName=" + firstName 
                    + " lastName=" + lastName
                    + " companyName=" + companyName
                    + " postcode=" + postcode);
            // The task reads these as params[0] and params[1]. The catch only sees errors raised
            // while starting the task; errors in the search itself are caught in doInBackground
            // and show up as a failed result.
            new SearchPeopleTask().execute(firstName, lastName);
        } catch (Exception e) {
            e.printStackTrace();
            showToast(getString(R.string.linkedin_code_expired));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.inviteButton:
            if (mSelectPos == -1) {
                showToast(getString(R.string.linkedin_nothing_selected));
            } else {
                new SendInvitationTask().execute();
            }
            break;
        case R.id.mergeButton:
            if (mSelectPos == -1) {
                showToast(getString(R.string.linkedin_nothing_selected));
            } else {
                mergeLinkedinPerson();
            }
            break;
        case R.id.cancelButton:
            finish();
            break;
        }
    }

    /**
     * merge linkedin account to card
     */
    private void mergeLinkedinPerson() {
        // Two rows are inserted for the card: a content_mimetype 4 row with the headline in data4
        // and data2 set to 1, then a content_mimetype 9 row with "first last" in data1. The
        // ContentValues object is reused, so it is cleared between the inserts; otherwise data4
        // and data2 would also be written into the name row. The catch covers a selected index
        // that lies outside people.
        try {
            LinkedInPerson p = people.get(mSelectPos);
            if (mCardId != -1) {
                ContentResolver resolver = getContentResolver();
                ContentValues values = new ContentValues();
                values.put("content_mimetype", 4);
                values.put("data4", p.headline);
                values.put("data2", 1);
                values.put("contact_id", mCardId);
                resolver.insert(CardContacts.CardContent.CONTENT_URI, values);

                values.clear();
                values.put("content_mimetype", 9);
                values.put("data1", p.firstName + " " + p.lastName);
                values.put("contact_id", mCardId);
                resolver.insert(CardContacts.CardContent.CONTENT_URI, values);
                showToast(getString(R.string.linkedin_merge_success));
                // These run only after both inserts, so the template and the sync state (set with
                // 3 and true) follow the new data.
                FunUtils.updateCardTemplate(mCardId, this);
                CardContacts.updateContactSyncStat(getApplicationContext(), mCardId, 3, true);
            } else {
                showToast(getString(R.string.linkedin_merge_failed));
            }
        } catch (IndexOutOfBoundsException exp) {
            exp.printStackTrace();
            showToast(getString(R.string.linkedin_merge_failed));
        }
    }

    private void showToast(String content) {
        Toast.makeText(this, content, Toast.LENGTH_LONG).show();
    }

    /**
     * Binds each person to a row showing the name, an indented headline and a radio button; the
     * item id is simply the position.
     */
    class LinkedSearchAdpapter extends ArrayAdapter {

        int resourceId;

        public LinkedSearchAdpapter(Context context,
                int resource, List objects) {
            super(context, resource, objects);
            this.resourceId = resource;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout linearlayout = null;
            // A new row is a fresh LinearLayout with the item layout inflated into it, and
            // recycled rows are cast straight back, so every row this adapter hands out is a
            // LinearLayout.
            if (convertView == null) {
                linearlayout = new LinearLayout(getContext());
                String inflater = Context.LAYOUT_INFLATER_SERVICE;
                LayoutInflater vi = (LayoutInflater) getContext()
                        .getSystemService(inflater);
                vi.inflate(resourceId, linearlayout);
            } else {
                linearlayout = (LinearLayout) convertView;
            }
            TextView name = (TextView) linearlayout.findViewById(R.id.name);
            TextView headline = (TextView) linearlayout
                    .findViewById(R.id.headline);
            RadioButton radioBtn = (RadioButton) linearlayout
                    .findViewById(R.id.linkedinRadioBtn);
            // The radio state is recomputed from mSelectPos on each bind, which is why the item
            // click listener calls invalidateViews after a tap: it redraws every visible row so
            // that only one button stays checked.
            if (mSelectPos == position) {
                radioBtn.setChecked(true);
            } else {
                radioBtn.setChecked(false);
            }
            LinkedInPerson person = (LinkedInPerson) this.getItem(position);
            name.setText(person.firstName + " " + person.lastName);
            headline.setText(("  " + person.headline));
            return linearlayout;
        }
    }

    /**
     * search people async task
     * @ClassName: SearchPeopleTask
     */
    class SearchPeopleTask extends AsyncTask<String, Integer, Integer> {
        /**
         * Created on the first onPreExecute and dismissed in onPostExecute whatever the result.
         */
        ProgressDialogCompat mProgressDlg;

        protected void onPreExecute() {
            super.onPreExecute();
            if (mProgressDlg == null) {
                mProgressDlg = new ProgressDialogCompat(LinkedInSearchList.this);
            }
            mProgressDlg.show();
        }

        @Override
        protected Integer doInBackground(String... params) {
            String firstName = params[0];
            String lastName = params[1];
            // Stays -1 unless the search returns at least one person; exceptions are only printed,
            // so an error reads the same as no matches.
            int status = -1;
            try {
                SharedPreferences sp = PreferenceManager
                        .getDefaultSharedPreferences(LinkedInSearchList.this);
                // The stored token may be null, and a missing expiry time defaults to the current
                // time.
                String token = sp.getString("linkedin_authToken",
                        null);
                long expire = sp.getLong("linkedin_expire_time",
                        System.currentTimeMillis());
                AccessInfo info = new AccessInfo(token, null, expire);
                Linkedin linkedin = new Linkedin();
                // Only the names are real filters; the four middle arguments are empty and the
                // last two are 0 and 20. The list is assigned on the worker thread and read
                // afterwards on the UI thread by onPostExecute, the adapter and both buttons.
                people = linkedin.searchPeople(info, firstName, lastName, "", "", "", "", 0, 20);
                if (people != null && people.size() > 0) {
                    status = 1;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return status;
        }

        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            if (mProgressDlg.isShowing()) {
                mProgressDlg.dismiss();
            }
            // Only status 1 binds the list; any other value shows the failure toast and closes the
            // activity, so invite and merge never see a null list from this path.
            if (1 == result) {
                adapter = new LinkedSearchAdpapter(LinkedInSearchList.this,
                        R.layout.linkedin_list_item, people);
                listview.setAdapter(adapter);
                listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                            int position, long id) {
                        mSelectPos = position;
                        listview.invalidateViews();
                    }
                });
            } else {
                showToast(getString(R.string.linkedin_search_failed));
                LinkedInSearchList.this.finish();
            }
        }
    }

    /**
     * invite async task
     * @ClassName: SendInvitationTask
     */
    class SendInvitationTask extends AsyncTask<String, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(String... params) {
            // Uses the same stored token and expiry as the search, and sends the selected person's
            // id together with a localized subject and body.
            SharedPreferences sp = PreferenceManager
                    .getDefaultSharedPreferences(LinkedInSearchList.this);
            String token = sp.getString("linkedin_authToken",
                    null);
            long expire = sp.getLong("linkedin_expire_time",
                    System.currentTimeMillis());
            AccessInfo info = new AccessInfo(token, null, expire);
            Linkedin linkedin = new Linkedin();
            boolean result = linkedin.sendInvationById(info,
                    people.get(mSelectPos).id,
                    getString(R.string.linkedin_invite_subject),
                    getString(R.string.linkedin_invite_content));
            return result;
        }

        protected void onPostExecute(Boolean result) {
            if (result) {
                showToast(getString(R.string.linkedin_invite_success));
            } else {
                showToast(getString(R.string.linkedin_invite_failed));
            }
            super.onPostExecute(result);
        }
    }
}
