/*
 * Estimates and reports sync progress for five folders: images, groups, cards, notes and note
 * resources. Planned download counts come from FolderState objects passed to setFolderStatus.
 * Planned upload counts come from setUpload and setUploadDel, and completed counts from SyncState
 * objects passed to setStatus. Each count is multiplied by a fixed per-item size to give an
 * estimated byte total, and those totals drive forecast, toString and getUpdateSize. The setters
 * should run before those readers, because a folder that was never set counts as zero.
 */
package com.pelrofen.tsapp.sync;

import android.content.res.Resources;

import com.pelrofen.camcard.R;
import com.pelrofen.tianshu.FolderState;
import com.pelrofen.tianshu.sync.SyncState;

public class SyncStatus
{
    
    /**
     * Estimated bytes per image, group, card and deleted item. Every byte total in this class is a
     * count times one of these weights, so changing one shifts both the forecast split and the
     * reported sizes.
     */
    final long IMG_AVERAGE_BYTES = 43695;
    final long GRP_AVERAGE_BYTES = 50;
    final long CRD_AVERAGE_BYTES = 6000;
    final long DEL_AVERAGE_BYTES = 50;
    
    final long NOTE_AVERAGE_BYTES = 100000; // note average size
    final long NOTE_RES_AVERAGE_BYTES = 100000; // note resource bytes
    /**
     * Planned add and delete counts per folder, set by setFolderStatus. Each stays null until a
     * matching folder name arrives, and meanwhile it counts as zero everywhere.
     */
    FolderState mImageFolder;
    FolderState mGroupFolder;
    FolderState mCardFolder;
    FolderState mNoteFolder;
    FolderState mNoteResFolder;
    
    /**
     * Completed counts per folder, set by setStatus. toString reads them for the done totals, and
     * getErrorCode reads them for the first reported error.
     */
    SyncState mImageSyncState;
    SyncState mGroupSyncState;
    SyncState mCardSyncState;
    SyncState mNoteSyncState;
    SyncState mNoteResSyncState;
    
    /**
     * Items queued for upload per folder, set by setUpload. They only feed byte estimates and are
     * never reset in this class.
     */
    int upload_Group;
    int upload_Card;
    int upload_Img;
    int upload_Note;
    int upload_NoteRes;
    
    /**
     * Deletions queued for upload per folder, set by setUploadDel and weighted by
     * DEL_AVERAGE_BYTES.
     */
    int upload_del_Group;
    int upload_del_Card;
    int upload_del_Img;
    int upload_del_note;
    int upload_del_NoteRes;
    
    float progress = 0f;
    /**
     * Fallback code that getErrorCode returns when no folder state reports an error; finished
     * becomes true once it is nonzero.
     */
    int errorCode = 0;
    public SyncStatus()
    {
    }
    
    public float getProgress()
    {
        return progress;
    }
    /**
     * A negative argument leaves that counter unchanged, so callers can pass -1 to update only
     * some folders. Zero does overwrite.
     */
    public void setUpload( int img, int group, int card, int note, int noteRes )
    {
        if ( img >= 0 )
        {
            this.upload_Img = img;
        }
        if ( group >= 0 )
        {
            this.upload_Group = group;
        }
        if ( card >= 0 )
        {
            this.upload_Card = card;
        }
        if ( note >= 0 )
        {
            this.upload_Note = note;
        }
        if ( noteRes >= 0 )
        {
            this.upload_NoteRes = noteRes;
        }
    }
    
