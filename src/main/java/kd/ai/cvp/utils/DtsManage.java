/*
 * Keeps one DTS configuration row per plan by deleting every row stored for the plan and inserting
 * a fresh one with the plan id and entity number.
 */
package kd.ai.cvp.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * DTS 配置：一个方案一行（方案 id 及业务实体编码）
 */
public class DtsManage {

    private static final String ENTITY_DTS_CONFIG = "cvp_dts_config";

    /**
     * 写入方案的 DTS 配置，替换该方案原有的配置行（同步执行，避免并发保存产生多行）
     */
    public static synchronized void saveDtsCfg(long planId, String entityNumber) {
        DynamicObject[] oldConfigs = BusinessDataServiceHelper.load(ENTITY_DTS_CONFIG, "id",
                new QFilter[]{new QFilter("planid", "=", planId)});
        // The primary keys are collected so that delete can remove the rows by id; when the plan
        // has no rows the array is empty.
        Object[] oldIds = new Object[oldConfigs.length];
        for (int i = 0; i < oldConfigs.length; i++) {
            oldIds[i] = oldConfigs[i].getPkValue();
        }
        // Deleting comes before the insert, so the new row is the only one left for this plan.
        DeleteServiceHelper.delete(MetadataServiceHelper.getDataEntityType(ENTITY_DTS_CONFIG), oldIds);
        DynamicObject config = BusinessDataServiceHelper.newDynamicObject(ENTITY_DTS_CONFIG);
        config.set("planid", planId);
        config.set("entitynumber", entityNumber);
        SaveServiceHelper.save(new DynamicObject[]{config});
    }
}
