/*
 * Abstract record that keeps its fields in a mutable map, shared with subclasses and filled
 * through put. It reports fixed values: type 1, no URL and priority 0.
 */
package com.efs.sdk.base.protocol.record;

import com.efs.sdk.base.protocol.ProtocolBase;

import java.util.HashMap;

/**
 * 记录数据实体
 */
public abstract class ProtocolRecord extends ProtocolBase {
    protected HashMap<String,Object> data=new HashMap<>();

    public ProtocolRecord(String record) {
        super(record);
    }

    /**
     * A repeated key replaces the earlier value.
     */
    public void put(String key,Object value) {
        data.put(key, value);
    }

    @Override
    public byte getType() {
        return 1;
    }

    @Override
    public String getUrl() {
        return null;
    }

    @Override
    public int getPriority() {
        return 0;
    }
}
