package com.efs.sdk.base.protocol.file.section;

/**
 * Base for one section of a file. Subclasses set name and type, and render emits the header line
 * and then the body.
 */
public abstract class FileSection {
    String name = "";
    /**
     * section版本号
     */
    String version = "1.0";
    /**
     * 内容的格式
     * linebreak: 一行K-V, 形如: key:value
     */
    String content = "";

    String type;

    public FileSection(String type){
        this.type = type;
    }

    public void setContent(String content){
        // A lone newline is stored as the marker "linebreak", which keeps the header on one line.
        // Null content throws NullPointerException.
        if(content.equals("\n")){
            this.content = "linebreak";
        }else{
            this.content = content;
        }
    }

    /**
     * 专门构建section的header
     */
    String buildHeader(){
        // Produces one comma-joined line, for example "section:app,kv,1.0,linebreak".
        return "section:" + name + "," + type + "," + version + "," + content;
    }

    public abstract String render();
}
