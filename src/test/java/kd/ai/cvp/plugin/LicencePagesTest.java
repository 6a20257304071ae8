/*
 * Checks two pages while the licence service reports no licence.
 */
package kd.ai.cvp.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** The licence service refuses: each page ends at its refusal. */
public class LicencePagesTest extends PageTestBase {

    @Test
    public void callDosagePageShowsTheRefusalInsteadOfCounts() {
        // A call record is loaded, yet the page shows only the missing-licence tip.
        loadRows("{\"cvp_api_invoke_info\":[{\"id\":1,\"errorcode\":\"0\",\"status\":\"A\",\"templateid\":101}]}");
        assertEquals(Arrays.asList("tip: 未获取到产品许可，请联系管理员。"), open("cvp_call_dosage", null, null).drain());
    }

    @Test
    public void subscriptionDatePageLeavesTheLabelAsItWas() {
        assertTrue(open("cvp_order_date", null, null).drain().isEmpty());
    }
}
