/*
 * Maintains an OCR plan: for each OCR template linked to the plan, it maps the template's
 * recognition fields to fields of a chosen business object, and stores all mappings as one JSON
 * object in "templateconfig", keyed by template id. The linked templates come from the
 * "choosetemplatebase" list, or from a classifier's template list when "useclassifier" is on. The
 * entry grid shows only the template selected in "currenttemplatenum". Before the grid is refilled
 * for another template, its rows are written back into the config, and the same config is mirrored
 * in a page-cache slot for the active mode. Saving validates every template, persists the plan,
 * rebuilds its per-template "cvp_plan_config" rows, then starts a DTS sync on a worker thread.
 */
package kd.ai.cvp.plugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.ai.cvp.entity.OcrPlanTemplateField;
import kd.ai.cvp.entity.template.DistinguishPos;
import kd.ai.cvp.entity.template.Table;
import kd.ai.cvp.entity.template.TemplateDistInfo;
import kd.ai.cvp.entity.template.Text;
import kd.ai.cvp.utils.DtsManage;
import kd.ai.cvp.utils.OcrControlUtils;
import kd.ai.cvp.utils.ThreadUtils;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

/**
 * @Description: <h1>OCR方案插件</h1>
 */
public class OcrPlanPlugin extends AbstractBillPlugIn implements ItemClickListener {

    private static Log log = LogFactory.getLog(OcrPlanPlugin.class);

    /**
     * The entry grid and its two combo columns: each row pairs one recognition field of the
     * current template with one business-field key, or with an empty value.
     */
    private static final String KEY_ENTRYENTITY = "entryentity";
    private static final String KEY_BUSINESSFILED = "businessfiled";
    private static final String KEY_RECFILED = "recfiled";

    /**
     * Keys of the map that genEntry returns, read back by setPlanCustomByModel; the last constant
     * is the resource project passed to every ResManager.loadKDString call.
     */
    private static final String MARK_BUSINESSLIST = "businessList";
    private static final String MARK_DISTINGUISHFIELDS = "distinguishFields";
    private static final String MARK_CVP = "ai-cvp-plugin";

    /**
     * Keys of the tips maps built by validTheEntry and validEntryByPlanConfig; the tips entry
     * holds a Set of format strings, each with one %s that receives the template name.
     */
    private static final String KEY_TEMPLATENAME = "templateName";
    private static final String KEY_TIPS = "tips";
    /**
     * The page cache holds one JSON object under "planConfig" with two slots, one for template
     * mode and one for classifier mode, so edits made in one mode are kept while the user toggles
     * "useclassifier".
     */
    private static final String KEY_PAGECACHE_PLANCONFIG = "planConfig";
    private static final String KEY_PAGECACHE_TEMPLATECONFIG = "templateConfig";
    private static final String KEY_PAGECACHE_CLSCONFIG = "clsConfig";
    /**
     * Big-object cache key for a JSON map from each business-field key shown in the businessfiled
     * combo to its entity field key; buildEntitiesInPageCache writes it and beforeClosed removes
     * it.
     */
    private static final String KEY_BIGOBJ = "bizEntityObjKeys";

    /**
     * 注册当前插件对页面控件的监听
     */
    @Override
    public void registerListener(EventObject e) {
        // Both the main toolbar and the advanced-container toolbar send their clicks to itemClick,
        // which reacts only to "saveplan" and a few known no-op keys.
        super.registerListener(e);
        // 给toolbar添加按钮监听器
        Toolbar toolbarap = this.getView().getControl("toolbarap");
        toolbarap.addItemClickListener(this);

        Toolbar entityToolbar = this.getView().getControl("advcontoolbarap");
        // 给toolbar添加按钮监听器
        entityToolbar.addItemClickListener(this);
    }

    /**
     * 从数据库加载数据到模型（Model）之后，给界面（View）控件赋值之前。
     * 此事件为界面设置默认值/必录项/可见性/可用性
     */
    @Override
    public void afterLoadData(EventObject e) {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        // 当前方案实体DO对象
        final DynamicObject plan = model.getDataEntity();
        // 获取分发方案配置
        String config = (String) plan.get("templateconfig");

        // A copied plan would otherwise keep the source number, so it gets "OCRPLAN-" plus the
        // current epoch milliseconds, e.g. "OCRPLAN-1700000000000".
        Boolean isCopy = (Boolean) view.getFormShowParameter().getCustomParam("iscopy");
        // 复制的话重新设置编码
        if (isCopy != null && isCopy) {
            long number = new Date().getTime();
            getModel().setValue("number", "OCRPLAN-" + number);
        }
        // 设置自定义组件 自定义组件值
        if (StringUtils.isNotEmpty(config)) {
            this.setPlanCustom(view, plan);
        }
    }

    /**
     * 数据绑定完成，加载数据到控件完成后事件 setValue 完成后执行该事件
     * 功能描述：业务对象下拉框、是否启用组合识别器切换后,离开控件触发该事件
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        // 如果启用了组合识别器，字段设置为只读,反之亦然
        boolean useClassifierFlag = (Boolean) model.getValue("useclassifier");
        view.setEnable(useClassifierFlag, "classifier");
        view.setEnable(!useClassifierFlag, "choosetemplatebase");
    }

    /**
     * 字段值更改事件(集合用) 功能描述：
     * 1 业务单据切换，更新当前实体下拉
     * 2 当前模板切换 更新下拉
     * 3 模板切换业务对象切换 更新下拉
     * 4 是否启用组合识别器切换动态处理下拉
     */
    @Override
    public void propertyChanged(final PropertyChangedArgs e) {
        IDataEntityProperty property = e.getProperty();
        String key = property.getName();
        IDataModel model = getModel();
        IFormView view = getView();
        ChangeData[] changeSet = e.getChangeSet();
        // Each change entry is handled by the branch that matches the changed property; the key is
        // the same for all entries in one event.
        for (ChangeData changeData : changeSet) {
            Object oldValue = changeData.getOldValue();
            //启用组合识别切换 影响模板可见状态切换 重新生成下拉项 重构下拉配置项
            if ("choosetemplatebase".equals(key) || "classifier".equals(key)) {
                this.rebuildPlanConfigStr(true);
                this.setPlanCustomByModel(view, model, true);
            } else if ("businessobject".equals(key)) {
                this.rebuildPlanConfigStr(true);
                // 重新生成实体下拉 并重新填充插入实体最新配置项
                this.setPlanCustomByModel(view, model, false);
            } else if (oldValue != null && changeData.getNewValue() != null && StringUtils.isNotEmpty(changeData.getNewValue().toString())
                    && "currenttemplatenum".equals(key) && !changeData.getNewValue().equals(oldValue)) {
                // 存入旧的插件配置项信息 切换新的插件配置
                Map<Object, Object> templates = new HashMap<>();
                // The map is keyed by template primary keys, which is why the old value is parsed
                // to a Long before the lookup.
                this.getAllTemplate(model, templates);
                // 从缓存中查询 模板信息
                if (StringUtils.isNotEmpty(oldValue.toString()) && templates.containsKey(Long.parseLong(oldValue.toString()))) {
                    // The grid still shows the old template here, so it is checked and then stored
                    // under the old id before setPlanCustomByModel deletes and refills the rows
                    // for the new one.
                    Map<String, Object> tipsMap = new HashMap<>();
                    validTheEntry(oldValue, tipsMap);
                    this.saveEntryByField(oldValue);
                    // 子表校验
                    if (!tipsMap.isEmpty()) {
                        // 显示提示信息
                        this.alertTips(view, tipsMap);
                    }
                }
                // Passing false keeps the combo as it is; regenerating it would reset the
                // selection to the first template and undo the user's switch.
                this.setPlanCustomByModel(view, model, false);
            } else if ("useclassifier".equals(key)) {
                // Same enable rule as afterBindData, then the combo is regenerated because the set
                // of templates depends on the mode.
                boolean newValue = (boolean) changeData.getNewValue();
                view.setEnable(newValue, "classifier");
                view.setEnable(!newValue, "choosetemplatebase");
                // 重构模板配置项类型 自定义属性
                this.setPlanCustomByModel(view, model, true);
            } else if ("recfiled".equals(key) || "businessfiled".equals(key)) {
                Object newValue = changeData.getNewValue();
                // 旧值为空而新值不为空 不做校验
                if (oldValue == null && newValue != null) {
                    return;
                }
                // 对表格内容进行校验
                this.entryChangeValid();
            }

        }

    }

