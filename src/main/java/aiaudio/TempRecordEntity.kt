/*
 * Holds one draft record: its type, vcf fields, text, place, time, image paths, local note id,
 * page type and audio beans. TempRecordManager saves it to JSON and reads it back as a whole. It
 * also copies most of these fields into a NoteInfo. localRecordNoteId and enterPageType are not
 * copied into the NoteInfo.
 */
package aiaudio

import com.pelrofen.camcard.sales.api.NoteInfo

class TempRecordEntity {
    /**
     * note type
     */
    var type: String = ""
    /**
     * vcf id
     */
    var vcfId: String? = null
    /**
     * vcf name
     */
    var vcfName: String? = null
    /**
     * text
     */
    var content: String = ""
    /**
     * address
     */
    var address: String? = null
    /**
     * lngLat
     */
    var lngLat: String? = null
    /**
     * time stamp
     */
    var createTime: Long = -1
    /**
     * attach images
     */
    val imageList: ArrayList<String> = arrayListOf()
    /**
     * local note id
     */
    var localRecordNoteId: String = ""
    /**
     * page type
     */
    var enterPageType: Int = 0
    /**
     * audioBeans
     */
    var audioArray: Array<NoteInfo.AudioBean> = arrayOf()

    /**
     * audioArray goes through contentToString because an array's own toString prints only its type
     * and hash.
     */
    override fun toString(): String {
        return "TempRecordEntity(type='$type', vcfId=$vcfId, vcfName=$vcfName, content='$content', address=$address, lngLat=$lngLat, createTime=$createTime, imageList=$imageList, localRecordNoteId='$localRecordNoteId', enterPageType=$enterPageType, audioArray=${audioArray.contentToString()})"
    }


}
