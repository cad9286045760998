/*
 * Checks that QuickNoteActivity remembers a saved product. It asserts the quick note folder is
 * absent, types a product into one screen's product field and saves through the menu. It then
 * builds a second screen and reads the field's suggestion adapter, which must hold exactly that
 * one entry.
 */
package com.pelrofen.camcard.cardinfo.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;

import com.pelrofen.camcard.Const;
import com.pelrofen.camcard.R;
import com.pelrofen.camcard.enterprise.MainApplication;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The quick note screen of a text note: the product typed and saved is offered again next time. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class QuickNoteTest {

    @Test
    public void aProductSavedBeforeTheQuickNoteFolderExistsIsOfferedNextTime() {
        // Starting without the folder is the case under test; the assertion keeps the test from
        // passing on a folder left over from elsewhere.
        assertFalse(new File(Const.DIR_QUICKNOTE).exists());
        QuickNoteActivity screen = Robolectric.buildActivity(QuickNoteActivity.class).setup().get();
        ((AutoCompleteTextView) screen.findViewById(R.id.edt_note_product)).setText("Widget");
        shadowOf(screen).clickMenuItem(R.id.menu_save);

        // A fresh screen loads its suggestions anew, so the single entry can only come from what
        // the first screen saved.
        screen = Robolectric.buildActivity(QuickNoteActivity.class).setup().get();
        ListAdapter products = ((AutoCompleteTextView) screen.findViewById(R.id.edt_note_product)).getAdapter();
        assertEquals(1, products.getCount());
        assertEquals("Widget", products.getItem(0));
    }
}
