/*
 * Root of a template's recognition-info JSON, holding only the recognition positions object, which
 * is null until set.
 */
package kd.ai.cvp.entity.template;

/**
 * 模板识别信息（模板 temptageinfo 的 json）
 */
public class TemplateDistInfo {

    private DistinguishPos distinguishPos;

    public DistinguishPos getDistinguishPos() {
        return distinguishPos;
    }

    public void setDistinguishPos(DistinguishPos distinguishPos) {
        this.distinguishPos = distinguishPos;
    }
}
