package com.pelrofen.camcard.ai.audio;

/**
 * States and events of the AI audio screens and the upload queue.
 */
public class AudioConstant {

    public enum TaskEvent {
        CreateEvent, DownloadStatus, RegenerateSummary, ResetAudioFile
    }

    public enum TaskState {
        Enable, Disable, Empty, Loading, Wait, Query, QuotaLimit, OverSize, NoAvailable
    }

    public enum TrackState {
        Idle, Playing, Pausing, Downloading, UnAvailable
    }
}
