package com.efs.sdk.base.protocol.file.section;

import java.util.HashMap;
import java.util.Map;

public class KeyValueSection extends FileSection {
    private Map<String,Object> entries=new HashMap<>();
    public KeyValueSection(String name) {
        super("kv");
        this.name =name;
        // Fixed to "linebreak" because render writes one key:value pair per line.
        this.content = "linebreak";
    }


    public KeyValueSection put(String key, Object value) {
        // Values are stored as strings, so a null value becomes the text "null".
        entries.put(key,String.valueOf(value));
        return this;
    }
    public Map<String,Object> getEntries(){
        // Returns the live map, so changes to it show up in later render calls.
        return entries;
    }

    @Override
    public String render() {
        StringBuilder temp=new StringBuilder(buildHeader());
        temp.append("\n");
        // HashMap order is unspecified, so the order of entry lines can differ between runs.
        for (Map.Entry<String, Object> tempEntry : entries.entrySet()) {
            temp.append(tempEntry.getKey());
            temp.append(":");
            temp.append(tempEntry.getValue());
            temp.append("\n");

        }
        return temp.toString();
    }
}