    /**
     * Re-checks the whole grid after a cell edit and only shows notifications: one for each row
     * without a recognition field, and one for each row whose business field maps to an entity key
     * already used by an earlier row.
     */
    private void entryChangeValid() {
        IDataModel model = getModel();
        IFormView view = this.getView();
        // 获取子表数据
        DynamicObjectCollection entryEntity = model.getEntryEntity(KEY_ENTRYENTITY);
        Object currentTemplatePK = model.getValue("currenttemplatenum");
        // The template name only feeds the duplicate message; if the template cannot be loaded the
        // name is empty.
        DynamicObject templateObj = BusinessDataServiceHelper.loadSingle(currentTemplatePK, "cvp_template");
        String templateName = "";
        if (templateObj != null) {
            templateName = templateObj.getString("name");
        }
        // 校验表格数据 重复性以及表格必填项
        if (entryEntity == null || entryEntity.isEmpty()) {
            return;
        }

        IPageCache pageCache = view.getPageCache();
        // 使用缓存对象的实体字段信息及 json化的数据
        String bizEntityObjStr = pageCache.getBigObject(KEY_BIGOBJ);
        // json处理
        JSONObject bizEntityMap = JSON.parseObject(bizEntityObjStr);
        // 识别字段
        Set<String> bizFieldSet = new HashSet<>();
        // 迭代校验
        String templateNameStr = templateName;
        // A return inside this lambda only skips the current row; the remaining rows are still
        // checked.
        entryEntity.forEach(entry -> {
            // 业务字段
            Object bizObj = entry.get(KEY_BUSINESSFILED);
            // 表体空行判断
            Object recObj = entry.get(KEY_RECFILED);
            if (recObj == null || StringUtils.isEmpty(recObj.toString())) {
                view.showTipNotification(ResManager.loadKDString("字段映射中，识别字段不允许为空，请填写后再试。", "OcrPlanPlugin_004", MARK_CVP));
                return;
            }
            // 业务字段空判断
            if (bizObj == null || StringUtils.isEmpty(bizObj.toString())) {
                return;
            }
            String bizObjStr = bizObj.toString();
            // 通过标签名称从缓存中获取实体字段名称 key
            if (!bizEntityMap.containsKey(bizObjStr)) {
                throw new KDBizException("异常...");
            }
            Object entityKey = bizEntityMap.get(bizObjStr);
            // 重复性校验
            if (!bizFieldSet.add(entityKey.toString())) {
                view.showTipNotification(
                        ResManager.loadKDString(String.format(
                                "检测到【%s】模板中第【%s】行，不允许配置多个识别字段映射到相同的业务字段，请重新修改。",
                                templateNameStr, entry.get("seq")),
                                "OcrPlanPlugin_002", MARK_CVP));
            }
        });
    }

    /**
     * 提示信息展示
     *
     * @param view
     * @param tipsMap
     */
    private void alertTips(IFormView view, Map<String, Object> tipsMap) {
        // Shows one notification per tip, with the template name in 【】 in place of %s, e.g. a name
        // "Invoice" gives "【Invoice】模板…".
        if (tipsMap.isEmpty()) {
            return;
        }
        String templateName = (String) tipsMap.get(KEY_TEMPLATENAME);
        Set<String> tipsList = (Set<String>) tipsMap.get(KEY_TIPS);
        if (tipsList == null || tipsList.isEmpty()) {
            return;
        }
        tipsList.forEach(tips -> {
            String formatTips = String.format(tips, "【" + templateName + "】");
            view.showTipNotification(formatTips);
        });
    }

    /**
     * 校验表体信息
     *
     * @param tipsMap
     * @return 校验状态
     */
    private boolean validTheEntry(Object oldValue, Map<String, Object> tipsMap) {

        // Validates header fields and then the grid of the template given by oldValue. Header
        // problems are shown at once and return false with tipsMap left empty; grid problems fill
        // tipsMap with the template name and a tip set for the caller to show; on success tipsMap
        // is cleared.
        IFormView view = this.getView();
        IDataModel model = view.getModel();
        DynamicObject currenPlan = model.getDataEntity();

        String code = (String) currenPlan.get("number");
        // The cast requires the plan's primary key to be a long.
        long pkValue = (long) currenPlan.getPkValue();
        if (StringUtils.isEmpty(code)) {
            view.showTipNotification(
                    code + ResManager.loadKDString("编码不能为空,请输入。",
                            "OcrPlanPlugin_7",
                            MARK_CVP));
            return false;
        }
        // 获取当前界面显示的模板
        Object value = model.getValue("currenttemplatenum");
        if (value == null) {
            view.showTipNotification(
                    code + ResManager.loadKDString("请先选择“当前模板名称”并添加关联配置后再保存。",
                            "OcrPlanPlugin_8",
                            MARK_CVP));
            return false;
        }
        // 判断编码是否重复
        boolean exists = QueryServiceHelper.exists("cvp_plan", pkValue);
        if (!exists) {
            boolean flag = OcrControlUtils.objByPlanNumberExit(code);
            if (flag) {
                view.showTipNotification(
                        code + ResManager.loadKDString("编码已经存在,请重新输入。",
                                "OcrPlanPlugin_3",
                                MARK_CVP));
                return false;
            }
        }
        // 判断业务对象是否重复
        DynamicObject business = (DynamicObject) model.getValue("businessobject");
        if (business != null) {
            String businessName = (String) business.getPkValue();
            // 查询该业务对象已关联的方案
            DynamicObject businessObject = OcrControlUtils.getObjByPlanBusinessObject(businessName);
            if (businessObject != null) {
                // A business object may belong to only one plan; finding this same plan is
                // allowed, any other plan id rejects the choice.
                if ((long) businessObject.get("id") != pkValue) {
                    view.showTipNotification(
                            ResManager.loadKDString("该业务对象【" + business.getString("name") + "】已配置方案,请重新选择。",
                                    "OcrPlanPlugin_6",
                                    MARK_CVP));
                    return false;
                }
            }
        }
        boolean validFlag = true;
        Set<String> tips = new HashSet<>();
        // The template name is stored before any grid check, so every false result from here on
        // carries a name, with "未知模板" when the template cannot be loaded.
        DynamicObject templateObj = BusinessDataServiceHelper.loadSingle(oldValue, "cvp_template");
        if (templateObj != null) {
            String templateName = templateObj.getString("name");
            tipsMap.put(KEY_TEMPLATENAME, templateName);
        } else {
            tipsMap.put(KEY_TEMPLATENAME, "未知模板");
        }
        // 获取表体信息
        DynamicObjectCollection entryentity = model.getEntryEntity(KEY_ENTRYENTITY);
        // 子表空行判断
        if (entryentity == null || entryentity.isEmpty()) {
            tips.add("%s模板未配置任何识别关联配置，请关联配置。");
            tipsMap.put(KEY_TIPS, tips);
            return false;
        }
        // Counts rows with a blank recognition field; any such row makes the check fail but does
        // not stop the remaining checks.
        long recFieldCount = entryentity.stream().filter(entry -> entry.get("recfiled") == null || StringUtils.isEmpty(entry.get("recfiled").toString())).count();
        if (recFieldCount > 0) {
            validFlag = false;
            tips.add("%s模板中存在未配置识别字段的空行，请关联配置或删除该行。");
        }
        // 业务字段不为空的有效行
        List<DynamicObject> unblankEntry = entryentity.stream().filter(entry -> entry.get(KEY_BUSINESSFILED) != null && !StringUtils.isEmpty(entry.get(KEY_BUSINESSFILED).toString())).collect(Collectors.toList());
        if (unblankEntry.isEmpty()) {
            // check 全部为空
            tips.add("%s模板未配置任何业务字段，请关联配置。");
            validFlag = false;
        }
        // Besides returning the captions, this call rebuilds the big-object cache for the current
        // business object, so the read below sees fresh data.
        List<Map<String, String>> objInfoList = this.getObjInfoList();
        HashSet<String> set = new HashSet<>();

        IPageCache pageCache = view.getPageCache();
        // 使用缓存对象的实体字段信息及 json化的数据
        String bizEntityObjStr = pageCache.getBigObject(KEY_BIGOBJ);
        // json处理
        JSONObject bizEntityMap = JSON.parseObject(bizEntityObjStr);
        List<String> nameList = new ArrayList<>();
        boolean repeateFlag = false;
        // A duplicate needs at least two mapped rows; each row's business key is turned into an
        // entity key and a failed set insert marks a repeat.
        if (unblankEntry.size() > 1) {
            for (DynamicObject obj : unblankEntry) {
                Object entityKey = bizEntityMap.get(obj.getString(KEY_BUSINESSFILED));
                if (!set.add(entityKey.toString())) {
                    // check repeate
                    if (objInfoList != null && !objInfoList.isEmpty()) {
                        // Looks up the caption of the repeated business key in the field list and
                        // records each caption once, to name it in the combined message.
                        List<String> names = objInfoList.stream().filter(objInfo -> objInfo.containsKey(obj.get(KEY_BUSINESSFILED).toString())).map(objInfo -> objInfo.get(obj.get(KEY_BUSINESSFILED).toString())).collect(Collectors.toList());
                        if (!nameList.contains(names.get(0))) {
                            nameList.add(names.get(0));
                        }
                    }
                    repeateFlag = true;
                    validFlag = false;
                }
            }
        }
        if (!validFlag) {
            if (repeateFlag) {
                // The tip is a format string, so a % in a caption is escaped.
                tips.add("检测到%s模板中存在业务字段【" + (!nameList.isEmpty() ? String.join(",", nameList).replace("%", "%%") : "") + "】对应多条识别字段，请进行修改后保存。");
            }
            tipsMap.put(KEY_TIPS, tips);
            return false;
        }
        // Clearing the map tells callers that nothing failed, since they test the map for
        // emptiness.
        tipsMap.clear();
        return true;
    }

