/*
 * Holds one cached log row: its database id, time, base data and event data. Rows loaded from the
 * database are built from JSON text; the other constructors take ready-made objects.
 */
package com.pelrofen.logagent;

import org.json.JSONException;
import org.json.JSONObject;

public class LogData {
    public long id;
    public long time;
    public JSONObject baseData;
    public JSONObject logData;
    
    public LogData(long id, JSONObject baseData, JSONObject logData) {
        super();
        this.id = id;
        this.baseData = baseData;
        this.logData = logData;
    }

    /**
     * If the base text fails to parse, both objects stay null; if only the log text fails,
     * baseData is set and logData stays null.
     */
    public LogData(long id, long time, String base, String log) {
        this.id = id;
        this.time = time;
        try {
            this.baseData = new JSONObject(base);
            this.logData = new JSONObject(log);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Leaves id and time at 0.
     */
    public LogData(JSONObject base, JSONObject log) {
        super();
        this.baseData = base;
        this.logData = log;
    }
}
