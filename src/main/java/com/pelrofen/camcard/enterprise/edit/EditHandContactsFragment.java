/*
 * Provides a hand-entry contact editor with no card photo, hosted by a nested activity that pairs
 * it with a tag-and-note fragment. On first launch the activity creates both fragments under a
 * freshly generated vcf id; after recreation it restores them and that id from saved state. It
 * wires the editor's touch and keyboard callbacks to collapse, hide or show the tag panel. On
 * save, a background task writes the note to a file named after the vcf id, gathers the selected
 * company tags and renders the contact onto the first bundled card template as an encrypted JPEG.
 * It then hands everything to ContactSaver, starts the sync service and finishes, while backing
 * out deletes the note's image files.
 */
package com.pelrofen.camcard.enterprise.edit;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.pelrofen.actionbar.ActionBarActivity;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.ServiceStarter;
import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.camcard.enterprise.fragments.tag.TagGuideFragment;
import com.pelrofen.camcard.enterprise.sync.CorpSyncService;
import com.pelrofen.camcard.sales.api.NoteInfo;
import com.pelrofen.camcard.sales.api.TagInfo;
import com.pelrofen.encryptfile.ISEncryptFile;
import com.pelrofen.vcard.VCardEntry;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import app.address.AddressEntry;
import app.address.ContactEntry;
import app.address.NameEntry;
import app.address.OrgEntry;
import app.card2.CardTemplate;
import app.net.ShortUuid;
import com.pelrofen.widget.ProgressDialogCompat;
import app.sync.ContactSaver;
import app.template.CardRenderer;
import com.pelrofen.camcard.enterprise.util.Const;
import com.pelrofen.camcard.enterprise.util.CCEUtils;
import com.pelrofen.camcard.enterprise.util.FileUtil;

public class EditHandContactsFragment extends AbstractEditContactsFragment {

    // Default fields of a hand-entered card; the event field is preset to today's date
    @Override
    protected void initEntities() {
        // The leading numbers select entry type and subtype; buildVCardEntry below reads type 2 as
        // a phone, 5 as an email and 9 as a nickname.
        setNameEntity(null, null, null, null, null, null);
        setContactEntity(2, 2, null, null);
        setContactEntity(5, 2, null, null);
        setOrgEntity(1, null, null, null, null);
        setContactEntity(9, 0, null, null);
        // Type 11 has no case in buildVCardEntry, so this date entry is saved with the contact but
        // never drawn on the rendered card image.
        setContactEntity(11, 4, CCEUtils.getFormatTime(System.currentTimeMillis(), "yyyy-MM-dd"), null);
        setContainersetVisibility(true, true, true);
    }

    /**
     * Entity actions, add-item clicks and other clicks are deliberately left without handling in
     * the hand-entry editor.
     */
    @Override
    protected void onEntityAction(int itype) {
    }

    /**
     * There is no photographed card here; the image saved with the contact is rendered from the
     * entered fields in saveContact.
     */
    @Override
    protected boolean hasCardImage() {
        return false;
    }

    @Override
    protected void onAddItemClick(View anchor) {
    }

    @Override
    protected void onOtherClick(View anchor) {
    }

    /**
     * Hosts the editor and the tag guide fragment; the vcf id generated here names the note file
     * and is passed to ContactSaver, and is also handed to the tag fragment as EXTRA_VCF_ID.
     */
    public static class Activity extends ActionBarActivity {
        private EditHandContactsFragment editFragment = null;
        private TagGuideFragment tagFragment = null;
        /**
         * Set by buildCardBitmap to the id of the template the image was drawn on and passed to
         * ContactSaver; stays null until a save renders a card.
         */
        private String cardTemplateId = null;
        /**
         * Allows the tag panel to collapse only once per gesture; cleared by the first DOWN or
         * MOVE and set again by UP or CANCEL.
         */
        private boolean touchActive = true;
        /**
         * Written to the saved state so a recreated activity keeps saving under the same id the
         * tag fragment was given.
         */
        private String vcfId = null;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.ac_editcontacts_by_hand);