    /**
     * 由于 业务对象变更 或 是否启用组合识别切换会重置原有方案配置格式 类型为 string
     *
     * @param forceRebuild
     */
    private void rebuildPlanConfigStr(boolean forceRebuild) {
        // 强制构建 清空配置信息
        if (forceRebuild) {
            // With an empty value, updateModelPlanConfig skips merging and writes the freshly
            // built template defaults to both the model and the page-cache slot.
            this.getModel().setValue("templateconfig", "");
        }
    }

    /**
     * 根据模板id 从子表将表体的数据 重构为方案配置项
     *
     * @param oldValue 模板id
     * @return
     */
    private boolean saveEntryByField(Object oldValue) {
        // Always returns true; all the work and any exception come from buildConfigAndUpdate.
        buildConfigAndUpdate(oldValue);
        return true;
    }

    /**
     * Turns the grid rows into the config of one template and merges it into the active page-cache
     * slot and into "templateconfig", so both hold the same JSON afterwards.
     */
    private void buildConfigAndUpdate(Object templateId) {
        if (templateId == null) {
            throw new KDBizException("系统异常，请联系管理员");
        }
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(KEY_ENTRYENTITY);
        // With no rows nothing is written, so any earlier config for this template is kept
        // unchanged.
        if (entryEntity == null || entryEntity.isEmpty()) {
            return;
        }
        // generate
        Map<Object, Object> planConfigMap = buildPlanConfigMap(templateId, entryEntity);
        boolean useClsFlag = (boolean) this.getModel().getValue("useclassifier");

        IPageCache pageCache = this.getView().getPageCache();
        String planConfig = pageCache.get(KEY_PAGECACHE_PLANCONFIG);
        JSONObject planConfigObj = JSON.parseObject(planConfig);
        String planConfigStr = planConfigObj.getString(KEY_PAGECACHE_TEMPLATECONFIG);
        String classifierConfigStr = planConfigObj.getString(KEY_PAGECACHE_CLSCONFIG);

        String templateIdStr = templateId.toString();
        // 区分旧模板与新模板
        if ((!useClsFlag && StringUtils.isNotEmpty(planConfigStr)) || (useClsFlag && StringUtils.isNotEmpty(classifierConfigStr))) {
            JSONObject jsonObject = null;
            // 旧 append
            if (!useClsFlag) {
                jsonObject = JSON.parseObject(planConfigStr);
            } else {
                jsonObject = JSON.parseObject(classifierConfigStr);
            }
            // 旧模板 需要将这条记录删了
            if (jsonObject.get(templateIdStr) != null) {
                jsonObject.remove(templateIdStr);
            }
            // 新数据添加到content 同时将配置更新
            jsonObject.put(templateIdStr, planConfigMap.get(templateId));
            setPageConfig(useClsFlag, jsonObject.toJSONString());
            this.getModel().setValue("templateconfig", jsonObject.toJSONString());
        } else {
            setPageConfig(useClsFlag, JSON.toJSONString(planConfigMap));
            this.getModel().setValue("templateconfig", JSON.toJSONString(planConfigMap));
        }
        // dataEntityType
        MainEntityType dataEntityType = this.getModel().getDataEntityType();
        int planConfigOrdinal = dataEntityType.getProperty("templateconfig").getOrdinal();
        this.getModel().getDataEntity().getDataEntityState().setBizChanged(planConfigOrdinal, false);
    }

    /**
     * 构建方案配置项
     *
     * @param templateId
     * @param entryEntity
     */
    private Map<Object, Object> buildPlanConfigMap(Object templateId, DynamicObjectCollection entryEntity) {
        // Each grid row becomes a one-entry map {recognition field: business key}, with blank
        // cells stored as "". E.g. rows (A→amount) and (B→empty) give value
        // [{"A":"amount"},{"B":""}] and distinguishFields ["A","B"], kept in row order.
        Map<Object, Object> planConfigMap = new HashMap<>();
        OcrPlanTemplateField templateField = new OcrPlanTemplateField();
        // Parsing the id's text accepts either a Long or a numeric String id.
        DynamicObject templateObj = BusinessDataServiceHelper.loadSingle(Long.parseLong(templateId.toString()), "cvp_template");
        OrmLocaleValue templateNameLocale = (OrmLocaleValue) templateObj.get("name");
        String templateName = templateNameLocale.getLocaleValue();
        templateField.setName(templateName);
        List<Map<String, String>> list = new ArrayList<>(entryEntity.size());
        List<String> recList = new ArrayList<>();
        entryEntity.forEach(entry -> {
            Map<String, String> valueMap = new HashMap<>();
            final Object recfiled = entry.get(KEY_RECFILED);
            final Object businessfiled = entry.get(KEY_BUSINESSFILED);
            String recfiledStr = recfiled != null ? recfiled.toString() : "";
            recList.add(recfiledStr);
            valueMap.put(recfiledStr, businessfiled != null ? businessfiled.toString() : "");
            list.add(valueMap);
        });
        templateField.setValue(list);
        templateField.setDistinguishFields(recList);
        planConfigMap.put(templateId, templateField);
        return planConfigMap;
    }

    /**
     * 发布方案关联信息 存储到dts模块 异步处理
     * 以便同步发布实体关联字段数据用来识别扫描方案及文档识别方案匹配
     *
     * @param model
     */
    private void synDts(IDataModel model) {
        // Sends the saved plan id and business-object number to DtsManage; any exception is logged
        // as a warning and not passed on, so the save already done is not affected.
        try {
            Object businessObject = model.getValue("businessobject");
            if (businessObject != null) {
                String businessStr = ((DynamicObject) businessObject).getString("number");
                long planId = (long) model.getValue("id");
                DtsManage.saveDtsCfg(planId, businessStr);
            }
        } catch (Exception ex) {
            log.warn("DTS 新增配置异常:" + ex.getMessage(), ex);
        }
    }

