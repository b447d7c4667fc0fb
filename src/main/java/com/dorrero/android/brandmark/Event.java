/*
 * A plain value object carrying an integer code, an optional subcode and an untyped payload from
 * the controller to a listener.
 */
package com.dorrero.android.brandmark;

public class Event {

    private Object payload;
    private int code;
    private int subcode;

    public Event() {
    }

    public Event(int code, int subcode, Object payload) {
        this.code = code;
        this.payload = payload;
        this.subcode = subcode;
    }

    /**
     * This form sets the subcode to -1 to mark that none was given.
     */
    public Event(int code, Object payload) {
        this.code = code;
        this.payload = payload;
        this.subcode = -1;
    }

    public int getCode() {
        return code;
    }

    public Object getPayload() {
        return payload;
    }

    public int getSubcode() {
        return  subcode;
    }
}
