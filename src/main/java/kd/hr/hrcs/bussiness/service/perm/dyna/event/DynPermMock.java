/*
 * Two static entry points, each parsing a fixed change-record effect message into an EntityEvent
 * and running it synchronously through a new DynaPermEventPlugin, so the whole handling path can
 * be triggered by hand.
 */
package kd.hr.hrcs.bussiness.service.perm.dyna.event;

import kd.bos.bec.model.EntityEvent;
import kd.bos.dataentity.serialization.SerializationUtils;

public class DynPermMock {

    public static void testRuZhi() {
        // The message carries a single business key, so it passes the plugin's one-key check;
        // source is itself a JSON string, which is why its quotes are escaped twice.
        String msg = "{\"eventId\":2195651395208679424,\"eventNumber\":\"hpfs_chgrecord.effect\",\"source\":\"[{\\\"businesskey\\\":2229841777303520256,\\\"employee\\\":{\\\"empnumber\\\":\\\"hlj2025060401\\\",\\\"name\\\":\\\"hlj2025060401\\\",\\\"id\\\":2229841891480864768}}]\",\"entityNumber\":\"hpfs_chgrecord\",\"businesskeys\":[\"2229841777303520256\"],\"operation\":\"effect\"}";
        EntityEvent kdBizEvent = SerializationUtils.fromJsonString(msg, EntityEvent.class);
        new DynaPermEventPlugin().handleEvent(kdBizEvent);
    }

    public static void testJianZhi() {
        String msg = "{\"eventId\":2195651395208679424,\"eventNumber\":\"hpfs_chgrecord.effect\",\"source\":\"[{\\\"businesskey\\\":2235803706123645952,\\\"employee\\\":{\\\"empnumber\\\":\\\"hlj2025061203\\\",\\\"name\\\":\\\"hlj2025061203\\\",\\\"id\\\":2235680318768080896}}]\",\"entityNumber\":\"hpfs_chgrecord\",\"businesskeys\":[\"2235803706123645952\"],\"operation\":\"effect\"}";
        EntityEvent kdBizEvent = SerializationUtils.fromJsonString(msg, EntityEvent.class);
        new DynaPermEventPlugin().handleEvent(kdBizEvent);
    }

}
