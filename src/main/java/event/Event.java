/*
 * Immutable pairing of a class object with a payload; the constructor rejects null for either
 * through requireNonNull, which throws NullPointerException.
 */
package event;

import java.util.Objects;

/**
 * 事件封装类，包含类型和负载
 */
public class Event {
    private final Class type;
    private final Object payload;

    public Event(Class<Object> type, Object payload) {
        this.type = Objects.requireNonNull(type);
        this.payload = Objects.requireNonNull(payload);
    }

    public Object getPayload() {
        return payload;
    }

    public Class<Object> getType() {
        return type;
    }

    /**
     * Both fields are non-null, so neither prints as "null".
     */
    @Override public String toString() {
        return String.format("Event{type: %s, payload: %s}", type, payload);
    }
}
