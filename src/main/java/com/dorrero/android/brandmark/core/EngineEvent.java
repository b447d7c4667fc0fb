/*
 * Holds a numeric event type with an optional payload object, an integer argument and a boolean
 * flag; instances are read through getters only and passed to Listener callbacks.
 */
package com.dorrero.android.brandmark.core;

public class EngineEvent {
    private int type;
    private Object payload;
    private int arg1;
    private boolean flag;
    public EngineEvent() {
    }

    public EngineEvent(int type, Object payload) {
        this.type = type;
        this.payload = payload;
    }

    public EngineEvent(int type, Object payload, int arg1, int flag) {
        this.type = type;
        this.payload = payload;
        this.arg1 = arg1;
        // Any positive int sets the flag, so 1 or 7 gives true, while 0 or -1 gives false.
        this.flag = ( flag > 0);
    }

    public int getType() {
        return this.type;
    }

    public Object getPayload() {
        return this.payload;
    }

    public int getArg1() {
        return this.arg1;
    }

    public boolean isFlag() {
        return this.flag;
    }
}
