package log.response;

/**
 * An internal type of {@link LogResponse}, that returns a "next request wait" of a fixed amount of
 * time.
 *
 */
final class FixedLogResponse extends LogResponse {

    /**
     * Non Public constructor,
     * please use its parent class to get an instance of {@link LogResponse}
     * like {@link LogResponse#fromJson(java.io.Reader)}.
     */
    FixedLogResponse(long nextRequestWaitMillis) {
        this.nextRequestWaitMillis = nextRequestWaitMillis;
    }

    private final long nextRequestWaitMillis;

    /**
     * {@inheritDoc}
     */
    @Override
    public long getNextRequestWaitMillis() {
        return nextRequestWaitMillis;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this)
            return true;
        // Any LogResponse counts as equal when its wait value matches, not just another
        // FixedLogResponse, so equality depends only on getNextRequestWaitMillis.
        if (o instanceof LogResponse) {
            LogResponse another = (LogResponse)o;
            return
                    (nextRequestWaitMillis == another.getNextRequestWaitMillis());
        }
        return false;
    }

    @Override
    public int hashCode() {
        int h = 0x000F4243;
        // Folds the 64-bit value into an int by XOR-ing its high and low 32 bits into the starting
        // constant, keeping hashCode consistent with equals.
        h ^= (int) (nextRequestWaitMillis ^ (nextRequestWaitMillis >>> 32));
        return h;
    }

    @Override
    public String toString() {
        return "LogResponse{"
                + "nextRequestWaitMillis=" + nextRequestWaitMillis
                + "}";
    }
}
