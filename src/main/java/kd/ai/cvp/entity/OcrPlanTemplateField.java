/*
 * Carries one template's part of a plan's configuration: its name, its mapping rows and its
 * recognition fields. They are set either through the three-argument constructor or through the
 * setters, and the getters hand back the stored lists themselves, so changes made through them
 * show in this object.
 */
package kd.ai.cvp.entity;

import java.util.List;
import java.util.Map;

/**
 * 方案中一个模板的配置：模板名称、识别字段到业务字段的映射（一行一个 map）及模板的识别字段
 */
public class OcrPlanTemplateField {

    private String name;

    /**
     * One map per mapping row, keyed by recognition field with the business field as value.
     */
    private List<Map<String, String>> value;

    private List<String> distinguishFields;

    public OcrPlanTemplateField() {
    }

    public OcrPlanTemplateField(String name, List<Map<String, String>> value, List<String> distinguishFields) {
        this.name = name;
        this.value = value;
        this.distinguishFields = distinguishFields;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<Map<String, String>> getValue() {
        return value;
    }

    public void setValue(List<Map<String, String>> value) {
        this.value = value;
    }

    public List<String> getDistinguishFields() {
        return distinguishFields;
    }

    public void setDistinguishFields(List<String> distinguishFields) {
        this.distinguishFields = distinguishFields;
    }
}
