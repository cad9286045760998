package com.pelrofen.tianshu;

/**
 * A connection an {@link Adapter} opens for this package (SEConnection on the device).
 */
public interface Connection {
}
