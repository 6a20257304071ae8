/*
 * Immutable carrier of the three values used to set up the difference-analysis custom control:
 * operation type, upload address and bill id, all fixed by the constructor and exposed through
 * getters only.
 */
package kd.ai.cvp.entity.tda;

/**
 * 差异分析自定义控件初始化数据：操作类型、附件上传地址、单据id
 */
public class InitCustomVO {

    private String operateType;

    private String uploadUrl;

    private String billId;

    public InitCustomVO(String operateType, String uploadUrl, String billId) {
        this.operateType = operateType;
        this.uploadUrl = uploadUrl;
        this.billId = billId;
    }

    public String getOperateType() {
        return operateType;
    }

    public String getUploadUrl() {
        return uploadUrl;
    }

    public String getBillId() {
        return billId;
    }
}
