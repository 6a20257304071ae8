/*
 * Exercises the OCR plan form end to end: opening saved or copied plans, the classifier switch,
 * choosing and switching templates, row edits, saving with its checks, toolbar items and closing.
 * Most tests build a plan with newPlan or savedPlan and change fields through set and setRow. They
 * then compare what the view showed and what Store holds afterwards.
 */
package kd.ai.cvp.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.FormView;
import kd.bos.host.SessionHost;
import kd.bos.host.Store;

public class OcrPlanPluginTest extends PageTestBase {

    /**
     * The recognition fields of template 101 in row order, as listed by the recfiled column of the
     * entry.
     */
    private static final String INVOICE_ROWS = "[发票号码, 开票日期, 开票时间, 明细.品名, 明细.单价]";

    private static List<String> click(FormView view, String item) {
        // Clicks a toolbarap item and returns what the view showed for it.
        SessionHost.click(view, "toolbarap", item);
        return view.drain();
    }

    private static String rows(FormView view, String field) {
        // Joins one entry column row by row, giving text such as [billno, ] in which an unset cell
        // is empty.
        return view.getModel().getEntryEntity("entryentity").stream().map(row -> row.getString(field))
                .collect(Collectors.toList()).toString();
    }

    private static Object planId(FormView view) {
        return view.getModel().getDataEntity().getPkValue();
    }

    /** A saved plan over template 101 with its first row mapped to billno. */
    private static FormView savedPlan(String number) {
        // Maps only row 1 and asserts that the save succeeded, so every caller starts from a
        // stored plan.
        FormView view = newPlan(number, 101L);
        setRow(view, "businessfiled", 1, "billno");
        assertEquals(Arrays.asList("success: 保存成功"), click(view, "saveplan"));
        return view;
    }

    private static List<String> configTemplates(Object planId) {
        // Sorted so that the comparison does not depend on store order.
        return Store.rows("cvp_plan_config").stream().filter(row -> planId.equals(row.get("plannumber")))
                .map(row -> row.getString("templatenumber")).sorted().collect(Collectors.toList());
    }

    @Test
    public void openSavedPlanFillsCombosAndDropsFieldsTheTemplateNoLongerHas() {
        Object id = planId(savedPlan("P1"));
        // Template 101 is reloaded with a single recognition field, so on open the saved rows for
        // its other fields must be dropped.
        loadRows("{\"cvp_template\":[{\"id\":101,\"name\":\"发票模板\",\"temptageinfo\":"
                + "\"{\\\"distinguishPos\\\":{\\\"recognitionArea\\\":[{\\\"fieldName\\\":\\\"发票号码\\\"}],\\\"table\\\":[]}}\"}]}");
        FormView view = open("cvp_plan", null, id);
        List<String> shown = view.drain();
        assertTrue(shown.toString(), shown.contains("combo currenttemplatenum: [101=发票模板]"));
        assertTrue(shown.toString(), shown.contains("combo recfiled: [发票号码=发票号码]"));
        // The current template is restored from the saved config, and the distinguishFields in the
        // templateconfig value shrink to the one remaining field.
        assertEquals("101", view.getModel().getValue("currenttemplatenum"));
        assertEquals("[发票号码]", rows(view, "recfiled"));
        assertEquals("[billno]", rows(view, "businessfiled"));
        assertEquals(Arrays.asList("发票号码"), JSON.parseObject((String) view.getModel().getValue("templateconfig"))
                .getJSONObject("101").getJSONArray("distinguishFields"));
    }

    @Test
    public void copyGetsANewNumber() {
        Object id = planId(savedPlan("P1"));
        // Opening with iscopy set must replace the number with OCRPLAN- followed by 13 digits.
        FormView copy = open("cvp_plan", null, id, "iscopy", true);
        String number = (String) copy.getModel().getValue("number");
        assertTrue(number, number.matches("OCRPLAN-\\d{13}"));
    }