            FragmentManager manager = getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            // On a fresh start both fragments are created and added; after recreation the fragment
            // manager already holds them and they are looked up by the keys written in
            // onSaveInstanceState.
            if (savedInstanceState == null) {
                tagFragment = new TagGuideFragment();
                vcfId = ShortUuid.gen();
                // The tag fragment gets the launch extras plus the vcf id; a new Bundle is used
                // when the intent carries no extras.
                Bundle arg = getIntent().getExtras();
                if (arg == null)
                    arg = new Bundle();
                arg.putString("EXTRA_VCF_ID", vcfId);
                tagFragment.setArguments(arg);
                transaction.add(R.id.fg_tag_select, tagFragment);

                editFragment = new EditHandContactsFragment();
                // The editor receives the plain launch extras, without the vcf id.
                editFragment.setArguments(getIntent().getExtras());
                transaction.add(R.id.fg_edit_container, editFragment);
                transaction.commit();
            } else {
                vcfId = savedInstanceState.getString("vcf_id");
                tagFragment = (TagGuideFragment) getSupportFragmentManager().getFragment(savedInstanceState, TagGuideFragment.class.getName());
                editFragment = (EditHandContactsFragment) getSupportFragmentManager().getFragment(savedInstanceState, EditHandContactsFragment.class.getName());
            }
            // Registered on both paths so the restored editor fragment is also connected to the
            // tag panel.
            editFragment.setOnScreenTouchListener(new ScreenTouchListener() {
                @Override
                public void onTouch(MotionEvent event) {
                    final int action = event.getAction();
                    // Collapse the expanded tag panel once per gesture
                    if (touchActive && (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_DOWN)) {
                        // Example: a drag sends DOWN then many MOVEs; DOWN clears the flag here,
                        // so the MOVEs skip both branches until UP sets it again.
                        touchActive = false;
                        if (tagFragment.isExpandTagItem() && tagFragment.isViewEnable()) {
                            tagFragment.collapseTagItem();
                        }
                    } else if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
                        touchActive = true;
                    }
                }

                @Override
                public void onKeyBoardState(boolean visible) {
                    // The tag panel is visible only while the soft keyboard is shown.
                    if (!visible) {
                        tagFragment.setViewVisibility(View.GONE);
                    } else {
                        tagFragment.setViewVisibility(View.VISIBLE);
                    }
                }
            });
        }

        @Override
        public void onBackPressed() {
            // A first back press only collapses an expanded tag panel; a later one leaves the
            // screen.
            if (tagFragment.isExpandTagItem()) {
                tagFragment.collapseTagItem();
                return;
            }
            // Leaving without saving deletes the note's image and thumbnail files; either array
            // may be null and is then skipped.
            NoteInfo note = tagFragment.getNoteInfo();
            if (note != null) {
                String[] imgs = note.getImages();
                String[] thumbs = note.getThumbs();
                if (imgs != null) {
                    for (String s : imgs) {
                        CardUtils.deleteFile(s);
                    }
                }
                if (thumbs != null) {
                    for (String s : thumbs) {
                        CardUtils.deleteFile(s);
                    }
                }
            }
            super.onBackPressed();
        }

        @Override
        public boolean onCreateOptionsMenu(Menu menu) {
            getMenuInflater().inflate(R.menu.contactedit, menu);
            return true;
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            // The callback runs on the UI thread after the save task finishes, so the sync service
            // starts only once the contact has been handed to ContactSaver.
            if (item.getItemId() == R.id.menu_save) {
                saveContact(new Runnable() {
                    @Override
                    public void run() {
                        ServiceStarter.safeStartService(Activity.this
                                , new Intent(Activity.this, CorpSyncService.class));
                        finish();
                    }
                });
            }
            return super.onOptionsItemSelected(item);
        }

        private void saveContact(Runnable callback) {
            // The task always returns null; the Integer result is only passed on to super.
            new AsyncTask<Void, Void, Integer>() {
                private ProgressDialogCompat progressDialog = null;

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    // The progress dialog is created and shown on the UI thread before the
                    // background work begins.
                    progressDialog = new ProgressDialogCompat(Activity.this);
                    progressDialog.setMessage(getString(R.string.save_patch_result));
                    progressDialog.show();
                }

                @Override
                protected Integer doInBackground(Void... params) {
                    // The note is stored as JSON under Const.DIR_NOTE in a file named after the
                    // vcf id; a JSON error is logged and the contact is still saved.
                    try {
                        NoteInfo note = tagFragment.getNoteInfo();
                        if (note != null) {
                            String noteFile = Const.DIR_NOTE + vcfId + ".dat";
                            FileUtil.saveFile(note.toJSONObject().toString(), noteFile, false);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // infos stays null, not an empty array, when no tag is selected; two selected
                    // tags give a two-element array in the list's order.
                    TagInfo[] infos = null;
                    ArrayList<TagInfo> tags = tagFragment.getCompany();
                    if (tags != null && tags.size() > 0) {
                        infos = new TagInfo[tags.size()];
                        for (int i = 0; i < infos.length; i++) {
                            infos[i] = tags.get(i);
                        }
                    }
                    // getSavedData is read on the background thread, and its TrimPath may be
                    // replaced below by the rendered image's path.
                    SavedData data = editFragment.getSavedData();
                    Bitmap bitmap = buildCardBitmap(data.mContactData);
                    if (bitmap != null) {
                        // Each save writes the image under a new random name in
                        // Const.BCR_IMG_STORAGE_DIR.
                        String imgPath = Const.BCR_IMG_STORAGE_DIR + ShortUuid.gen() + ".jpg";
                        ISEncryptFile.FileOutputStream fos;
                        try {
                            fos = new ISEncryptFile.FileOutputStream(imgPath);
                            // The finally closes the encrypted stream even if compression throws;
                            // on an IOException TrimPath keeps the value getSavedData gave it.
                            try {
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                            } finally {
                                fos.close();
                            }
                            data.TrimPath = imgPath;
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // The bitmap is recycled whether or not the file was written, since only
                        // the file path is kept.
                        bitmap.recycle();
                    }
                    // cardTemplateId was set by buildCardBitmap earlier in this same task, so it
                    // is current here; the other image paths come unchanged from the editor's
                    // data.
                    ContactSaver.save(vcfId, Activity.this, data.mContactData, data.NoteData, data.Note2, null
                            , data.TrimPath, data.OriPath, data.TrimBackPath, data.OriBackPath, infos
                            , 4, data.source, cardTemplateId);
                    return null;
                }

                @Override
                protected void onPostExecute(Integer integer) {
                    super.onPostExecute(integer);
                    // A failing dismiss is only logged, so the callback still runs and the screen
                    // still closes.
                    try {
                        progressDialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (callback != null)
                        callback.run();
                }
            }.execute();
        }

        @Override
        protected void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            // These keys and the vcf_id key match the lookups in onCreate's restore branch.
            getSupportFragmentManager().putFragment(outState, EditHandContactsFragment.class.getName(), editFragment);
            getSupportFragmentManager().putFragment(outState, TagGuideFragment.class.getName(), tagFragment);
            outState.putString("vcf_id", vcfId);
        }

        // Renders the contact onto the first template bundled in card.zip
        private Bitmap buildCardBitmap(List<ContactEntry> renderList) {
            VCardEntry entry = buildVCardEntry(renderList);
            List<CardTemplate> templates;
            Bitmap bitmap = null;
            try {
                // CardRenderer is initialised from the asset on each save before its template list
                // is read; if the asset cannot be opened the list is left empty.
                CardRenderer.init(null, getAssets().open("card.zip"));
                templates = CardRenderer.getCardTemplates();
            } catch (IOException e1) {
                e1.printStackTrace();
                templates = new ArrayList<CardTemplate>();
            }
            // This also records which template was used, for ContactSaver to store with the
            // contact.
            cardTemplateId = templates.get(0).getId();
            try {
                bitmap = CardRenderer.drawCard(entry, templates.get(0));
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
            return bitmap;
        }

        /**
         * Converts the edited entries to a VCardEntry by their type code; deleted entries are
         * skipped and codes with no case, such as 11, add nothing.
         */
        private VCardEntry buildVCardEntry(List<ContactEntry> renderList) {
            VCardEntry entry = new VCardEntry();
            for (ContactEntry each : renderList) {
                if (each.isDeleted())
                    continue;
                each.fresh();
                // The casts for types 1, 3 and 4 require those entries to be NameEntry,
                // AddressEntry and OrgEntry instances.
                switch (each.type) {
                    case 1:
                        NameEntry name = (NameEntry) each;
                        entry.addNames(name.famillyname, name.givenname, name.middlename,
                                name.suffix, name.prefix);
                        break;
                    case 2:
                        entry.addPhone(each.subtype, each.data, each.label, false);
                        break;
                    case 5:
                        entry.addEmail(each.subtype, each.data, each.label, false);
                        break;
                    case 3:
                        AddressEntry address = (AddressEntry) each;
                        entry.addPostal(address.subtype, address.street, address.extended_address,
                                address.city, address.region, address.country,
                                address.postcode, address.label, false);
                        break;
                    case 4:
                        OrgEntry org = (OrgEntry) each;
                        entry.addNewOrganization(org.subtype, org.label, org.company,
                                org.department, org.title, null, org.isPrimary());
                        break;
                    case 7:
                        entry.addWebSite(each.subtype, each.label, each.data);
                        break;
                    case 9:
                        entry.addNickName(each.data);
                        break;
                    case 6:
                        entry.addIm(each.subtype, each.label, 0, each.data, false);
                        break;
                    case 10:
                        entry.addSns(each.subtype, each.data, each.label, false);
                        break;
                }
            }
            return entry;
        }
    }
}
