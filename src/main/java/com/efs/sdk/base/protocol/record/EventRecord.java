/*
 * Event record whose fields live in the inherited data map. The constructor stores the type, and
 * applyConfig merges shared parameters into the map. The link-key and frame-id getters read fixed
 * keys, and toBytes serializes the map as one JSON object, logging it in debug mode.
 */
package com.efs.sdk.base.protocol.record;

import com.efs.sdk.base.core.config.CoreConfig;
import com.efs.sdk.base.core.controller.CoreController;
import com.efs.sdk.base.core.util.EfsLogger;

import org.json.JSONObject;

/**
 * 通用事件数据实体
 */
public class EventRecord extends ProtocolRecord {
    public EventRecord(String type) {
        super(type);
        put("type",type);
    }

    @Override
    public void applyConfig(CoreConfig coreConfig) {
        // putAll overwrites equal keys, so config parameters replace earlier puts, including
        // "type", and the controller's info map then replaces both.
        data.putAll(coreConfig.getParamMap());
        data.putAll(CoreController.getInstance().getInfoMap());
    }

    @Override
    public String getLinkKey() {
        // A present key is returned through String.valueOf, so a stored null value yields "null"
        // rather than null.
        return data.containsKey("w_linkKey") ? String.valueOf(data.get("w_linkKey")) : null;
    }

    @Override
    public String getFrmId() {
        return data.containsKey("w_frmid") ? String.valueOf(data.get("w_frmid")) : null;
    }

    @Override
    public byte[] toBytes() {
        String json=toJson();
        if(CoreController.getInstance().isDebug()){
            EfsLogger.log("efs.base", json);
        }

        return json.getBytes();
    }

    @Override
    public String toJson() {
        return new JSONObject(data).toString();
    }
}
