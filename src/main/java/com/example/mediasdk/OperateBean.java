/*
 * Pairs an operate code with an optional JSON payload, with no setters; MediaManager.opCustom
 * serializes both into the request string.
 */
package com.example.mediasdk;

import org.json.JSONObject;

public class OperateBean {

    private int operateCode;
    private JSONObject jsonObject;
    public OperateBean(int operateCode, JSONObject jsonObject) {
        this.operateCode = operateCode;
        this.jsonObject = jsonObject;
    }

    public int getOperateCode() {
        return operateCode;
    }

    public JSONObject getJsonObject() {
        return jsonObject;
    }
}
