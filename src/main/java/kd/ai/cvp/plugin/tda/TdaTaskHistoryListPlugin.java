/*
 * Handles Donothing operations on the TDA task history list. It loads the focused row's history
 * record and shows a tip when the record is gone or cancelled. For the taskhistoryview key it
 * opens the form that TdaUtils builds for that record.
 */
package kd.ai.cvp.plugin.tda;

import kd.ai.cvp.utils.TdaUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.Donothing;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 任务历史记录列表插件
 */
public class TdaTaskHistoryListPlugin extends AbstractListPlugin implements ClickListener {

    private static Log LOGGER = LogFactory.getLog(TdaTaskHistoryListPlugin.class);

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        Object source = args.getSource();
        try {
            // Operations that are not Donothing are not inspected here.
            if (!(source instanceof Donothing)) {
                return;
            }
            Donothing donothing = (Donothing) source;
            // The focused row's primary key must be a Long, and any other type fails the cast and
            // reaches the generic catch below.
            long primaryKeyValue = (Long) donothing.getListFocusRow().getPrimaryKeyValue();
            DynamicObject tdaHistoryObj = BusinessDataServiceHelper.loadSingle(primaryKeyValue, "cvp_tda_task_history", "id,taskId,billstatus");
            if (tdaHistoryObj == null) {
                //查询不到记录，可能已经删除了数据
                LOGGER.error("查询不到记录，可能已经删除了数据，历史记录主键：{}", primaryKeyValue);
                this.getView().showTipNotification(ResManager.loadKDString("查询失败，记录可能已经被删除。", "TdaTaskHistoryListPlugin_01", "ai-cvp-plugin"));
                return;
            }
            if ("cancel".equals(tdaHistoryObj.getString("billstatus"))) {
                //已取消的任务无法查看。
                LOGGER.info("已取消的任务，无法查看历史记录。");
                this.getView().showTipNotification(ResManager.loadKDString("无法查看已取消的任务。", "TdaTaskHistoryListPlugin_02", "ai-cvp-plugin"));
                return;
            }

            // The status checks run before the key is read, so any Donothing key on a missing or
            // cancelled record gets the tip, and only taskhistoryview opens a form.
            String operateKey = donothing.getOperateKey();
            if ("taskhistoryview".equals(operateKey)) {
                FormShowParameter showParameter = TdaUtils.getHistoryShowParameter(primaryKeyValue);
                this.getView().showForm(showParameter);
            }
        } catch (KDBizException ke) {
            // A business exception with an empty message falls back to a fixed tip text.
            this.getView().showTipNotification(StringUtils.isEmpty(ke.getMessage()) ? "查询异常，请联系管理员处理。" : ke.getMessage());
            LOGGER.error(" 差异分析方案列表弹出 - 测试功能，异常", ke);
        } catch (Exception e) {
            // Any other failure is shown as an error message carrying its own text.
            this.getView().showErrMessage(e.getMessage(), ResManager.loadKDString("差异分析方案列表异常:", "TdaTaskHistoryListPlugin_0", "ai-cvp-plugin"));
            LOGGER.error(" 差异分析方案列表弹出 - 测试功能，异常", e);
        }
    }
}
