/*
 * Fills four count labels on the form before data binding, choosing the source by license. With
 * the RD license (as reported by LicenseUtils.checkHasRDLicense), beforeBindData calls
 * setDesignerUsage, which counts successful rows in the global invoke-record entity by status
 * group and template origin. Otherwise the whole display is delegated to
 * LicenseDosageReqUtils.queryLicenseRemainCount with the current view. The class keeps no state
 * between calls beyond its constant keys and logger.
 */
package kd.ai.cvp.plugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.ai.cvp.utils.LicenseDosageReqUtils;
import kd.ai.cvp.utils.LicenseUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OcrCallDosagePlugin  extends AbstractFormPlugin {

    private Log logger = LogFactory.getLog(OcrCallDosagePlugin.class);
    //全局调用记录
    private static String ENTITY_INVOKE_INFO = "cvp_api_invoke_info";
    /**
     * Template entity; the ids of its rows with isvalid "1" define which templates count as
     * preset.
     */
    private static String ENTITY_TEMPLATE = "cvp_template";
    //label
    private static String LABEL_PRESETTEMPLATE_NUM = "labelap";
    private static String LABEL_SELFDESIGN_NUM = "labelap2";
    private static String LABEL_FILEDIFFERENCE_NUM = "labelap21";
    private static String LABEL_FILEEXTRACT_NUM = "labelap23";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);


        //判断版本 查询调用 或者 试用版查询接口

        boolean hasRDLicense = LicenseUtils.checkHasRDLicense();

        // Only the RD branch computes counts locally; the other branch leaves label filling to the
        // utility.
        if (hasRDLicense){
           //查询设置调用量
            setDesignerUsage(this.getView());

        }else {//流量版或者试用版
            // 查询license call 可使用额度接口
            logger.info("流量版许可查询许可使用量。。。");
            LicenseDosageReqUtils.queryLicenseRemainCount(this.getView(), false);

        }


    }

    /**
     * 设置调用量
     */
    private void setDesignerUsage(IFormView view) {
        // Each counter stays 0 when its load returns null, so the label then shows "0".
        int tdaCount = 0;
        int pretemplateCount = 0;
        int selfTemplateCount = 0;
        int tieCount = 0;

        //查询预置模板id
        QFilter presetTempFilter = new QFilter("isvalid", "=", "1");
        DynamicObject[] fids = BusinessDataServiceHelper.load(ENTITY_TEMPLATE, "id", new QFilter[]{presetTempFilter});
        List<Long> fidList = new ArrayList<>();
        // fidList stays an empty list when no template is valid; the cast requires each template
        // primary key to be a Long.
        if (fids != null && fids.length > 0) {
            fidList = Arrays.stream(fids).map(fidObj -> (Long) fidObj.getPkValue()).collect(Collectors.toList());
        }

        //基础过滤条件 调用 调用成功、调用成功错误码为0 的接口
        QFilter errorCodeFilter = new QFilter("errorcode", "=", "0");


        //差异分析比对
        QFilter tdaFilter = new QFilter("status", "in", new String[]{"D", "E", "F"});
        // Loads only the id field; the count is the array length, e.g. three matching rows with
        // status D, E or F give tdaCount 3.
        DynamicObject[] tdaObjs = BusinessDataServiceHelper.load(ENTITY_INVOKE_INFO, "id",
                new QFilter[]{errorCodeFilter, tdaFilter});
        if (tdaObjs != null) {
            tdaCount = tdaObjs.length;
            logger.info(String.format("差异分析比对总调用：%s", tdaCount));
        }


        //文档信息提取
        QFilter tieFilter = new QFilter("status", "in", new String[]{"G", "H", "I"});
        DynamicObject[] tieObjs = BusinessDataServiceHelper.load(ENTITY_INVOKE_INFO, "id",
                new QFilter[]{errorCodeFilter, tieFilter});
        if (tieObjs != null) {
            tieCount = tieObjs.length;
            logger.info(String.format("文档信息提取总调用：%s", tieCount));
        }


        //查询预置模板调用
        QFilter statusFilter = new QFilter("status", "in", new String[]{"A", "B", "C"});
        // The preset and custom queries share the A/B/C status filter and differ only in "in"
        // versus "not in" on fidList, splitting those records by whether their templateid is a
        // valid preset id.
        QFilter templateIdFilter = new QFilter("templateid", "in", fidList.toArray(new Long[0]));
        DynamicObject[] pretemplateObj = BusinessDataServiceHelper.load(ENTITY_INVOKE_INFO, "id",
                new QFilter[]{errorCodeFilter, statusFilter, templateIdFilter});
        if (pretemplateObj != null) {
            pretemplateCount = pretemplateObj.length;
            logger.info(String.format("预置模板总调用：%s", pretemplateCount));
        }

        //查询自定义模板调用
        QFilter selfTempFilter = new QFilter("templateid", "not in", fidList.toArray(new Long[0]));
        DynamicObject[] selfTempObj = BusinessDataServiceHelper.load(ENTITY_INVOKE_INFO, "id",
                new QFilter[]{errorCodeFilter, statusFilter, selfTempFilter});
        if (selfTempObj != null) {
            selfTemplateCount = selfTempObj.length;
            logger.info(String.format("自定义模板总调用量：%s", selfTemplateCount));
        }

        //获取页面label

        Label presetNumLabel = view.getControl(LABEL_PRESETTEMPLATE_NUM);
        Label selfDesignLabel = view.getControl(LABEL_SELFDESIGN_NUM);
        Label fileDifferenceLabel = view.getControl(LABEL_FILEDIFFERENCE_NUM);
        Label fileExtractLabel = view.getControl(LABEL_FILEEXTRACT_NUM);
        // Counts are written as plain decimal strings in a fixed order matching the label keys.
        presetNumLabel.setText(String.valueOf(pretemplateCount));
        selfDesignLabel.setText(String.valueOf(selfTemplateCount));
        fileDifferenceLabel.setText(String.valueOf(tdaCount));
        fileExtractLabel.setText(String.valueOf(tieCount));

    }
}
