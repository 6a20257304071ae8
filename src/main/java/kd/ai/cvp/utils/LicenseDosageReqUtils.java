/*
 * Checks the PROCVPRN licence group and its remaining call count, then either throws or shows a
 * tip depending on the check flag.
 */
package kd.ai.cvp.utils;

import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.license.LicenseServiceHelper;

/**
 * 流量版或试用版许可（PROCVPRN）剩余调用量查询
 */
public class LicenseDosageReqUtils {

    private static final String GROUP_CVPRN = "PROCVPRN";

    /**
     * @param check 为 true 时无许可或无剩余调用量抛出异常，否则以提示展示
     */
    public static void queryLicenseRemainCount(IFormView view, boolean check) {
        String message;
        // Boolean.TRUE.equals treats a null licence answer as no licence.
        if (!Boolean.TRUE.equals(LicenseServiceHelper.checkPerformGroup(GROUP_CVPRN).getHasLicense())) {
            message = "未获取到产品许可，请联系管理员。";
        } else {
            long remainCount = LicenseServiceHelper.getRemainCount(GROUP_CVPRN);
            // A positive count passes, silently when checking and with a count tip otherwise; zero
            // or below falls through to the used-up message.
            if (remainCount > 0) {
                if (!check) {
                    view.showTipNotification(String.format("剩余可用调用量：%s", remainCount));
                }
                return;
            }
            message = "许可调用量已用完，请联系管理员。";
        }
        if (check) {
            throw new KDBizException(message);
        }
        view.showTipNotification(message);
    }
}
