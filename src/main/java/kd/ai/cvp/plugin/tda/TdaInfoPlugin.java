/*
 * Runs a form that hosts the custom TDA control. On creation it checks licence and usage, sends
 * the control its init data and starts the refresh task. It passes client custom events on to
 * TdaUtils. On close it clears the parent page's cached attachment data and asks for this page's
 * test task to be cancelled, finding the parent through the pageId custom parameter.
 */
package kd.ai.cvp.plugin.tda;

import java.util.EventObject;

import kd.ai.cvp.entity.tda.InitCustomVO;
import kd.ai.cvp.task.TdaCancelTaskService;
import kd.ai.cvp.task.TdaFlushDataExcutors;
import kd.ai.cvp.utils.LicenseUtils;
import kd.ai.cvp.utils.OcrControlUtils;
import kd.ai.cvp.utils.TdaUtils;
import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.url.UrlService;
import kd.bos.util.StringUtils;

public class TdaInfoPlugin extends AbstractFormPlugin implements ClickListener, UploadListener {

    private static Log logger = LogFactory.getLog(TdaInfoPlugin.class);
    /**
     * Custom parameter key under which the opening page passes its page id, so beforeClosed can
     * reach the parent's page cache.
     */
    private static final String PAGE_ID = "pageId";


    @Override
    public void customEvent(CustomEventArgs e) {
        IFormView view = this.getView();
        // Each custom event is handed on with its name and arguments, and no event name is
        // filtered here.
        TdaUtils.tdaCustomOpreat(view, e.getEventName(), e.getEventArgs());
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        String bigObjKey = "contractAtt";
        IFormView view = this.getView();
        FormShowParameter formShowParameter = view.getFormShowParameter();

        //删除大对象
        Object parentPageId = formShowParameter.getCustomParam(PAGE_ID);
        IFormView parentView = null;
        if (parentPageId != null) {
            // The parent is fetched without its plugins because only its page cache is used; if
            // the parameter is missing or no view is found, the cleanup is skipped.
            parentView = view.getViewNoPlugin(String.valueOf(parentPageId));
        }
        if (parentView != null) {
            IPageCache pageCache = parentView.getPageCache();
            String contractAttStr = pageCache.getBigObject(bigObjKey);
            if (!StringUtils.isEmpty(contractAttStr)) {
                logger.info("清理bigObj...");
                pageCache.removeBigObject(bigObjKey);
            }
        }

        //退出关闭时取消测试任务
        IPageCache pageCache = getView().getPageCache();
        String pageId = pageCache.getPageId();
        // The key joins a fixed prefix with this page's own id, so each open page looks up only
        // the test task recorded under its id.
        String testTaskId = pageCache.get("tdaTestTaskId_".concat(pageId));
        TdaCancelTaskService.asyncCancelTdaTask(RequestContext.get(), testTaskId);

    }


    @Override
    public void afterCreateNewData(EventObject e) {
        IFormView view = getView();
        try {
            // The licence check runs first; if it throws, neither the control init nor the refresh
            // task runs, and the message is shown as an error notification instead.
            LicenseUtils.checkLicenseAndDosage(view);
            //初始化control
            initCustomData(view);

            //初始化管理任务展示的刷新线程
            TdaFlushDataExcutors.excuteTask(RequestContext.get());

        } catch (KDBizException bizException) {
            logger.error("请求检查许可失败", bizException);
            view.showErrorNotification(String.format("请求失败，%s", bizException.getMessage()));
        } catch (Exception exception) {
            logger.error("许可检查失败", exception);
            view.showErrorNotification(String.format("请求失败，%s", exception.getMessage()));
        }
    }


    /**
     * 初始化自定义控件
     *
     * @param view 表单视图
     */
    private void initCustomData(IFormView view) {
        FormShowParameter formShowParameter = view.getFormShowParameter();
        Object billid = formShowParameter.getCustomParam("billid");
        Object tdaOperateType = formShowParameter.getCustomParam("tda_operate_type");
        // Init data is sent only when an operate type was passed and it is not tda_show_task, so
        // with no operate type the control gets nothing.
        if (tdaOperateType != null && !tdaOperateType.toString().equals("tda_show_task")) {
            //获取上传所需参数
            String domainContextUrl = UrlService.getDomainContextUrl();
            String attUrl = String.format("%s/attachment/upload.do", domainContextUrl);

            // A missing billid becomes the text "null" through String.valueOf.
            InitCustomVO initCustomVO = new InitCustomVO(String.valueOf(tdaOperateType), attUrl, String.valueOf(billid));
            OcrControlUtils.setTdaOrTieCustomcontrolData(view, "customtda", "init", initCustomVO);
        }
    }
}
