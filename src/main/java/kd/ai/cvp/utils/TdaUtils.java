/*
 * Handles the customtda control's events on the difference-analysis page and builds the parameters
 * for reopening a past task. A createTestTask event saves a running history row and records its id
 * under a page-specific cache key. An uploadContract event parks the attachment JSON in the parent
 * page's cache.
 */
package kd.ai.cvp.utils;

import java.util.Date;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 差异分析页面工具
 */
public class TdaUtils {

    public static final String FORM_TDA = "cvp_tda_info";
    private static final String ENTITY_TASK_HISTORY = "cvp_tda_task_history";

    /**
     * 分发自定义控件 customtda 的事件
     */
    public static void tdaCustomOpreat(IFormView view, String eventName, String eventArgs) {
        // eventName must not be null, since switching on a null String throws
        // NullPointerException.
        switch (eventName) {
            case "uploadContract":
                // 合同附件 json 存入父页面缓存，关闭页面时清理
                Object parentPageId = view.getFormShowParameter().getCustomParam("pageId");
                // Without a pageId parameter, or when the parent view cannot be found, the upload
                // is dropped without any message.
                IFormView parentView = parentPageId == null ? null : view.getViewNoPlugin(String.valueOf(parentPageId));
                if (parentView != null) {
                    parentView.getPageCache().putBigObject("contractAtt", eventArgs);
                }
                break;
            case "createTestTask":
                DynamicObject task = BusinessDataServiceHelper.newDynamicObject(ENTITY_TASK_HISTORY);
                String taskId = UUID.randomUUID().toString();
                task.set("taskId", taskId);
                task.set("billstatus", "running");
                task.set("createtime", new Date());
                task.set("taskargs", eventArgs);
                SaveServiceHelper.save(new DynamicObject[]{task});
                // 关闭页面时据此取消测试任务
                view.getPageCache().put("tdaTestTaskId_".concat(view.getPageCache().getPageId()), taskId);
                // The cache key built just before this carries the page's id, so page id tda gives
                // tdaTestTaskId_tda; the new task id is then sent back to the control.
                OcrControlUtils.setTdaOrTieCustomcontrolData(view, "customtda", "createTestTask", taskId);
                break;
            default:
                view.showTipNotification("操作不存在");
                break;
        }
    }

    /**
     * 查看历史任务的差异分析页面参数
     */
    public static FormShowParameter getHistoryShowParameter(long historyId) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(FORM_TDA);
        showParameter.setCustomParam("tda_operate_type", "tda_show_task");
        showParameter.setCustomParam("billid", historyId);
        return showParameter;
    }
}
