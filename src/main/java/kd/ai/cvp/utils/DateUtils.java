/*
 * Date helpers for yyyy-MM-dd formatting and for the yearly subscription period that contains
 * today, computed in the system default zone.
 */
package kd.ai.cvp.utils;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 日期工具
 */
public class DateUtils {

    public static String dateToStringByYYYY_MM_DD(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    /**
     * 当前订阅周期：从开始日期起按年计算包含今天的周期，结束日期不超过到期日期；
     * 今天不在开始日期到到期日期之间时两者为空
     *
     * @return beginTimeStr、expireStr（yyyy-MM-dd）
     */
    public static Map<String, String> getCurrentSubscriptionDateStr(Date beginDate, Date expireDate) {
        Map<String, String> dateMap = new HashMap<>(2);
        dateMap.put("beginTimeStr", "");
        dateMap.put("expireStr", "");
        LocalDate begin = beginDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        LocalDate expire = expireDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        LocalDate today = LocalDate.now();
        // The begin and expire days themselves count as inside the range.
        if (today.isBefore(begin) || today.isAfter(expire)) {
            return dateMap;
        }
        // Suppose today is two years and four months after begin: the whole-year count is 2, so
        // the period runs from begin plus two years to the day before the third anniversary, or to
        // expire if that comes earlier.
        LocalDate periodBegin = begin.plusYears(ChronoUnit.YEARS.between(begin, today));
        LocalDate periodEnd = periodBegin.plusYears(1).minusDays(1);
        dateMap.put("beginTimeStr", periodBegin.toString());
        dateMap.put("expireStr", (periodEnd.isAfter(expire) ? expire : periodEnd).toString());
        return dateMap;
    }
}