    /**
     * 保存分发方案到数据库 存在则更新
     *
     * @param view  IFormView
     * @param model IDataModel
     */
    private void savePlan(final IFormView view, final IDataModel model) {

        // Writes the plan and its per-template rows. The template count is taken from the config's
        // top-level keys, e.g. {"11":…,"12":…} stores 2 in "templatenumber".
        RequestContext rc = RequestContext.get();

        final DynamicObject plan = model.getDataEntity();
        // 是否存在
        final long pkValue = (long) plan.getPkValue();
        // template Config
        Object planConfigObj = model.getValue("templateconfig");
        String planConfigStr = null;
        if (planConfigObj != null) {
            planConfigStr = model.getValue("templateconfig").toString();
        } else {
            planConfigStr = "";
        }
        JSONObject configMap = JSON.parseObject(planConfigStr);
        // size
        final int size = configMap.size();
        model.setValue("templateconfig", planConfigStr);
        // set size
        model.setValue("templatenumber", size);
        model.setValue("modifierid", String.valueOf(rc.getCurrUserId()));
        model.setValue("modifydate", new Date());

        // An existing plan is saved and its config rows are reconciled; a new plan is saved first
        // so its generated id can be put on each new config row.
        boolean exists = QueryServiceHelper.exists("cvp_plan", pkValue);
        if (exists) {
            SaveServiceHelper.save(new DynamicObject[]{plan});
            // 修改保存设置
            // 删除已移除模板的配置 其余从json中获取插入
            this.updateConfig(model);
        } else {
            Object[] plans = SaveServiceHelper.save(new DynamicObject[]{plan});
            DynamicObject object = (DynamicObject) plans[0];
            Object id = object.getPkValue();
            DynamicObject[] config = this.mapToObj(id, configMap);
            SaveServiceHelper.save(config);
        }
        // 关闭数据改变标志
        model.setDataChanged(false);
        // modify
        model.updateCache();
        view.showSuccessNotification(
                ResManager.loadKDString("保存成功", "OcrPlanPlugin_1", MARK_CVP));
    }

    /**
     * 修改保存配置
     *
     * @param model
     */
    private void updateConfig(IDataModel model) {
        DynamicObject plan = model.getDataEntity();
        // plan id
        Object planId = plan.getPkValue();

        String configMapStr = plan.getString("templateconfig");
        JSONObject currenConfigMap = JSON.parseObject(configMapStr);
        // Both lists below are built before the loop, which removes keys from this object while it
        // runs.
        Set<String> currenConfigCodes = currenConfigMap.keySet();

        DynamicObjectCollection oldConfigs = OcrControlUtils.getPlanConfigObjList(planId);

        // Splits the stored config rows by whether their template is still in the config. E.g.
        // stored rows for 11, 12, 13 and config keys 12, 14: rows 11 and 13 are deleted, 12 is
        // updated, and 14 is inserted.
        List<DynamicObject> removeObjs = oldConfigs.stream().filter(o -> !currenConfigCodes.contains(String.valueOf(o.get("templatenumber")))).collect(Collectors.toList());
        List<DynamicObject> retainObj = oldConfigs.stream().filter(o -> currenConfigCodes.contains(String.valueOf(o.get("templatenumber")))).collect(Collectors.toList());
        List<Object> removeKey = new ArrayList<>(removeObjs.size());

        for (DynamicObject obj : removeObjs) {
            removeKey.add(obj.get("id"));
        }
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("cvp_plan_config");
        DeleteServiceHelper.delete(dataEntityType, removeKey.toArray());

        // 重复要更新的数据去掉 防止插入重复的数据
        for (DynamicObject obj : retainObj) {
            // Templates that already have a row get their current config there and are removed
            // from the map, so only templates without a row are inserted.
            obj.set("templateconfig", currenConfigMap.remove(String.valueOf(obj.get("templatenumber"))));
        }
        SaveServiceHelper.save(retainObj.toArray(new DynamicObject[0]));
        DynamicObject[] config = this.mapToObj(planId, currenConfigMap);
        SaveServiceHelper.save(config);
    }

    /**
     * Map 转 obj
     *
     * @param configMap
     * @return
     */
    private DynamicObject[] mapToObj(Object planNumber, JSONObject configMap) {
        // Builds one unsaved "cvp_plan_config" object per config entry; each key must parse as a
        // Long template id or Long.valueOf throws.
        List<DynamicObject> list = new ArrayList<>(configMap.size());
        for (Map.Entry<String, Object> config : configMap.entrySet()) {
            MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("cvp_plan_config");
            DynamicObject configObj = new DynamicObject(dataEntityType);
            configObj.set("plannumber", planNumber);
            configObj.set("templatenumber", Long.valueOf(config.getKey()));
            configObj.set("templateconfig", config.getValue());
            list.add(configObj);
        }
        return list.toArray(new DynamicObject[0]);
    }

    /**
     * 工具栏按钮点击
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        // "tb_new", "tb_del", "quit" and "refreshplan" do nothing here; any other unknown key
        // shows an "operation does not exist" tip.
        String key = evt.getItemKey();
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        try {
            switch (key) {
                case "tb_new":
                case "tb_del":
                case "quit":
                    break;
                case "saveplan":
                    // 保存校验方案信息
                    if (!validPlanInfo(view, model)) {
                        return;
                    }
                    // 保存
                    this.prepareToSavePlan();
                    break;
                case "refreshplan":
                    break;
                default:
                    // 操作不存在
                    view.showTipNotification(
                            ResManager.loadKDString("操作不存在", "OcrPlanPlugin_5", MARK_CVP));
                    break;
            }
        } catch (Exception e) {
            this.getView().showErrMessage(e.getMessage(),
                    ResManager.loadKDString(key + "方案操作按钮区异常", "OcrPlanPlugin_4", MARK_CVP));
            log.error(
                    "方案" + key + "操作异常 " + e.getMessage(), e);
        }
    }

    /**
     * 执行保存操作 同时触发发布操作
     */
    private void prepareToSavePlan() {
        // 写入表体数据
        final Object value = this.getModel().getValue("currenttemplatenum");
        // The grid may hold unsaved edits for the template on screen, so they are merged into the
        // config before the plan is written.
        this.saveEntryByField(value);
        // 保存
        savePlan(this.getView(), this.getModel());
        // The DTS sync runs after the save on a pooled thread and reads the model from there, so a
        // slow or failing sync does not block the response.
        ThreadUtils.get().execute(() -> {
            // 更新dts数据
            this.synDts(this.getModel());
        });
    }

    /**
     * 保存方案前 进行方案信息校验 确定该模板及方案切换的正确性
     *
     * @param view
     * @param model
     * @return 校验是否通过
     * @Description 对控件进行校验
     */
    public boolean validPlanInfo(IFormView view, IDataModel model) {
        // The template on screen is checked from its grid rows; every other template is checked
        // from its stored JSON, and all tips go into one list for alertTipsTotal.
        Object value = model.getValue("currenttemplatenum");
        List<Map<String, Object>> listTipsMap = new ArrayList<>();
        Map<String, Object> tipsMap = new HashMap<>();
        // 校验配置信息
        boolean validEntryFlag = validTheEntry(value, tipsMap);
        if (!tipsMap.isEmpty()) {
            listTipsMap.add(tipsMap);
        }
        Object planConfig = model.getValue("templateconfig");
        long count = 0;
        if (planConfig != null && StringUtils.isNotEmpty(planConfig.toString())) {
            JSONObject jsonObject = JSON.parseObject(planConfig.toString());
            IPageCache pageCache = view.getPageCache();
            // 使用缓存对象的实体字段信息及 json化的数据
            String bizEntityObjStr = pageCache.getBigObject(KEY_BIGOBJ);
            // json处理
            JSONObject bizEntityMap = JSON.parseObject(bizEntityObjStr);
            // 已经配置的模板 并去掉当前界面所显示的模板
            count = jsonObject.entrySet().stream().filter(entry -> !entry.getKey().equals(value)).filter(entry -> !validEntryByPlanConfig(entry, bizEntityMap, listTipsMap)).count();
        }
        if (!validEntryFlag || count > 0) {
            this.alertTipsTotal(view, listTipsMap);
            return false;
        }
        return true;
    }

    /**
     * 聚合提示信息
     *
     * @param view
     * @param listTipsMap
     */
    private void alertTipsTotal(IFormView view, List<Map<String, Object>> listTipsMap) {
        // Shows each distinct tip once, naming every template that produced it: a tip from
        // templates A and B becomes "【A】、【B】模板…", because the final substring drops the trailing
        // "、".
        if (listTipsMap.isEmpty()) {
            log.info("校验正常。。。");
            return;
        }
        Set<String> sets = new HashSet<>();
        listTipsMap.forEach(tipsMap -> {
            sets.addAll((Set<String>) tipsMap.get(KEY_TIPS));
        });
        sets.forEach(str -> {
            StringBuilder templateNameBuilder = new StringBuilder();
            for (Map<String, Object> map : listTipsMap) {
                if (((Set<String>) map.get(KEY_TIPS)).contains(str)) {
                    templateNameBuilder.append('【');
                    templateNameBuilder.append(map.get(KEY_TEMPLATENAME));
                    templateNameBuilder.append("】、");
                }
            }
            if (templateNameBuilder.length() > 0) {
                String formatString = String.format(str, templateNameBuilder.substring(0, templateNameBuilder.length() - 1));
                view.showTipNotification(formatString);
            }
        });
    }

