/*
 * Tests the personnel change screens under Robolectric against a team created by TeamLogin. The
 * first two tests save a local card and upload an add and a modify of it, so the server records
 * one change. They open PersonalChangeDetailActivity with that change's id and file, press
 * replace, and wait through idle until the local file holds the new title. They then check the
 * change's status, or that the card's other lines survive. The third test confirms all changes
 * from the list and checks that destroying the screen while the request runs also dismisses its
 * progress dialog.
 */
package com.pelrofen.camcard.enterprise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import com.pelrofen.camcard.enterprise.util.Const;
import com.pelrofen.camcard.enterprise.util.FileUtil;
import com.pelrofen.camcard.sales.api.CCSAPI;
import com.pelrofen.camcard.sales.api.PersonalChangeInfo;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** A client's job change, reported by the team server, is applied to the local card and marked done. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class PersonalChangeJobTest {
    /**
     * A vCard 3.0 with CRLF line ends whose only varying field is the title.
     */
    private static String vcf(String title) {
        return "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Ann Lee\r\nORG:Acme\r\nTITLE:" + title + "\r\nEND:VCARD\r\n";
    }

    @Test
    public void replacingTheOldPositionRewritesTheLocalCard() throws Exception {
        CCSAPI api = new TeamLogin("Owner", null).api;

        // The phone keeps Ann as a buyer; a colleague's newer card of hers says sales manager.
        FileUtil.saveFile(vcf("Buyer"), Const.DIR_VCF + "c1.vcf", false);
        api.uploadFileV1(false, "c1", vcf("Buyer"), CCSAPI.UPLOAD_FILE_OPERATION.OPERATION_ADD, null, null, null, null);
        api.uploadFileV1(false, "c1", vcf("Sales Manager"), CCSAPI.UPLOAD_FILE_OPERATION.OPERATION_MODIFY, null, null, null, null);
        List<PersonalChangeInfo> changes = api.getPersonalChangeInfoHistory("c1.vcf");
        // The add followed by the modify gives exactly one recorded change.
        assertEquals(1, changes.size());
        String changeId = changes.get(0).change_id;

        // As the personnel change list opens one change.
        Intent intent = new Intent().putExtra("EXTRA_CHANGE_ID", changeId).putExtra("vcf_file_name", "c1.vcf")
                .putExtra("EXTRA_LATEST_CHANGE_ID", changeId).putExtra("EXTRA_IS_FROM_CARD_VIEW", false);
        PersonalChangeDetailActivity activity = Robolectric.buildActivity(PersonalChangeDetailActivity.class, intent).setup().get();
        idle();
        activity.findViewById(R.id.btn_replace).performClick();
        // Each idle lasts about 300 ms, so this waits up to about 30 s for the file to change.
        for (int i = 0; i < 100 && !FileUtil.readFileString(Const.DIR_VCF + "c1.vcf").contains("Sales Manager"); i++) {
            idle();
        }
        assertTrue(FileUtil.readFileString(Const.DIR_VCF + "c1.vcf").contains("Sales Manager"));
        // Read back from the server, so the replace must have been reported there and not only
        // written to the file.
        assertEquals(1, api.getPersonalChangeInfoHistory("c1.vcf").get(0).status);
    }

    @Test
    public void replacingThePositionKeepsTheNicknameApartFromThePhonesFields() throws Exception {
        CCSAPI api = new TeamLogin("Owner", null).api;

        // Ann's local card has a phone with its own id, then a nickname without one.
        FileUtil.saveFile(vcf("Buyer").replace("END:VCARD", "TEL;TYPE=CELL;X-IS-ID=t1:13800000001\r\nNICKNAME:Annie\r\nEND:VCARD"),
                Const.DIR_VCF + "c1.vcf", false);
        api.uploadFileV1(false, "c1", vcf("Buyer"), CCSAPI.UPLOAD_FILE_OPERATION.OPERATION_ADD, null, null, null, null);
        api.uploadFileV1(false, "c1", vcf("Sales Manager"), CCSAPI.UPLOAD_FILE_OPERATION.OPERATION_MODIFY, null, null, null, null);
        String changeId = api.getPersonalChangeInfoHistory("c1.vcf").get(0).change_id;

        Intent intent = new Intent().putExtra("EXTRA_CHANGE_ID", changeId).putExtra("vcf_file_name", "c1.vcf")
                .putExtra("EXTRA_LATEST_CHANGE_ID", changeId).putExtra("EXTRA_IS_FROM_CARD_VIEW", false);
        PersonalChangeDetailActivity activity = Robolectric.buildActivity(PersonalChangeDetailActivity.class, intent).setup().get();
        idle();
        activity.findViewById(R.id.btn_replace).performClick();
        for (int i = 0; i < 100 && !FileUtil.readFileString(Const.DIR_VCF + "c1.vcf").contains("Sales Manager"); i++) {
            idle();
        }
        String card = FileUtil.readFileString(Const.DIR_VCF + "c1.vcf");
        assertTrue(card, card.contains("X-IS-ID=t1:13800000001"));
        // The nickname must begin its own line, not run on from the phone line before it.
        assertTrue(card, card.contains("\nNICKNAME:Annie"));
    }

    @Test
    public void leavingTheChangeListWhileAllAreConfirmedTakesItsProgressDialogAlong() throws Exception {
        new TeamLogin("Owner", null);
        ActivityController<PersonChangeListActivity> screen = Robolectric.buildActivity(PersonChangeListActivity.class).setup();
        shadowOf(screen.get()).clickMenuItem(R.id.action_comfirm_all);
        // the progress dialog comes up while the confirm is on its way
        for (int i = 0; i < 200 && (ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing()); i++) {
            Thread.sleep(10);
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // the user rotates the phone or leaves the list before the answer
        screen.pause().stop().destroy();
        assertFalse(progress.isShowing());
        // Runs the answer that arrives after the screen is gone; the test fails if handling it
        // throws.
        idle();
    }

    /**
     * Ten rounds of a 30 ms real sleep, letting other threads go on, each followed by running all
     * due main looper tasks.
     */
    private static void idle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
