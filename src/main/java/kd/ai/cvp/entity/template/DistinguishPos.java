/*
 * Recognition positions parsed from a template: a list of text areas and a list of tables, each
 * left null until set.
 */
package kd.ai.cvp.entity.template;

import java.util.List;

/**
 * 识别位置：文本识别区域及表格
 */
public class DistinguishPos {

    private List<Text> recognitionArea;

    private List<Table> table;

    public List<Text> getRecognitionArea() {
        return recognitionArea;
    }

    public void setRecognitionArea(List<Text> recognitionArea) {
        this.recognitionArea = recognitionArea;
    }

    public List<Table> getTable() {
        return table;
    }

    public void setTable(List<Table> table) {
        this.table = table;
    }
}
