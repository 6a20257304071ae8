/*
 * Shows the current subscription period in a single label before the form binds data. The product
 * version and two license groups select which group's time range to read; the first matching case
 * wins. A found range is shown as two date strings joined by "~", and any missing piece falls back
 * to today's date alone. If neither license case applies, the label is left unchanged.
 */
package kd.ai.cvp.plugin;

import java.util.Date;
import java.util.EventObject;
import java.util.Map;

import kd.ai.cvp.utils.DateUtils;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 订单时间查询
 */
public class OcrCurrentOrderDatePlugin  extends AbstractFormPlugin {

    private static String KEY_DATE = "subscriptiondate";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        queryCurrentLicenseDate();
    }


    private void queryCurrentLicenseDate(){

        IFormView view = this.getView();
        Label dateLabel = view.getControl(KEY_DATE);
        Date beginDate = null;
        Date expireDate = null;
        // Captured once and used by every fallback path, so all fallbacks show the same day.
        Date currentDate = new Date();

        // This Boolean is unboxed in the condition below.
        Boolean cvpd_License = LicenseServiceHelper.checkPerformGroup("PROCVPD").getHasLicense();

        //判断当前版本
        String productVersion = LicenseServiceHelper.getProductVersion();
        // Version "1.0", in any letter case, takes the first branch even without the PROCVPD
        // license.
        boolean firstVersion = "1.0".equalsIgnoreCase(productVersion);
        if (firstVersion || cvpd_License){

            //根据分组获取时间范围
            Map<String,Date > groupTimeRange = LicenseServiceHelper.getGroupTimeRange(126L);
            if(groupTimeRange != null && groupTimeRange.size() > 0){
                beginDate = groupTimeRange.get("beginDate");
                expireDate = groupTimeRange.get("expireDate");
            }
            // Either date missing, or an empty or null range map, shows only today's date and ends
            // the method.
            if(beginDate == null || expireDate == null){
                dateLabel.setText(DateUtils.dateToStringByYYYY_MM_DD(currentDate));
                return;
            }else{
                String beginDateStr = DateUtils.dateToStringByYYYY_MM_DD(beginDate);
                String expireDateStr = DateUtils.dateToStringByYYYY_MM_DD(expireDate);
                // The raw range is formatted directly, giving "begin~expire".
                dateLabel.setText(beginDateStr.concat("~").concat(expireDateStr));
            }


        } else{

            //判断是否有 PROCVPRN 许可
            Boolean cvprn_License = LicenseServiceHelper.checkPerformGroup("PROCVPRN").getHasLicense();
            // Without PROCVPRN, and with neither earlier condition true, nothing is written to the
            // label.
            if(cvprn_License){
                Map<String,Date> groupTimeRange = LicenseServiceHelper.getGroupTimeRange(506L);
                if(groupTimeRange != null && groupTimeRange.size() > 0){
                    beginDate = groupTimeRange.get("beginDate");
                    expireDate = groupTimeRange.get("expireDate");
                }
                if(beginDate == null || expireDate == null){
                    dateLabel.setText(DateUtils.dateToStringByYYYY_MM_DD(currentDate));
                    return;
                }else{
                    // Unlike the first branch, the raw range passes through
                    // DateUtils.getCurrentSubscriptionDateStr, whose result is read under the keys
                    // beginTimeStr and expireStr.
                    Map<String,String> dateMap = DateUtils.getCurrentSubscriptionDateStr(beginDate,expireDate);
                    String beginDateStr = dateMap.get("beginTimeStr");
                    String endDateStr = dateMap.get("expireStr");
                    // An empty string from either key falls back to today's date instead of a
                    // partial range.
                    if(StringUtils.isEmpty(beginDateStr) || StringUtils.isEmpty(endDateStr)){
                        dateLabel.setText(DateUtils.dateToStringByYYYY_MM_DD(currentDate));
                    }else {
                        dateLabel.setText(beginDateStr.concat("~").concat(endDateStr));
                    }
                }

            }
        }


    }


}
