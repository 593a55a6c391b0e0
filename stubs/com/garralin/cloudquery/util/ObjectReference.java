package com.garralin.cloudquery.util;

/**
 * Stand-in for the maker's ObjectReference (not served by any registry): an object and a message
 * handed back to the caller that passed the reference in.
 */
public class ObjectReference {
    private Object obj;
    private String msg;

    public Object getObj() {
        return obj;
    }

    public void setObj(Object obj) {
        this.obj = obj;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