    /**
     * Checks one stored template config {name, value, distinguishFields}. A failure with tips adds
     * a tips map to the shared list; a null value only logs an error and returns false without a
     * tip.
     */
    private boolean validEntryByPlanConfig(Map.Entry<String, Object> entry, JSONObject bizEntityMap, List<Map<String, Object>> tipsMapList) {
        Object value = entry.getValue();
        Map<String, Object> tipsMap = new HashMap<>();
        Set<String> tips = new HashSet<>();

        if (value != null) {
            boolean validFlag = true;
            JSONObject jsonObject = JSON.parseObject(value.toString());
            if (jsonObject != null) {
                Object name = jsonObject.get("name");
                Object valueObj = jsonObject.get("value");
                tipsMap.put(KEY_TEMPLATENAME, (name != null && !StringUtils.isEmpty(name.toString())) ? name : "未知模板");
                // A config without a "value" list means no mapping at all, which is reported on
                // its own and returns at once.
                if (valueObj == null) {
                    tips.add("%s模板未配置任何识别关联配置，请关联配置。");
                    tipsMap.put(KEY_TIPS, tips);
                    tipsMapList.add(tipsMap);
                    return false;
                }

                JSONArray arrayValue = jsonObject.getJSONArray("value");
                // 统计已配置业务字段的行数
                long notEmptyCount = arrayValue.stream().filter(a -> {
                    Map<String, String> arrMap = (Map<String, String>) a;
                    return arrMap.entrySet().stream().anyMatch(en -> !StringUtils.isEmpty(en.getValue()));
                }).count();
                // 没有任何业务字段
                if (notEmptyCount < 1) {
                    tips.add("%s模板未配置任何业务字段，请关联配置。");
                    validFlag = false;
                }
                // Mapped rows are gathered again for the duplicate check, which needs at least two
                // of them.
                List<Object> collect = arrayValue.stream().filter(a -> {
                    Map<String, String> arrMap = (Map<String, String>) a;
                    return arrMap.entrySet().stream().anyMatch(en -> !StringUtils.isEmpty(en.getValue()));
                }).collect(Collectors.toList());
                if (!collect.isEmpty() && collect.size() > 1) {
                    HashSet<Object> set = new HashSet<>();
                    for (Object arrMapObj : collect) {
                        Map<String, String> arrMap = (Map<String, String>) arrMapObj;
                        for (Map.Entry<String, String> en : arrMap.entrySet()) {
                            // Business keys are turned into entity keys through the cached map, so
                            // the same rule as in the grid check applies: two keys on one basedata
                            // field are a duplicate.
                            if (!set.add(bizEntityMap.get(en.getValue()))) {
                                // 存在重复value => 业务字段对应多个识别字段
                                tips.add("检测到%s模板中存在一条业务字段对应多条识别字段，请进行修改后保存。");
                                validFlag = false;
                            }
                        }
                    }

                }
            }
            if (!validFlag) {
                if (!tips.isEmpty()) {
                    tipsMap.put(KEY_TIPS, tips);
                    tipsMapList.add(tipsMap);
                }
                return false;
            }

            return true;
        }
        log.error("校验失败，识别配置字段planConfig为空。");
        return false;
    }


    /**
     * 查询单个模板并放入模板集合
     *
     * @return
     */
    private Map<Object, Object> getOneTemplate(Map<Object, Object> templates, Object pkvalue) {


        // Loads the template by primary key and stores its default config under that key;
        // templates can therefore hold entries for many templates at once.
        DynamicObject templateObj = BusinessDataServiceHelper.loadSingle(pkvalue, "cvp_template");
        // 处理配置
        OcrPlanTemplateField planConfig = getPlanConfig(templateObj);
        // 模板id
        Object id = templateObj.getPkValue();
        templates.put(id, planConfig);

        return templates;
    }

    /**
     * 获取配置对象
     *
     * @param templateObj
     * @return
     */
    private OcrPlanTemplateField getPlanConfig(DynamicObject templateObj) {
        // Builds a template's default config from its "temptageinfo" JSON with all business fields
        // empty. E.g. a text area with nameList ["a","b"] and table "t" with column "c" give
        // distinguishFields ["a","b","t.c"] and value [{"a":""},{"b":""},{"t.c":""}].
        OrmLocaleValue templateNameLocale = (OrmLocaleValue) templateObj.get("name");
        String templateName = templateNameLocale.getLocaleValue();
        String infoStr = (String) templateObj.get("temptageinfo");
        TemplateDistInfo templateDistInfo = JSON.parseObject(infoStr, TemplateDistInfo.class);
        DistinguishPos distPos = templateDistInfo.getDistinguishPos();
        List<Text> texts = distPos.getRecognitionArea();
        List<Table> tables = distPos.getTable();
        List<String> distinguishFields = new ArrayList<>(10);

        List<Map<String, String>> value = new ArrayList<>(10);

        for (Text text : texts) {
            List<String> nameList = text.getNameList();
            // 先从namelist 读取
            if (nameList == null || nameList.isEmpty()) {
                setFieldsMap(distinguishFields, value, text.getFieldName());
                continue;
            }
            for (String name : nameList) {
                setFieldsMap(distinguishFields, value, name);
            }
        }

        // Each table column becomes one recognition field named "table.column".
        for (Table table : tables) {
            String tableName = table.getTableName();
            List<String> tableListName = table.getTableListName();
            for (String s : tableListName) {
                Map<String, String> va = new HashMap<>(tableListName.size());
                va.put(tableName + "." + s, "");
                value.add(va);
                distinguishFields.add(tableName + "." + s);
            }
        }
        return new OcrPlanTemplateField(templateName, value, distinguishFields);
    }

    /**
     * Adds one recognition field both to the field list and, with an empty business value, to the
     * value rows, keeping the two lists in step.
     */
    private void setFieldsMap(List<String> distinguishFields, List<Map<String, String>> value, String name) {
        Map<String, String> va = new HashMap<>(2);
        va.put(name, "");
        value.add(va);
        distinguishFields.add(name);
    }

    /**
     * 获取业务对象字段信息
     *
     * @return
     */
    private List<Map<String, String>> getObjInfoList() {
        // 获取实体
        MainEntityType businessObjType = getBusinessObjType();
        // Returns null when no business object is chosen; callers treat a null list as "no
        // business object" and leave the field combos alone.
        List<Map<String, String>> businessFields = null;
        if (businessObjType != null) {
            EntityTypeUtil helper = new EntityTypeUtil();
            List<Map<String, Object>> catalogs = helper.getFilterColumns(businessObjType, false);
            // 构建页面缓存实体字段
            buildEntitiesInPageCache(businessObjType.getName(), catalogs);

            businessFields = createBusinessFields("cvp_plan", businessObjType.getName(), catalogs);
        }
        return businessFields;
    }

