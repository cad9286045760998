/*
 * Builds a JSONObject by chained add calls, one overload per value type, and get returns the
 * result. A null key skips the put. Any exception from put is printed and swallowed, so a chain
 * always reaches get.
 */
package com.pelrofen.logagent;

import org.json.JSONObject;

public class JsonBuilder {
    /**
     * Single object shared by every add call and returned by get.
     */
    JSONObject json;

    public JsonBuilder() {
        json = new JSONObject();
    }

    /**
     * Each overload returns this, so calls chain, as in json().add("k", 1).get().
     */
    public JsonBuilder add(String key, int value) {
        if (key != null) {
            try {
                json.put(key, value);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return this;
    }

    public JsonBuilder add(String key, String value) {
        if (key != null) {
            try {
                json.put(key, value);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return this;
    }

    public JsonBuilder add(String key, long value) {
        if (key != null) {
            try {
                json.put(key, value);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return this;
    }

    /**
     * org.json rejects NaN and infinite doubles; that exception lands in the catch below, and the
     * key is left unset.
     */
    public JsonBuilder add(String key, double value) {
        if (key != null) {
            try {
                json.put(key, value);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return this;
    }

    public JsonBuilder add(String key, boolean value) {
        if (key != null) {
            try {
                json.put(key, value);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return this;
    }

    /**
     * With org.json, putting a null value removes the key instead of storing null.
     */
    public JsonBuilder add(String key, Object value) {
        if (key != null) {
            try {
                json.put(key, value);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return this;
    }

    /**
     * Returns the same live object, so later add calls still change what the caller holds.
     */
    public JSONObject get() {
        return json;
    }

}
