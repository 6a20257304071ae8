/*
 * One table among a template's recognition positions, with its name and the list of its column
 * names; both are plain properties that stay null until set.
 */
package kd.ai.cvp.entity.template;

import java.util.List;

/**
 * 表格识别：表格名称及列名
 */
public class Table {

    private String tableName;

    private List<String> tableListName;

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public List<String> getTableListName() {
        return tableListName;
    }

    public void setTableListName(List<String> tableListName) {
        this.tableListName = tableListName;
    }
}