    /**
     * Splits the range between start and end into six progress points
     * (group, card, image download, image upload, note, note resource),
     * weighted by the estimated bytes of each part.
     */
    public float[] forecast( float start, float end )
    {
        // Image download is kept apart from image upload so that forecast can give them separate
        // points. Adds and deletes each count zero when the image folder was never set.
        long shouldDown_img = ( mImageFolder == null ? 0 : mImageFolder.getAddNum() )
                * IMG_AVERAGE_BYTES
                + ( mImageFolder == null ? 0 : mImageFolder.getDelNum() ) * DEL_AVERAGE_BYTES;
        
        // Upload side of images, taken from the counts given to setUpload and setUploadDel.
        long bytes_img = upload_Img * IMG_AVERAGE_BYTES
                + upload_del_Img * DEL_AVERAGE_BYTES;
        // The group, card, note and note-resource totals each combine planned downloads and queued
        // uploads, covering both adds and deletes.
        long bytes_group = ( mGroupFolder == null ? 0 : mGroupFolder.getAddNum() )
                * GRP_AVERAGE_BYTES
                + ( mGroupFolder == null ? 0 : mGroupFolder.getDelNum() )
                * DEL_AVERAGE_BYTES
                + upload_Group * GRP_AVERAGE_BYTES
                + upload_del_Group * DEL_AVERAGE_BYTES;
        long bytes_card = ( mCardFolder == null ? 0 : mCardFolder.getAddNum() )
                * CRD_AVERAGE_BYTES
                + ( mCardFolder == null ? 0 : mCardFolder.getDelNum() )
                * DEL_AVERAGE_BYTES
                + upload_Card * CRD_AVERAGE_BYTES
                + upload_del_Card * DEL_AVERAGE_BYTES;
        long bytes_note = ( mNoteFolder == null ? 0 : mNoteFolder.getAddNum() ) * NOTE_AVERAGE_BYTES + 
                ( mNoteFolder == null ? 0 : mNoteFolder.getDelNum() ) * DEL_AVERAGE_BYTES
                + upload_Note * NOTE_AVERAGE_BYTES + upload_del_note * DEL_AVERAGE_BYTES;
        long bytes_noteRes = ( mNoteResFolder == null ? 0 : mNoteResFolder.getAddNum() ) * NOTE_RES_AVERAGE_BYTES
                + ( mNoteResFolder == null ? 0 :mNoteResFolder.getDelNum())*DEL_AVERAGE_BYTES
                +upload_NoteRes*NOTE_RES_AVERAGE_BYTES + upload_del_NoteRes*DEL_AVERAGE_BYTES;
        // Sum of all six parts; it is the denominator for every point computed below.
        long all = shouldDown_img + bytes_img + bytes_group + bytes_card+bytes_note+bytes_noteRes;
        float[] results;
        // With nothing to transfer, fixed fractions are used instead. For start 0 and end 90 the
        // points are 15, 20, 40, 55, 70 and 90.
        if ( all == 0 )
        {
            results = new float[]
            { start + 1f / 6 * ( end - start ), start + 2f / 9 * ( end - start ),
                    start + 4f / 9 * ( end - start ), start + 11f / 18 * ( end - start ),
                    start + 14f / 18 * ( end - start ), end };
        }
        else
        {
            results = new float[ 6 ];
            // Each point adds its part's share of the span to the previous point, so the last
            // point lands on end when no cap fires. For example, with start 0, end 50, all 1000
            // and bytes_group 100, results[0] is 5.
            results[ 0 ] = ( float ) bytes_group / all * ( end - start ) + start;
            // A point above 100 is replaced by the previous point plus a fixed fraction of the
            // span. Later points then build on the replaced value.
            if ( results[ 0 ] > 100 )
            {
                results[ 0 ] = start + 1f / 6 * ( end - start );
            }
            results[ 1 ] = ( float ) bytes_card / all * ( end - start ) + results[ 0 ];
            if ( results[ 1 ] > 100 )
            {
                results[ 1 ] = results[ 0 ] + 1f / 18 * ( end - start );
            }
            results[ 2 ] = ( float ) shouldDown_img / all * ( end - start ) + results[ 1 ];
            if ( results[ 2 ] > 100 )
            {
                results[ 2 ] = results[ 1 ] + 2f / 9 * ( end - start );
            }
            results[ 3 ] = ( float ) bytes_img / all * ( end - start ) + results[ 2 ];
            if ( results[ 3 ] > 100 )
            {
                results[ 3 ] = results[ 2 ] + 1f / 6 * ( end - start );
            }
            results[ 4 ] = ( float ) bytes_note / all * ( end - start ) + results[ 3 ];
            if ( results[ 4 ] > 100 )
            {
                results[ 4 ] = results[ 3 ] + 2f / 9 * ( end - start );
            }
            results[ 5 ] = ( float ) bytes_noteRes / all * ( end - start ) + results[ 4 ];
            if ( results[ 5 ] > 100 )
            {
                results[ 5 ] = results[ 4 ] + 1f / 6 * ( end - start );
            }
       }
        return results;
    }
    
    /**
     * Same rule as setUpload: a negative argument leaves that counter as it was.
     */
    public void setUploadDel( int img, int group, int card, int note, int noteRes )
    {
        if ( img >= 0 )
        {
            this.upload_del_Img = img;
        }
        if ( group >= 0 )
        {
            this.upload_del_Group = group;
        }
        if ( card >= 0 )
        {
            this.upload_del_Card = card;
        }
        if ( note >= 0 )
        {
            this.upload_del_note = note;
        }
        if ( noteRes >= 0 )
        {
            this.upload_del_NoteRes = noteRes;
        }
    }
    
