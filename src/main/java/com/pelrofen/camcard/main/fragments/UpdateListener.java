package com.pelrofen.camcard.main.fragments;

import java.util.ArrayList;

/**
 * Callbacks for card sharing; ShareCardsTask calls only updateCards, after a zip attempt.
 */
public interface UpdateListener {

    /**
     * 弹出是否要导出vcf文件对话框.
     * 
     * @param errorCode
     * @param cardPath
     * @param cards
     *            为了作打包发邮件用
     */
    public void showExportConfirm(int errorCode, String cardPath,
            ArrayList<Long> cards);

    /**
     * 更新名片夹.
     * 
     */
    public void updateCards();

}
