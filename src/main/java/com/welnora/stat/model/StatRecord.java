package com.welnora.stat.model;

/**
 * One row of a stat table: eventId is the action (or "COMMON"/"TS" in the request monitor table)
 * and param the JSON of the model.
 */
public class StatRecord {
    private String eventId;
    private String param;

    public StatRecord(String eventId, String param) {
        this.eventId = eventId;
        this.param = param;
    }

    public String getType() {
        return eventId;
    }

    public String getJson() {
        return param;
    }

    public String getData() {
        return param;
    }
}