    /**
     * Routes the folder to a field by exact name match, and any other name is ignored. A null
     * argument throws NullPointerException at getName.
     */
    public void setFolderStatus( FolderState fs )
    {
        String folder = fs.getName();
        if ( "CamCard_Image".equals( folder ) )
        {
            this.mImageFolder = fs;
        }
        else if ( "CamCard_Group".equals( folder ) )
        {
            this.mGroupFolder = fs;
        }
        else if ( "CamCard".equals( folder ) )
        {
            this.mCardFolder = fs;
        }
        else if ("CamCard_Note".equals(folder)) {
        	this.mNoteFolder=fs;
        }else if ("CamCard_NoteRes".equals(folder)) {
        	this.mNoteResFolder=fs;
        }
    }
    
    /**
     * Matches the same five folder names as setFolderStatus; a later state with the same name
     * replaces the earlier one.
     */
    public void setStatus( SyncState ss )
    {
        String folder = ss.getName();
        if ( "CamCard_Image".equals( folder ) )
        {
            this.mImageSyncState = ss;
        }
        else if ( "CamCard_Group".equals( folder ) )
        {
            this.mGroupSyncState = ss;
        }
        else if ( "CamCard".equals( folder ) )
        {
            this.mCardSyncState = ss;
        }else if ("CamCard_Note".equals(folder))
        {
        	this.mNoteSyncState=ss;
        }else if ("CamCard_NoteRes".equals(folder))
        {
        	this.mNoteResSyncState=ss;
        }
    }
    
    public void setProgress( float progress )
    {
        this.progress = progress;
    }
    
    public void setErrorCode( int code )
    {
        this.errorCode = code;
    }
    
    /**
     * Checks the folders in a fixed order (image, group, card, note, note resource) and returns
     * the first error found, so an image error hides any later one. Only when none reports an
     * error is the code from setErrorCode returned.
     */
    public int getErrorCode()
    {
        if ( mImageSyncState != null && mImageSyncState.hasError() )
        {
            return mImageSyncState.getErrorCode();
        }
        if ( mGroupSyncState != null && mGroupSyncState.hasError() )
        {
            return mGroupSyncState.getErrorCode();
        }
        if ( mCardSyncState != null && mCardSyncState.hasError() )
        {
            return mCardSyncState.getErrorCode();
        }
        if ( mNoteSyncState != null && mNoteSyncState.hasError() )
        {
            return mNoteSyncState.getErrorCode();
        }
        if ( mNoteResSyncState != null && mNoteResSyncState.hasError() )
        {
            return mNoteResSyncState.getErrorCode();
        }
        return errorCode;
    }
    
    /**
     * Looks only at the code stored by setErrorCode, not at the folder states that getErrorCode
     * also checks.
     */
    public boolean finished()
    {
        return errorCode != 0;
    }
    
