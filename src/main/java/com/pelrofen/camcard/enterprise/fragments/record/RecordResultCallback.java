/*
 * Completion callback that audioImportLauncher passes to AiAudioImporter.dealActivityResult: each
 * imported Record is offered to the activity's audio list and its result dialog opened with start
 * type 1.
 */
package com.pelrofen.camcard.enterprise.fragments.record;

import com.pelrofen.database.entity.Record;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

class RecordResultCallback implements Function1<Record, Unit> {
    final AddRecordActivity activity;

    RecordResultCallback(AddRecordActivity activity) {
        this.activity = activity;
    }

    @Override
    public Unit invoke(Record record) {
        // The warning flag makes addAudioRecord show a toast when three recordings are already
        // listed, and the result dialog still opens afterwards.
        activity.addAudioRecord(record, true);
        activity.showRecordResult(1, record);
        return null;
    }
}
