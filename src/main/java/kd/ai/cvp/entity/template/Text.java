/*
 * One text recognition area of a template, with a single field name and a list of names; both are
 * plain properties that stay null until set.
 */
package kd.ai.cvp.entity.template;

import java.util.List;

/**
 * 文本识别字段，nameList 不为空时以其中的名称为识别字段
 */
public class Text {

    private String fieldName;

    private List<String> nameList;

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public List<String> getNameList() {
        return nameList;
    }

    public void setNameList(List<String> nameList) {
        this.nameList = nameList;
    }
}