    /**
     * 构建业务实体缓存信息 key:标签字段名称 value:实体字段名称
     *
     * @param catalogs
     */
    private void buildEntitiesInPageCache(String bizObjName, List<Map<String, Object>> catalogs) {
        // Maps each business-field key to the entity field it belongs to. E.g. entry "items" with
        // basedata field "material.number" maps key "items.material.number" to "items.material"; a
        // plain header field "remark" maps to "remark".
        IPageCache pageCache = this.getView().getPageCache();
        if (catalogs == null || catalogs.isEmpty()) {
            return;
        }
        Map<String, String> keyEntityMap = new HashMap<>(catalogs.size());
        for (Map<String, Object> map : catalogs) {
            // 表体标识
            String entryEntity = String.valueOf(map.get("entryEntity"));
            // 字段类型
            String fieldType = String.valueOf(map.get("type"));
            String fieldName = String.valueOf(map.get("fieldName"));
            // 单据头不是辅助属性字段的话应该是一个字段名称
            List<String> basedataTypeList = Arrays.asList("basedata,user,org".split(","));
            String bizEntityKey = null;
            if (entryEntity.equals(bizObjName)) {
                if (!basedataTypeList.contains(fieldType) && !fieldName.contains(".")) {
                    bizEntityKey = fieldName;
                } else {
                    // 基础资料取前缀
                    bizEntityKey = fieldName.substring(0, fieldName.lastIndexOf('.'));
                }
            } else {
                if (!basedataTypeList.contains(fieldType) && !fieldName.contains(".")) {
                    // 单据体非基础类型的字段名称
                    bizEntityKey = entryEntity + "." + fieldName;
                } else {
                    // 单据体基础类型的字段名称
                    String basedataName = fieldName.substring(0, fieldName.lastIndexOf('.'));
                    bizEntityKey = entryEntity + "." + basedataName;
                }
            }

            // Entry fields get their entry name as prefix, the same key form that
            // createBusinessFields puts in the combo, so combo values can be looked up here.
            String mappingFieldKey = fieldName;
            if (!StringUtils.isEmpty(entryEntity) && !bizObjName.equals(entryEntity)) {
                // 单据体字段列表名称
                mappingFieldKey = entryEntity + "." + fieldName;
            }
            keyEntityMap.put(mappingFieldKey, bizEntityKey);

        }
        // set
        if (!keyEntityMap.isEmpty()) {
            // 更新json缓存到pageCache
            log.info("构建界面缓存实体对象");
            pageCache.putBigObject(KEY_BIGOBJ, JSON.toJSONString(keyEntityMap));
        }
    }

    /**
     * 菜单tree 转化为下拉值单列表
     *
     * @param listNodes
     * @return
     */
    private List<Map<String, String>> createBusinessFields(String entityNumber, String businessObjName, List<Map<String, Object>> listNodes) {
        // Keeps only NVARCHAR, DECIMAL, INTEGER, DATE and TIMESTAMP columns and turns each into a
        // one-entry map {key: caption}; the key gets the entry prefix only when the entry is
        // neither the plan entity nor the business object itself.
        if (listNodes == null) {
            return Collections.emptyList();
        }
        List<Map<String, String>> list = new ArrayList<>(listNodes.size());
        for (Map<String, Object> map : listNodes) {
            int fieldType = (int) map.get("fieldType");
            if (fieldType == Types.NVARCHAR || fieldType == Types.DECIMAL || fieldType == Types.INTEGER || fieldType == Types.DATE || fieldType == Types.TIMESTAMP) {
                String entryEntity = (String) map.get("entryEntity");
                String fieldName = (String) map.get("fieldName");
                String fieldCaption = (String) map.get("fieldCaption");
                String key = fieldName;
                if (!StringUtils.isEmpty(entryEntity) && !entityNumber.equals(entryEntity)) {
                    // 单据体字段列表名称
                    if (!businessObjName.equals(entryEntity)) {
                        key = entryEntity + "." + fieldName;
                    }
                }
                Map<String, String> bussinesMap = new LinkedHashMap<>(2);
                bussinesMap.put(key, fieldCaption);
                list.add(bussinesMap);
            }

        }
        return list;
    }

    /**
     * 在关闭 方案页面的时候需要清除pagecache缓存对象的 业务实体字段信息
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // The field map belongs to this page only, so it is removed from the cache when the page
        // closes.
        super.beforeClosed(e);
        // 清除json对象
        IPageCache pageCache = this.getView().getPageCache();
        String bigObject = pageCache.getBigObject(KEY_BIGOBJ);
        if (bigObject != null && StringUtils.isNotEmpty(bigObject)) {
            pageCache.removeBigObject(KEY_BIGOBJ);
        }
    }

    /**
     * 业务对象类型
     *
     * @return
     */
    private MainEntityType getBusinessObjType() {
        // The business object's primary key is its entity number, which is used to load its
        // metadata; no business object yields null.
        DynamicObject target = (DynamicObject) getModel().getValue("businessobject");
        if (target == null) {
            // 没有配置业务对象 直接返回
            return null;
        }
        String entityNumber = (String) target.getPkValue();
        return EntityMetadataCache.getDataEntityType(entityNumber);
    }

    /**
     * 根据查询到的数据为自定义参数赋值
     *
     * @param view
     * @param plan
     */
    private void setPlanCustom(final IFormView view, final DynamicObject plan) {
        // Reconciles each stored template config with the template as it is now: only mappings
        // whose recognition field still exists are kept, with the current name and field list.
        // E.g. stored [A,B,C] with A→x and C→y, template now [A,C,D] gives value [{A:x},{C:y}] and
        // fields [A,C,D].
        boolean flag = (boolean) view.getModel().getValue("useclassifier");
        log.info(flag ? "组合识别器配置项生效." : "模板非组合识别器配置项生效.");
        Object planConfigObj = plan.get("templateconfig");
        JSONObject templates = planConfigObj != null ? JSON.parseObject(planConfigObj.toString()) : new JSONObject();

        Map<String, Object> newTemplate = new HashMap<>(16);
        for (Map.Entry<String, Object> entry : templates.entrySet()) {

            JSONObject oldConfigStr = (JSONObject) entry.getValue();
            OcrPlanTemplateField oldConfig = JSON.parseObject(oldConfigStr.toString(), OcrPlanTemplateField.class);
            List<String> oldFields = oldConfig.getDistinguishFields();
            List<Map<String, String>> oldValue = oldConfig.getValue();

            DynamicObject templateObj = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(entry.getKey()), "cvp_template");
            OcrPlanTemplateField currenPlanConfig = getPlanConfig(templateObj);
            List<String> currenFields = currenPlanConfig.getDistinguishFields();
            // 保留模板中仍存在的识别字段
            List<String> retainKey = oldFields.stream().filter(currenFields::contains).collect(Collectors.toList());
            // Each value row holds one entry, so its first key is its recognition field.
            List<Map<String, String>> retainValue = oldValue.stream().filter(m -> retainKey.contains(m.keySet().toArray()[0])).collect(Collectors.toList());
            OcrPlanTemplateField field = new OcrPlanTemplateField(currenPlanConfig.getName(), retainValue, currenFields);
            newTemplate.put(entry.getKey(), field);
        }
        // Only a non-empty result goes into the page-cache slot; the model always gets the
        // reconciled JSON, "{}" when nothing is left.
        if (!newTemplate.isEmpty()) {
            setPageConfig(flag, JSON.toJSONString(newTemplate));
        }
        this.getModel().setValue("templateconfig", JSON.toJSONString(newTemplate));

