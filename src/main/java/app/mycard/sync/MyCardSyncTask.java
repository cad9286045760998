/*
 * Refreshes the locally stored "my card" on a background thread and reports the outcome.
 * doInBackground checks connectivity and runs syncMyCard, which fetches the card, writes
 * mycard.vcf under Const.DIR_PRIVATE and moves its front and back images to fixed names. It then
 * parses the local vcf into cardEntry when a listener is set. onPostExecute shows a network toast
 * for code 1 and passes the parsed entry to the listener.
 */
package app.mycard.sync;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import com.pelrofen.camcard.enterprise.MainApplication;
import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.camcard.sales.api.OwnInformation;
import com.pelrofen.camcard.sales.api.exception.BaseException;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.vcard.VCardEntry;

import java.io.File;

import com.pelrofen.camcard.enterprise.util.Const;
import app.util.CardEntryLoader;
import com.pelrofen.camcard.enterprise.util.CCEUtils;
import app.util.CorpSettings;
import com.pelrofen.camcard.enterprise.util.FileUtil;

/**
 * 更新本地的我的名片
 */
public class MyCardSyncTask extends AsyncTask<String, Void, Integer> {

    /**
     * success is true only for result code 0, and cardEntry comes from the local mycard.vcf, which
     * may be unchanged by this run.
     */
    public interface ResultListener {
        public void onResult(boolean success, VCardEntry cardEntry);
    }

    private ResultListener listener;
    private Context context;
    private VCardEntry cardEntry = null;

    public MyCardSyncTask(Context context, ResultListener listener) {
        super();
        this.context = context;
        this.listener = listener;
    }

    private String getVcfPath() {
        return Const.DIR_PRIVATE + "mycard.vcf";
    }

    /**
     * 从服务器获取我的名片，保存到 mycard.vcf 文件，并下载名片的正反面图片 <br>
     * 请求失败时可能抛出 exception
     */
    private void syncMyCard() throws BaseException {
        // 0 is sent when no local vcf exists, so a saved upload time is never used for a missing
        // file.
        long uploadTime = 0;

        File vcfFile = new File(getVcfPath());

        if (vcfFile.exists()) {
            uploadTime = CorpSettings.getMyCardUploadTime();
        }

        if (MainApplication.getCCSApi() == null) {
            return;
        }

        OwnInformation ownInformation = MainApplication.getCCSApi().getOwnInformation(uploadTime);
        if (ownInformation == null) {
            return;
        }

        // Any flag other than 1 ends the sync without touching local files, yet doInBackground
        // still reports code 0.
        if (ownInformation.updateflag != 1)
            return;

        String vcfdata = ownInformation.vcfdata;
        FileUtil.saveFile(vcfdata, getVcfPath(), false);

        CorpSettings.saveMyCardUploadTime(ownInformation.upload_time);

        String vcfId = CCEUtils.getVcfId(ownInformation.file_name);
        // The id is saved even when empty, which replaces any earlier id before the image step is
        // skipped.
        CorpSettings.saveMyCardVcfId(vcfId);
        if (TextUtils.isEmpty(vcfId)) {
            return;
        }

        VCardEntry cardEntry = CardEntryLoader.loadCardEntryFromVcfContent(vcfdata);
        if (cardEntry == null) {
            return;
        }

        boolean noFront = TextUtils.isEmpty(cardEntry.getCardPhoto());
        boolean noBack = TextUtils.isEmpty(cardEntry.getBackPhoto());

        // Image names come from the vcf id, e.g. id "abc" requests "abc_front.jpg" and
        // "abc_back.jpg".
        String cardPhoto = vcfId + "_front.jpg";
        String cardBackPhoto = vcfId + "_back.jpg";
        // With no front photo both local images are removed, so a back image is never kept alone.
        if (noFront) {
            CardUtils.deleteFile(Const.DIR_PRIVATE + "mycard_front.jpg");
            CardUtils.deleteFile(Const.DIR_PRIVATE + "mycard_back.jpg");
        } else {
            String[] filename = null;
            if (!noBack) {
                filename = new String[]{cardPhoto, cardBackPhoto};
            } else {
                filename = new String[]{cardPhoto};
                CardUtils.deleteFile(Const.DIR_PRIVATE + "mycard_back.jpg");
            }

            MainApplication.getCCSApi().loadPeople(filename, "colleaguejpg");

            // Any image with the requested name found under DIR_IMG_TRIM is copied to its fixed
            // mycard name, and the temporary file is then deleted.
            if (CardUtils.fileExist(Const.DIR_IMG_TRIM + cardPhoto)) {
                CardUtils.copyFile(Const.DIR_IMG_TRIM + cardPhoto, Const.DIR_PRIVATE + "mycard_front.jpg");
                CardUtils.deleteFile(Const.DIR_IMG_TRIM + cardPhoto);
            }
            if (CardUtils.fileExist(Const.DIR_IMG_TRIM + cardBackPhoto)) {
                CardUtils.copyFile(Const.DIR_IMG_TRIM + cardBackPhoto, Const.DIR_PRIVATE + "mycard_back.jpg");
                CardUtils.deleteFile(Const.DIR_IMG_TRIM + cardBackPhoto);
            }
        }
    }

    /**
     * The local file is parsed here, off the main thread, even when the network step failed.
     */
    @Override
    protected Integer doInBackground(String... params) {
        int err;
        // Codes are 0 for no exception, 1 for no connection, or else the BaseException code; an
        // exception with code 1 also shows the network toast.
        if (CardUtils.isConnectOk(context)) {
            try {
                syncMyCard();
                err = 0;
            } catch (BaseException ex) {
                err = ex.code;
                ex.printStackTrace();
            }
        } else {
            // 网络不可用
            err = 1;
        }
        // 读取本地的 mycard.vcf
        if (listener != null)
            cardEntry = CardEntryLoader.loadCardEntry(getVcfPath());

        return err;
    }

    @Override
    protected void onPostExecute(Integer result) {
        if (context == null) {
            return;
        }

        int err = result;
        if (err == 1) {
            Toast.makeText(context, R.string.c_global_toast_network_error, Toast.LENGTH_SHORT).show();
        }

        if (listener != null) {
            listener.onResult(result == 0, cardEntry);
        }
    }

}
