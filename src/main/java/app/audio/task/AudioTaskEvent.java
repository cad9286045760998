/*
 * Carries one audio task notification for EventBus subscribers. It pairs the kind of task event
 * with the affected record, and can also carry a message and a file name.
 */
package app.audio.task;

import com.pelrofen.camcard.ai.audio.AudioConstant;
import com.pelrofen.database.entity.Record;

public class AudioTaskEvent {
    private AudioConstant.TaskEvent event;
    private Record record;
    private String message = "";
    private String fileName = "";

    public AudioTaskEvent(AudioConstant.TaskEvent event, Record record, String message, String fileName) {
        this.event = event;
        this.record = record;
        this.message = message;
        this.fileName = fileName;
    }

    /**
     * Leaves the message and file name as empty strings rather than null.
     */
    public AudioTaskEvent(AudioConstant.TaskEvent event, Record record) {
        this.event = event;
        this.record = record;
    }

    public AudioConstant.TaskEvent getEvent() {
        return event;
    }

    public String getFileName() {
        return fileName;
    }

    public String getMessage() {
        return message;
    }

    public Record getRecord() {
        return record;
    }
}
