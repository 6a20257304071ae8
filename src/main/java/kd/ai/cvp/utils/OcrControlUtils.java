/*
 * Small helpers over plans and custom controls. One sends a method name and payload to a custom
 * control, and three query cvp_plan and cvp_plan_config by number, by business object or by plan
 * id.
 */
package kd.ai.cvp.utils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.form.control.CustomControl;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 方案及自定义控件工具
 */
public class OcrControlUtils {

    private static final String ENTITY_PLAN = "cvp_plan";

    /**
     * 把 {method, data} 交给自定义控件
     */
    public static void setTdaOrTieCustomcontrolData(IFormView view, String controlKey, String method, Object data) {
        CustomControl customControl = view.getControl(controlKey);
        Map<String, Object> customData = new HashMap<>(2);
        customData.put("method", method);
        customData.put("data", data);
        // fastjson converts the map to a JSON object, so the control receives a payload shaped
        // {method, data}.
        customControl.setData(JSON.toJSON(customData));
    }

    /**
     * 是否已有该编码的方案
     */
    public static boolean objByPlanNumberExit(String number) {
        // Loads every plan with this number only to count them; any match returns true.
        return BusinessDataServiceHelper.load(ENTITY_PLAN, "id",
                new QFilter[]{new QFilter("number", "=", number)}).length > 0;
    }

    /**
     * 关联该业务对象的方案，没有时为 null
     */
    public static DynamicObject getObjByPlanBusinessObject(String entityNumber) {
        DynamicObject[] plans = BusinessDataServiceHelper.load(ENTITY_PLAN, "id",
                new QFilter[]{new QFilter("businessobject", "=", entityNumber)});
        // When several plans use one object, the first one loaded is returned, and it carries only
        // its id.
        return plans.length > 0 ? plans[0] : null;
    }

    /**
     * 方案的模板配置行（id、templatenumber、templateconfig）
     */
    public static DynamicObjectCollection getPlanConfigObjList(Object planId) {
        DynamicObjectCollection configs = new DynamicObjectCollection();
        // The plannumber column is compared with the plan id, and the result is a new collection
        // that is empty when no rows match.
        configs.addAll(Arrays.asList(BusinessDataServiceHelper.load("cvp_plan_config", "id,templatenumber,templateconfig",
                new QFilter[]{new QFilter("plannumber", "=", planId)})));
        return configs;
    }
}
