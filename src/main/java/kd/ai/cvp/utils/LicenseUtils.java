/*
 * Licence checks in which an R&D licence skips the call-quota check. That licence means product
 * version 1.0, compared ignoring case, or a licence in group PROCVPD.
 */
package kd.ai.cvp.utils;

import kd.bos.form.IFormView;
import kd.bos.servicehelper.license.LicenseServiceHelper;

/**
 * 许可检查
 */
public class LicenseUtils {

    /**
     * 研发版许可：产品版本 1.0 或 PROCVPD 分组有许可
     */
    public static boolean checkHasRDLicense() {
        String productVersion = LicenseServiceHelper.getProductVersion();
        return "1.0".equalsIgnoreCase(productVersion)
                || Boolean.TRUE.equals(LicenseServiceHelper.checkPerformGroup("PROCVPD").getHasLicense());
    }

    /**
     * 研发版许可直接通过，否则检查流量版或试用版许可及剩余调用量，不通过时抛出 KDBizException
     */
    public static void checkLicenseAndDosage(IFormView view) {
        // Without an R&D licence the quota check runs in strict mode, so it throws rather than
        // showing a tip.
        if (!checkHasRDLicense()) {
            LicenseDosageReqUtils.queryLicenseRemainCount(view, true);
        }
    }
}
