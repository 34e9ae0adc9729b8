package com.efs.sdk.base.protocol.file.section;

public class TextSection extends FileSection {
    private String body;

    public TextSection(String name){
        super("text");
        this.name = name;
    }

    @Override
    public String render() {
        // If setBody was never called, the body renders as "null".
        return buildHeader() + "\n" + body + "\n";
    }

    public void setBody(String value){
        this.body = value;
    }
}