    @Test
    public void useClassifierSwitchesTheEnabledControlAndTakesTheClassifiersTemplates() {
        FormView view = open("cvp_plan", null, null);
        // A new plan starts with the classifier disabled and template choice enabled;
        // useclassifier flips both.
        assertEquals(Arrays.asList("enable classifier: false", "enable choosetemplatebase: true"), view.drain());
        set(view, "businessobject", "demo_bill");
        List<String> shown = set(view, "useclassifier", true);
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("enable classifier: true", "enable choosetemplatebase: false")));
        shown = set(view, "classifier", 201L);
        // Choosing classifier 201 fills the current-template list with templates 101 and 102, and
        // fills the rows with 101's fields.
        assertTrue(shown.toString(), shown.contains("combo currenttemplatenum: [101=发票模板, 102=合同模板]"));
        assertEquals(INVOICE_ROWS, rows(view, "recfiled"));
    }

    @Test
    public void aClassifierNotInStatusCKeepsTheTemplatesOfTheSavedConfig() {
        String config = "\"{\\\"102\\\":{\\\"name\\\":\\\"合同模板\\\",\\\"value\\\":[{\\\"合同编号\\\":\\\"billno\\\"}],"
                + "\\\"distinguishFields\\\":[\\\"合同编号\\\",\\\"合同金额\\\"]}}\"";
        // Two plans share one saved config for template 102 but use classifiers 201 and 202; 202
        // is loaded with status B.
        loadRows("{\"cvp_cls_info\":[{\"id\":202,\"status\":\"B\",\"template_infos\":[{\"included_template\":101},{\"included_template\":102}]}],"
                + "\"cvp_plan\":[{\"id\":901,\"number\":\"C1\",\"useclassifier\":true,\"classifier\":201,\"templateconfig\":" + config + "},"
                + "{\"id\":902,\"number\":\"C2\",\"useclassifier\":true,\"classifier\":202,\"templateconfig\":" + config + "}]}");
        List<String> statusC = open("cvp_plan", null, 901L).drain();
        assertTrue(statusC.toString(), statusC.contains("combo currenttemplatenum: [101=发票模板, 102=合同模板]"));
        List<String> statusB = open("cvp_plan", null, 902L).drain();
        // Per the test name, a classifier not in status C leaves the list to the saved config,
        // which here holds only 102.
        assertTrue(statusB.toString(), statusB.contains("combo currenttemplatenum: [102=合同模板]"));
    }

    @Test
    public void businessObjectFieldsOfTheListedTypesBecomeTheBusinessFieldItems() {
        FormView view = open("cvp_plan", null, null);
        set(view, "businessobject", "demo_bill");
        // Choosing the business object caches its field map under bizEntityObjKeys, which closing
        // the page removes.
        assertNotNull(view.getPageCache().getBigObject("bizEntityObjKeys"));
        // The business field list shows referenced and entry fields as dotted keys, such as
        // customer.name and items.price.
        List<String> shown = set(view, "choosetemplatebase", Arrays.asList(101L));
        // the boolean field "approved" (type 16) is left out
        assertTrue(shown.toString(), shown.contains("combo businessfiled: [billno=单据编号, amount=金额, bizdate=业务日期, "
                + "customer.name=客户, items.itemname=品名, items.price=单价]"));
    }

    @Test
    public void choosingTemplatesGivesOneRowPerRecognitionField() {
        FormView view = newPlan("P1", 101L, 102L);
        // The first chosen template becomes current and gets one unmapped row per recognition
        // field.
        assertEquals("101", view.getModel().getValue("currenttemplatenum"));
        assertEquals(INVOICE_ROWS, rows(view, "recfiled"));
        assertEquals("[, , , , ]", rows(view, "businessfiled"));
    }

    @Test
    public void switchingTemplateKeepsTheOldRowsAndShowsTheirProblems() {
        FormView view = newPlan("P1", 101L, 102L);
        List<String> shown = set(view, "currenttemplatenum", "102");
        // Leaving 101 with no business field mapped produces a tip, yet its rows are kept for
        // later.
        assertEquals("tip: 【发票模板】模板未配置任何业务字段，请关联配置。", shown.get(0));
        assertEquals("[合同编号, 合同金额]", rows(view, "recfiled"));
        setRow(view, "businessfiled", 1, "billno");
        assertFalse(set(view, "currenttemplatenum", "101").stream().anyMatch(s -> s.startsWith("tip")));
        assertEquals(INVOICE_ROWS, rows(view, "recfiled"));
        set(view, "currenttemplatenum", "102");
        // Row 1, mapped to billno while 102 was current, comes back when 102 is chosen again.
        assertEquals("[billno, ]", rows(view, "businessfiled"));
        // the user adds a row and leaves its recognition field empty
        view.getModel().batchCreateNewEntryRow("entryentity", 1);
        // An added row without a recognition field produces a tip when the user leaves 102, and
        // the row is still there afterwards.
        assertTrue(set(view, "currenttemplatenum", "101").contains("tip: 【合同模板】模板中存在未配置识别字段的空行，请关联配置或删除该行。"));
        set(view, "currenttemplatenum", "102");
        assertEquals("[合同编号, 合同金额, ]", rows(view, "recfiled"));
    }

    @Test
    public void editingARowTipsOnAnEmptyRecognitionFieldAndOnADuplicateBusinessField() {
        FormView view = newPlan("P1", 101L);
        // Clearing the recognition field of row 5 gives a tip, and row 5 is then refilled with its
        // previous value.
        assertEquals(Arrays.asList("tip: 字段映射中，识别字段不允许为空，请填写后再试。"), setRow(view, "recfiled", 5, ""));
        setRow(view, "recfiled", 5, "明细.单价");
        assertTrue(setRow(view, "businessfiled", 1, "billno").isEmpty());
        // Mapping row 2 to billno, which row 1 already uses, gives the duplicate tip naming row 2.
        assertEquals(Arrays.asList("tip: 检测到【发票模板】模板中第【2】行，不允许配置多个识别字段映射到相同的业务字段，请重新修改。"),
                setRow(view, "businessfiled", 2, "billno"));
    }

    @Test
    public void saveInsertsThePlanWithItsConfigRowsAndWritesTheDtsConfig() throws InterruptedException {
        FormView view = savedPlan("P1");
        Object id = planId(view);
        // The saved plan receives a non-zero id, and its templatenumber column holds 1 with one
        // template chosen.
        assertNotEquals(0L, id);
        DynamicObject saved = Store.row("cvp_plan", id);
        assertEquals(1, saved.get("templatenumber"));
        assertEquals(Arrays.asList("101"), configTemplates(id));
        // Saving again must still leave a single DTS row for the plan; background tasks are
        // awaited before the store is read.
        assertEquals(Arrays.asList("success: 保存成功"), click(view, "saveplan"));
        SessionHost.awaitBackgroundTasks();
        List<DynamicObject> dts = Store.rows("cvp_dts_config");
        assertEquals(1, dts.size());
        assertEquals(id, dts.get(0).get("planid"));
        assertEquals("demo_bill", dts.get(0).get("entitynumber"));
    }

    @Test
    public void saveOfASavedPlanDeletesRemovedTemplatesRowsAndInsertsNewOnes() {
        Object id = planId(savedPlan("P1"));
        FormView view = open("cvp_plan", null, id);
        set(view, "choosetemplatebase", Arrays.asList(102L));
        setRow(view, "businessfiled", 2, "amount");
        // Replacing template 101 with 102 must delete 101's config row, add one for 102 and keep a
        // single plan row.
        assertEquals(Arrays.asList("success: 保存成功"), click(view, "saveplan"));
        assertEquals(Arrays.asList("102"), configTemplates(id));
        assertEquals(1, Store.rows("cvp_plan").size());
    }

    @Test
    public void saveOfASavedPlanUpdatesTheConfigRowsOfKeptTemplates() {
        Object id = planId(savedPlan("P1"));
        FormView view = open("cvp_plan", null, id);
        setRow(view, "businessfiled", 2, "bizdate");
        assertEquals(Arrays.asList("success: 保存成功"), click(view, "saveplan"));
        List<DynamicObject> configs = Store.rows("cvp_plan_config");
        assertEquals(1, configs.size());
        // The kept template keeps one config row, whose JSON now maps 开票日期 to bizdate.
        assertTrue(configs.get(0).getString("templateconfig"), configs.get(0).getString("templateconfig").contains("{\"开票日期\":\"bizdate\"}"));
    }

    @Test
    public void saveChecksTheNumberTheCurrentTemplateAndOtherPlans() {
        // An empty number is refused, and P0 with no template chosen gets the tip to pick a
        // current template.
        FormView noNumber = newPlan("", 101L);
        setRow(noNumber, "businessfiled", 1, "billno");
        assertTrue(click(noNumber, "saveplan").toString().contains("编码不能为空,请输入。"));
        assertEquals(Arrays.asList("tip: P0请先选择“当前模板名称”并添加关联配置后再保存。"),
                click(newPlan("P0"), "saveplan"));
        savedPlan("P1");
        // P1 on demo_bill gets only the number tip, so the number check comes before the
        // business-object check that refuses P2.
        FormView sameNumber = newPlan("P1", 102L);
        setRow(sameNumber, "businessfiled", 1, "billno");
        assertEquals(Arrays.asList("tip: P1编码已经存在,请重新输入。"), click(sameNumber, "saveplan"));
        FormView sameObject = newPlan("P2", 102L);
        setRow(sameObject, "businessfiled", 1, "billno");
        assertEquals(Arrays.asList("tip: 该业务对象【采购单】已配置方案,请重新选择。"), click(sameObject, "saveplan"));
        assertEquals(1, Store.rows("cvp_plan").size());
    }

    @Test
    public void saveChecksTheMappingOfEveryTemplate() {
        FormView view = newPlan("P1", 101L, 102L);
        // With both templates unmapped, a single tip names both of them.
        assertEquals(Arrays.asList("tip: 【发票模板】、【合同模板】模板未配置任何业务字段，请关联配置。"), click(view, "saveplan"));
        setRow(view, "businessfiled", 1, "billno");
        setRow(view, "businessfiled", 2, "billno");
        // Mapping rows 1 and 2 of 101 to billno gives two tips, which are sorted before comparing.
        assertEquals(Arrays.asList("tip: 【合同模板】模板未配置任何业务字段，请关联配置。",
                "tip: 检测到【发票模板】模板中存在业务字段【单据编号】对应多条识别字段，请进行修改后保存。"),
                click(view, "saveplan").stream().sorted().collect(Collectors.toList()));
        set(view, "currenttemplatenum", "102");
        setRow(view, "businessfiled", 1, "amount");
        // Once 102 maps a field, only 101's duplicate remains, now reported without the field
        // name.
        assertEquals(Arrays.asList("tip: 检测到【发票模板】模板中存在一条业务字段对应多条识别字段，请进行修改后保存。"),
                click(view, "saveplan"));
        // None of the failed saves stores a plan.
        assertTrue(Store.rows("cvp_plan").isEmpty());
    }

    @Test
    public void otherToolbarItemsDoNothingAndAnUnknownOneIsTipped() {
        FormView view = newPlan("P1", 101L);
        // tb_new, tb_del, quit and refreshplan are accepted without output, while publish gets the
        // unknown-operation tip.
        for (String item : Arrays.asList("tb_new", "tb_del", "quit", "refreshplan")) {
            assertTrue(item, click(view, item).isEmpty());
        }
        assertEquals(Arrays.asList("tip: 操作不存在"), click(view, "publish"));
    }

    @Test
    public void closeRemovesTheCachedFieldMap() {
        FormView view = newPlan("P1", 101L);
        SessionHost.close(view);
        // Closing the page clears the cached field map.
        assertNull(view.getPageCache().getBigObject("bizEntityObjKeys"));
    }
}