        // Marking the model unchanged keeps the load from looking like a user edit before the
        // combos and grid are built.
        this.getModel().setDataChanged(false);
        this.setPlanCustomByModel(view, getModel(), true);
    }

    /**
     * 将新数据写入到缓存
     *
     * @param flag
     * @param str
     */
    private void setPageConfig(boolean flag, String str) {
        // Replaces only the slot for the given mode and keeps the other, so both modes' configs
        // stay in the cache.
        IPageCache pageCache = this.getView().getPageCache();
        String planConfigStr = pageCache.get(KEY_PAGECACHE_PLANCONFIG);
        JSONObject jsonObject = null;
        if (StringUtils.isNotEmpty(planConfigStr)) {
            jsonObject = JSON.parseObject(planConfigStr);
        } else {
            jsonObject = new JSONObject();
        }
        jsonObject.put((!flag ? KEY_PAGECACHE_TEMPLATECONFIG : KEY_PAGECACHE_CLSCONFIG), str);
        pageCache.put(KEY_PAGECACHE_PLANCONFIG, jsonObject.toJSONString());
    }

    /**
     * 重新设置模板配置项下拉内容
     *
     * @param view
     * @param model
     * @param genCurrentTemp
     */
    private void setPlanCustomByModel(final IFormView view, final IDataModel model, boolean genCurrentTemp) {
        // 查询所需信息
        Map<Object, Object> templates = this.queryBusinessAndTemplate(model);
        // 界面映射
        this.paddingEntity(view, templates, genCurrentTemp);
        Map<String, Object> map = genEntry(templates);
        if (map.get(MARK_BUSINESSLIST) != null) {
            if (map.get(MARK_DISTINGUISHFIELDS) != null) {
                setEntryComboEdit((List<String>) map.get(MARK_DISTINGUISHFIELDS), (List<Map<String, Object>>) map.get(MARK_BUSINESSLIST));
                this.fillInValue((List<String>) map.get(MARK_DISTINGUISHFIELDS));
                this.updateModelPlanConfig(templates);
            } else {
                // 清空
                this.clearComboEdit();
            }
        }
    }

    /**
     * 清空 字段下拉框
     */
    private void clearComboEdit() {
        ComboEdit recfiled = this.getView().getControl(KEY_RECFILED);
        ComboEdit businessfield = this.getView().getControl(KEY_BUSINESSFILED);
        recfiled.setComboItems(new ArrayList<>());
        businessfield.setComboItems(new ArrayList<>());
    }

    /**
     * 更新模型内配置项
     *
     * @param templates
     */
    private void updateModelPlanConfig(Map<Object, Object> templates) {
        // Merges the config for the templates now available: model entries are kept, missing ones
        // get defaults, and templates no longer available are dropped. E.g. model {11:A} with
        // templates 11 and 12 gives {11:A,12:default}; getFromPageCache then prefers cached
        // entries for the same keys.
        Object value = this.getModel().getValue("templateconfig");
        boolean useClsFlag = (boolean) this.getModel().getValue("useclassifier");
        if (templates != null && !templates.isEmpty()) {
            // 去除'businessFields'
            String tempStr = this.getPlanConfigByNewTemplates(templates);
            // 非空情况处理
            if (value != null && StringUtils.isNotEmpty(value.toString())) {
                // 更新配置项 json
                String valueStr = value.toString();
                // 原有数据json对象
                JSONObject jsonObject = JSON.parseObject(valueStr);
                // 数据库json对象
                JSONObject dbJsonObject = JSON.parseObject(tempStr);
                Set<String> dbKey = dbJsonObject.keySet();
                JSONObject resultObj = new JSONObject();
                if (!dbKey.isEmpty()) {
                    dbKey.forEach(k -> {
                        if (jsonObject.get(k) == null) {
                            resultObj.put(k, dbJsonObject.get(k));
                        } else {
                            // 对比内存数据 以内存为准
                            resultObj.put(k, jsonObject.get(k));
                        }
                    });
                }
                tempStr = this.getFromPageCache(useClsFlag, resultObj);
            }
            // 存储数据 用作切换时内存切换
            this.setPageConfig(useClsFlag, tempStr);
            this.getModel().setValue("templateconfig", tempStr);
            this.getModel().setDataChanged(false);
        }

    }

    /**
     * 从页面缓存中剔除 多余项 填入缺省值
     *
     * @param resultObj
     * @return
     */
    private String getFromPageCache(boolean useClsFlag, JSONObject resultObj) {
        // Keeps the key set of resultObj but takes each value from the active cache slot when it
        // has one; with no slot, resultObj is returned unchanged.
        IPageCache pageCache = this.getView().getPageCache();
        String planConfigStr = pageCache.get(KEY_PAGECACHE_PLANCONFIG);
        JSONObject jsonObject = null;
        if (StringUtils.isNotEmpty(planConfigStr)) {
            jsonObject = JSON.parseObject(planConfigStr);
        } else {
            jsonObject = new JSONObject();
        }
        String cacheStr = jsonObject.getString(!useClsFlag ? KEY_PAGECACHE_TEMPLATECONFIG : KEY_PAGECACHE_CLSCONFIG);
        JSONObject cacheObj = JSON.parseObject(cacheStr);
        JSONObject resObj = new JSONObject();
        if (cacheObj != null) {
            resultObj.keySet().forEach(k -> {
                if (cacheObj.get(k) == null) {
                    resObj.put(k, resultObj.get(k));
                } else {
                    // 取最新的缓存
                    resObj.put(k, cacheObj.get(k));
                }
            });
            return resObj.toJSONString();
        }

        return resultObj.toJSONString();
    }

    /**
     * 剔除业务对象 字段 并转化json字串
     *
     * @param templates
     * @return
     */
    private String getPlanConfigByNewTemplates(Map<Object, Object> templates) {
        // Removes the business-field list that queryBusinessAndTemplate stores next to the
        // template entries, leaving only configs keyed by template id.
        Map<Object, Object> tempMap = new HashMap<>(templates.size() - 1);
        templates.forEach((k, v) -> {
            if (!"businessFields".equals(k)) {
                tempMap.put(k, v);
            }
        });
        return JSON.toJSONString(tempMap);
    }


    /**
     * 查询业务字段及所有的模板
     *
     * @return
     */
    private Map<Object, Object> queryBusinessAndTemplate(IDataModel model) {
        // The map mixes the String key "businessFields" with template primary keys, so consumers
        // filter that key out or look up templates by Long id.
        Map<Object, Object> templates = new HashMap<>(16);
        List<Map<String, String>> objInfoList = this.getObjInfoList();
        templates.put("businessFields", objInfoList);
        this.getAllTemplate(model, templates);
        return templates;
    }

    private void getAllTemplate(IDataModel model, Map<Object, Object> templates) {

        // In classifier mode each row is a template object with its own primary key; in template
        // mode each row is a multi-basedata row whose "fbasedataid" holds the template.
        boolean useClassifierFlag = (boolean) model.getValue("useclassifier");

        DynamicObjectCollection rows = useClassifierFlag ?
                getAllTemplateByClassifierBase(model) :
                (DynamicObjectCollection) model.getValue("choosetemplatebase");

        if (rows != null && !rows.isEmpty()) {
            for (DynamicObject base : rows) {
                getOneTemplate(templates, useClassifierFlag ? base.getPkValue() : base.getDynamicObject("fbasedataid").getPkValue());
            }
        }
    }

    /**
     * 查询 classifier 下面的所有模板信息
     *
     * @param model
     * @return DynamicObjectCollection
     */
    private DynamicObjectCollection getAllTemplateByClassifierBase(IDataModel model) {
        DynamicObject classifier = (DynamicObject) model.getValue("classifier");
        String planConfigStr = (String) model.getValue("templateconfig");
        boolean useClsFlag = (boolean) model.getValue("useclassifier");
        // Returns null unless classifier mode is on and a classifier is chosen; callers treat null
        // like an empty list.
        if (!useClsFlag || classifier == null) {
            return null;
        }

        DynamicObjectCollection dynamicObjects = new DynamicObjectCollection();
        DynamicObject classifierDBObj = BusinessDataServiceHelper.loadSingle(classifier.getPkValue(), classifier.getDynamicObjectType());
        if (classifierDBObj != null) {
            // 组合识别器状态不为C时 优先使用已有配置中的模板
            if (!"C".equals(classifierDBObj.getString("status"))) {
                // 先从缓存里面取 不存在 只能置为空从数据库重新读取
                JSONObject configObj = JSON.parseObject(planConfigStr);
                Set<String> keys = configObj != null ? configObj.keySet() : Collections.emptySet();
                if (!keys.isEmpty()) {
                    DynamicObject dynamicObject = null;
                    for (String templateId : keys) {
                        dynamicObject = BusinessDataServiceHelper.newDynamicObject("cvp_cls_info");
                        dynamicObject.set("id", Long.parseLong(templateId));
                        dynamicObjects.add(dynamicObject);
                    }
                    return dynamicObjects;
                }
            }
        }
        // Otherwise, or when the config has no keys, the templates are read from the
        // "template_infos" rows of the classifier held in the model, skipping rows without an
        // included template.
        classifier.getDynamicObjectCollection("template_infos").forEach(obj -> {
            if (obj != null && obj.getDynamicObject("included_template") != null) {
                dynamicObjects.add(obj.getDynamicObject("included_template"));
            }
        });

        return dynamicObjects;
    }

    /**
     * 设置模板
     *
     * @param view
     * @param comboKey
     */
    private void setComboEdit(final IFormView view, final String comboKey, final JSONObject config) {

        // Fills the template combo and selects its first item, clearing the changed flag so the
        // automatic choice does not mark the plan as edited.
        List<ComboItem> comboItem = this.createComboItem(config);
        ComboEdit ocrtemplate = view.getControl(comboKey);
        if (comboItem != null && comboItem.isEmpty()) {
            // 填充数据到下拉框
            ocrtemplate.setComboItems(new ArrayList<>());
        } else {
            // 填充数据到下拉框
            ocrtemplate.setComboItems(comboItem);
        }
        if (comboItem != null && !comboItem.isEmpty()) {
            // 默认选择第一个 赋值
            ComboItem c = comboItem.get(0);
            this.getModel().setValue("currenttemplatenum", c.getValue());
            view.getModel().setDataChanged(false);
        }
    }

    /**
     * 根据模板配置生成模板下拉列表
     */
    private List<ComboItem> createComboItem(JSONObject config) {
        // Each config entry becomes one item with the template name as caption and the template id
        // key as value.
        if (config == null) {
            return Collections.emptyList();
        }
        List<ComboItem> list = new ArrayList<>(config.size());
        Set<Map.Entry<String, Object>> entries = config.entrySet();
        for (Map.Entry<String, Object> map : entries) {
            ComboItem comboItem = new ComboItem();

            OcrPlanTemplateField planTemplateField = JSON.parseObject(map.getValue().toString(), OcrPlanTemplateField.class);
            comboItem.setCaption(new LocaleString(planTemplateField.getName()));
            comboItem.setValue(map.getKey());

            list.add(comboItem);
        }
        return list;
    }

    /**
     * 填入项目 检测相应的实体及模板
     *
     * @param view
     * @param templates
     */
    private void paddingEntity(final IFormView view, Map<Object, Object> templates, boolean genCurrentTemp) {
        // Only runs when the caller asked for the template combo. If the active mode has no
        // templates, the grid and current template are cleared first; the combo is rebuilt in both
        // cases.
        if (!genCurrentTemp) {
            log.info("不需要处理当前模板下拉数据。。");
            return;
        }

        boolean useClsFlag = (boolean) view.getModel().getValue("useclassifier");
        DynamicObjectCollection templateobjCollect = (DynamicObjectCollection) view.getModel().getValue("choosetemplatebase");
        DynamicObjectCollection allTemplateByClassifierBase = getAllTemplateByClassifierBase(view.getModel());
        if ((!useClsFlag && (templateobjCollect == null || templateobjCollect.isEmpty())) || (useClsFlag && (allTemplateByClassifierBase == null || allTemplateByClassifierBase.isEmpty()))) {
            log.info("对应的模板为空。。。清空下拉内容。");

            // 清空表体
            this.getModel().deleteEntryData(KEY_ENTRYENTITY);
            // 清空当前模板
            this.getModel().setValue("currenttemplatenum", "");
        }

        this.genCurrentTemplateCombo(view, templates);
    }

    /**
     * 处理方案数据
     */
    private Map<String, Object> genEntry(Map<Object, Object> templates) {
        // 处理当前方案
        Map<String, Object> resultMap = new HashMap<>();
        // The business list is always stored, even when null; recognition fields are added only
        // when the current template id is set and found in templates.
        Object value = this.getModel().getValue("currenttemplatenum");

        OcrPlanTemplateField templateField = null;
        List<String> distinguishFields = null;
        List<Map<String, Object>> businessList = (List<Map<String, Object>>) templates.get("businessFields");
        resultMap.put(MARK_BUSINESSLIST, businessList);
        if (value != null && StringUtils.isNotEmpty(value.toString())) {
            String valueStr = value.toString();
            templateField = (OcrPlanTemplateField) templates.get(Long.parseLong(valueStr));
            if (templateField != null) {// 获取当前模板
                distinguishFields = templateField.getDistinguishFields();
                resultMap.put(MARK_DISTINGUISHFIELDS, distinguishFields);
            }
        }
        return resultMap;
    }

    /**
     * 填充子表值
     *
     * @param distinguishFields setEntryComboEdit
     */
    private void fillInValue(List<String> distinguishFields) {
        // 数据清空
        if (distinguishFields != null && !distinguishFields.isEmpty()) {
            // Refills the grid for the current template. Cached rows for it win, e.g.
            // [{"A":"amount"},{"B":""}] gives two rows with those values; with none, one row per
            // recognition field is created with an empty business field.
            this.getModel().deleteEntryData(KEY_ENTRYENTITY);
            String planConfig = this.getView().getPageCache().get(KEY_PAGECACHE_PLANCONFIG);
            // 本次交互的数据改变
            JSONObject totalConfigObj = JSON.parseObject(planConfig);
            boolean useClsFlag = (boolean) this.getModel().getValue("useclassifier");
            String planConfigStr = "";

            if (totalConfigObj != null) {
                if (!useClsFlag) {
                    planConfigStr = totalConfigObj.getString(KEY_PAGECACHE_TEMPLATECONFIG);
                } else {
                    planConfigStr = totalConfigObj.getString(KEY_PAGECACHE_CLSCONFIG);
                }
            }
            List<Map<String, String>> value = new ArrayList<>();
            Object currentTempId = this.getModel().getValue("currenttemplatenum");

            if (!StringUtils.isEmpty(planConfigStr)) {
                JSONObject jsonObject = JSON.parseObject(planConfigStr);
                // genEntry only provides recognition fields when a current template is set, so the
                // id is non-null here.
                Object planConfigObj = jsonObject.get(currentTempId.toString());
                if (planConfigObj != null) {
                    OcrPlanTemplateField templateField = JSON.parseObject(planConfigObj.toString(), OcrPlanTemplateField.class);
                    value = templateField.getValue();
                    this.getModel().batchCreateNewEntryRow(KEY_ENTRYENTITY, value.size());
                }
            }

            if (value.isEmpty()) {
                this.getModel().batchCreateNewEntryRow(KEY_ENTRYENTITY, distinguishFields.size());
            }

            int count = !value.isEmpty() ? value.size() : distinguishFields.size();

            for (int i = 0; i < count; i++) {
                if (!value.isEmpty()) {
                    Map<String, String> map = value.get(i);
                    Iterator<Map.Entry<String, String>> iterator = map.entrySet().iterator();
                    while (iterator.hasNext()) {
                        // 原始内容无值也会进入这里
                        Map.Entry<String, String> next = iterator.next();
                        this.getModel().setValue(KEY_RECFILED, next.getKey(), i);
                        this.getModel().setValue(KEY_BUSINESSFILED, next.getValue(), i);
                    }
                } else {
                    this.getModel().setValue(KEY_RECFILED, distinguishFields.get(i), i);
                    this.getModel().setValue(KEY_BUSINESSFILED, "", i);
                }
            }
        }
    }

    /**
     * 将数据填入到COMBOEDIT
     *
     * @param distinguishFields
     * @param businessList
     */
    private void setEntryComboEdit(List<String> distinguishFields, List<Map<String, Object>> businessList) {
        // The recognition combo uses each field name as both caption and value; the business combo
        // uses each key as value and its caption as label.
        ComboEdit recfiled = this.getView().getControl(KEY_RECFILED);
        ComboEdit businessfield = this.getView().getControl(KEY_BUSINESSFILED);

        List<ComboItem> disList = new ArrayList<>(distinguishFields.size());
        for (String disStr : distinguishFields) {
            ComboItem disComboItem = new ComboItem();
            disComboItem.setCaption(new LocaleString(disStr));
            disComboItem.setValue(disStr);
            disList.add(disComboItem);
        }
        // 方案识别下拉
        recfiled.setComboItems(disList);

        // 业务字段下拉
        List<ComboItem> busList = new ArrayList<>(businessList.size());
        for (Map<String, Object> map : businessList) {
            Iterator<Map.Entry<String, Object>> iterator = map.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Object> next = iterator.next();
                ComboItem busComboItem = new ComboItem();

                busComboItem.setCaption(new LocaleString(next.getValue().toString()));
                busComboItem.setValue(next.getKey());
                busList.add(busComboItem);
            }
        }

        businessfield.setComboItems(busList);
    }

    /**
     * 配置下拉数据
     */
    private void genCurrentTemplateCombo(IFormView view, Map<Object, Object> templates) {
        // Removes the business-field list and round-trips the rest through JSON, so setComboEdit
        // gets String template ids with JSON configs; with no templates the combo is emptied.
        Map<Object, Object> tempMap = new HashMap<>();
        // 处理模板数据
        if (templates != null && templates.size() > 0) {
            Map<Object, Object> tMap = new HashMap<>(templates.size() - 1);
            templates.forEach((k, v) -> {
                if (!"businessFields".equals(k)) {
                    tMap.put(k, v);
                }
            });
            tempMap.putAll(tMap);
        }

        if (tempMap.size() > 0) {
            this.setComboEdit(view, "currenttemplatenum", JSON.parseObject(JSON.toJSONString(tempMap)));
        } else {
            ComboEdit ocrtemplate = view.getControl("currenttemplatenum");
            ocrtemplate.setComboItems(new ArrayList<>());
        }
    }

}
