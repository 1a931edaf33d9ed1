/*
 * Drives HRCSBizCommConsumer.onMessage with map messages and a recording MessageAcker, to see
 * which bills get signed and whether each message is acknowledged or denied. Proof apply bills are
 * saved through HRBaseServiceHelper, and a message names a bill by its entity key and id inside a
 * body map.
 */
package kd.hr.hrcs.bussiness.mq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mq.MessageAcker;
import kd.bos.orm.impl.MemoryStore;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

class HRCSBizCommConsumerTest {

    /**
     * Outcome of every acker call, in call order, as "ack:" or "deny:" followed by the message id.
     */
    private final List<String> acks = new ArrayList<>();
    private final MessageAcker acker = new MessageAcker() {
        @Override
        public void ack(String messageId) {
            acks.add("ack:" + messageId);
        }

        @Override
        public void deny(String messageId) {
            acks.add("deny:" + messageId);
        }
    };

    /**
     * Builds the shape the consumer reads: a "body" map holding bizBillKey and billId.
     */
    private static Map<String, Object> message(String billKey, Object billId) {
        Map<String, Object> body = new HashMap<>();
        body.put("bizBillKey", billKey);
        body.put("billId", billId);
        Map<String, Object> message = new HashMap<>();
        message.put("body", body);
        return message;
    }

    @Test
    void proofApplyMessagesAreSignedOnTheirProofBillAndAcked() {
        HRBaseServiceHelper proofs = new HRBaseServiceHelper("hrom_proofapply");
        DynamicObject proof = proofs.generateEmptyDynamicObject();
        proof.set("billno", "PROOF-1");
        Object proofId = proofs.saveOne(proof);
        DynamicObject other = proofs.generateEmptyDynamicObject();
        Object otherId = proofs.saveOne(other);

        // Three messages are sent: one for a proof apply bill, one for a bill of another entity
        // key, and an empty map with no body.
        new HRCSBizCommConsumer().onMessage(message("hrom_proofapply", proofId), "m1", false, acker);
        new HRCSBizCommConsumer().onMessage(message("hrom_other", otherId), "m2", false, acker);
        new HRCSBizCommConsumer().onMessage(new HashMap<>(), "m3", false, acker);

        // Only the hrom_proofapply bill gets sign status "1" and the other bill is untouched, yet
        // all three messages are acknowledged, the empty one included.
        assertEquals("1", proofs.loadSingle(proofId).getString("signstatus"));
        assertNull(proofs.loadSingle(otherId).get("signstatus"));
        assertEquals(List.of("ack:m1", "ack:m2", "ack:m3"), acks);
    }

    @Test
    void aBusinessFailureOfTheServiceDeniesTheMessage() {
        // no proof bill of that id: the signing service refuses it
        new HRCSBizCommConsumer().onMessage(message("hrom_proofapply", MemoryStore.nextId()), "m4", true, acker);

        // A failure of the service ends in deny rather than ack, and nothing else is recorded.
        assertEquals(List.of("deny:m4"), acks);
    }
}