    /**
     * Builds a two-line message of done versus planned bytes, one line for downloads and one for
     * uploads, each value passed through format with the localized unit.
     */
    public String toString( Resources res )
    {
        // Modified items count as downloads at the same weight as added ones; a null state
        // contributes zero.
        int img_down = mImageSyncState != null ? ( mImageSyncState.update_add
                + mImageSyncState.update_modify ) : 0;
        int img_del = mImageSyncState != null ? mImageSyncState.update_delete : 0;
        
        int grp_down = mGroupSyncState != null ? ( mGroupSyncState.update_add
                + mGroupSyncState.update_modify ) : 0;
        int grp_del = mGroupSyncState != null ? mGroupSyncState.update_delete : 0;
        
        int card_down = mCardSyncState != null ? ( mCardSyncState.update_add + mCardSyncState.update_modify ) : 0;
        int card_del = mCardSyncState != null ? mCardSyncState.update_delete : 0;
        
        int note_download = mNoteSyncState != null ? (mNoteSyncState.update_add+mNoteSyncState.update_modify) :0;
        int note_del = mNoteSyncState != null ? mNoteSyncState.update_delete : 0;
        
        int noteRes_download=mNoteResSyncState != null ? (mNoteResSyncState.update_add+mNoteResSyncState.update_modify) :0;
        int noteRes_del = mNoteResSyncState != null ? mNoteResSyncState.update_delete : 0;
        
        
        // Done uploads come from the commit counters, and every folder's committed deletes are
        // pooled into up_del.
        int img_up = mImageSyncState == null ? 0 : ( mImageSyncState.commit_add + mImageSyncState.commit_modify );
        int grp_up = mGroupSyncState == null ? 0 : ( mGroupSyncState.commit_add + mGroupSyncState.commit_modify );
        int crd_up = mCardSyncState == null ? 0 : ( mCardSyncState.commit_add + mCardSyncState.commit_modify );
        int note_up = mNoteSyncState == null ? 0 : ( mNoteSyncState.commit_add + mNoteSyncState.commit_modify );
        int noteRes_up = mNoteResSyncState == null ? 0 : ( mNoteResSyncState.commit_add + mNoteResSyncState.commit_modify );
        int up_del = ( mImageSyncState == null ? 0 : mImageSyncState.commit_delete )
                + ( mGroupSyncState == null ? 0 : mGroupSyncState.commit_delete )
                + ( mCardSyncState == null ? 0 : mCardSyncState.commit_delete )
                + ( mNoteSyncState == null ? 0 : mNoteSyncState.commit_delete )
                + ( mNoteResSyncState == null ? 0 : mNoteResSyncState.commit_delete );
                
        // Planned download totals use the FolderState counts, the same source that forecast uses.
        int down_all_del = ( mImageFolder == null ? 0 : mImageFolder.getDelNum() )
                + ( mGroupFolder == null ? 0 : mGroupFolder.getDelNum() )
                + ( mCardFolder == null ? 0 : mCardFolder.getDelNum() )
                + ( mNoteFolder == null ? 0 : mNoteFolder.getDelNum() )
                + ( mNoteResFolder == null ? 0 : mNoteResFolder.getDelNum() );
       
        long down_all = ( mImageFolder == null ? 0 : mImageFolder.getAddNum() ) * IMG_AVERAGE_BYTES
                + ( mGroupFolder == null ? 0 : mGroupFolder.getAddNum() ) * GRP_AVERAGE_BYTES
                + ( mCardFolder == null ? 0 : mCardFolder.getAddNum() ) * CRD_AVERAGE_BYTES
                + ( mNoteFolder == null ? 0 : mNoteFolder.getAddNum() ) * NOTE_AVERAGE_BYTES
                + ( mNoteResFolder == null ? 0 : mNoteResFolder.getAddNum() ) * NOTE_RES_AVERAGE_BYTES
                + down_all_del * DEL_AVERAGE_BYTES;
       
        long down = img_down * IMG_AVERAGE_BYTES + grp_down * GRP_AVERAGE_BYTES + card_down
                * CRD_AVERAGE_BYTES + note_download * NOTE_AVERAGE_BYTES +
                noteRes_download*NOTE_RES_AVERAGE_BYTES + ( img_del + grp_del + card_del + note_del + noteRes_del )
                * DEL_AVERAGE_BYTES;
        // Planned upload total, built from the setUpload and setUploadDel counters; up below is
        // the committed part of it.
        long up_all = upload_Img * IMG_AVERAGE_BYTES + upload_Group * GRP_AVERAGE_BYTES
                + upload_Card * CRD_AVERAGE_BYTES+ upload_Note * NOTE_AVERAGE_BYTES +
                upload_NoteRes * NOTE_RES_AVERAGE_BYTES + ( upload_del_Img + upload_del_Group + upload_del_Card +upload_del_note+upload_del_NoteRes)
                * DEL_AVERAGE_BYTES;
        long up = img_up * IMG_AVERAGE_BYTES + grp_up * GRP_AVERAGE_BYTES + crd_up * CRD_AVERAGE_BYTES
                + note_up * NOTE_AVERAGE_BYTES + noteRes_up * NOTE_RES_AVERAGE_BYTES
                + up_del * DEL_AVERAGE_BYTES;
                
        String byte_unit = res.getString( R.string.c_data_size_unit ); //byte
        return res.getString( R.string.c_prompt_downloading, format( down, byte_unit ),
                format( down_all, byte_unit ) )
                + "\n"
                + res.getString( R.string.c_prompt_uploading, format( up, byte_unit ),
                        format( up_all, byte_unit ) );
    }
    
    /**
     * Truncates to whole kilobytes first, then switches to megabytes above 1024 KB. For example,
     * 500000 bytes gives 488K plus the unit, and 2097152 bytes gives 2048 KB and so 2.00M plus the
     * unit. String.format uses the default locale, so the decimal separator may vary.
     */
    String format( long size, String unit)
    {
        size /= 1024;
        if ( size > 1024 )
        {
            return String.format( "%.2fM"+unit, ( (float )size / 1024 ) );
        }
        return new StringBuilder().append( size ).append( "K" ).append( unit ).toString();
    }
    
    /**
     * Sums planned additions only, each times a per-item weight, with the card weight written as
     * the literal 600. Deletions and queued uploads are not included.
     */
    public long getUpdateSize()
    {
        long downAll = ( mImageFolder == null ? 0L : mImageFolder.getAddNum() ) * IMG_AVERAGE_BYTES
                + ( mGroupFolder == null ? 0L : mGroupFolder.getAddNum() ) * GRP_AVERAGE_BYTES
                + ( mCardFolder == null ? 0L : mCardFolder.getAddNum() ) * 600
                + ( mNoteFolder == null ? 0L : mNoteFolder.getAddNum() ) * NOTE_AVERAGE_BYTES
                + ( mNoteResFolder == null ? 0L : mNoteResFolder.getAddNum() ) * NOTE_RES_AVERAGE_BYTES;
        return downAll;
    }
}
