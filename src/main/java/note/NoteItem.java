package note;

import com.pelrofen.camcard.sales.api.NoteInfo;

/** One row of the follow-up record list: the record and whether its text is shown collapsed. */
public class NoteItem {
    private NoteInfo noteInfo;
    private boolean collapsed = true;

    public NoteInfo getNoteInfo() {
        return noteInfo;
    }

    public void setNoteInfo(NoteInfo noteInfo) {
        this.noteInfo = noteInfo;
    }

    public boolean isCollapsed() {
        return collapsed;
    }

    public void setCollapsed(boolean collapsed) {
        this.collapsed = collapsed;
    }

    /** The same record (by note id) is the same row. */
    @Override
    public boolean equals(Object o) {
        return o instanceof NoteItem && noteInfo != null && ((NoteItem) o).noteInfo != null
                && noteInfo.note_id == ((NoteItem) o).noteInfo.note_id;
    }

    @Override
    public int hashCode() {
        return noteInfo == null ? 0 : Long.hashCode(noteInfo.note_id);
    }
}
