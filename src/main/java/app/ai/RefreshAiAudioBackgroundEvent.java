package app.ai;

/** Posted on EventBus when a record was saved: the records tab resets its AI audio entry. */
public class RefreshAiAudioBackgroundEvent {
}
