package kd.hr.hrcs.bussiness.mq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.bos.mq.MessageAcker;
import kd.bos.servicehelper.DispatchServiceHelper;

class HRCSBizCommConsumerTest {

    private final List<String> acks = new ArrayList<>();
    private final List<Object> relayed = new ArrayList<>();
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

    @AfterEach
    void unregister() {
        DispatchServiceHelper.register("hrom", "IProofDocSignConsumerService", null);
    }

    private static Map<String, Object> message(String billKey) {
        Map<String, Object> body = new HashMap<>();
        body.put("bizBillKey", billKey);
        body.put("billId", 7L);
        Map<String, Object> message = new HashMap<>();
        message.put("body", body);
        return message;
    }

    @Test
    void proofApplyMessagesReachTheProofSigningServiceWholeAndAreAcked() {
        DispatchServiceHelper.register("hrom", "IProofDocSignConsumerService", (method, args) -> {
            relayed.add(method);
            relayed.add(args[0]);
            return "ok";
        });
        Map<String, Object> proof = message("hrom_proofapply");

        new HRCSBizCommConsumer().onMessage(proof, "m1", false, acker);
        new HRCSBizCommConsumer().onMessage(message("hrom_other"), "m2", false, acker);
        new HRCSBizCommConsumer().onMessage(new HashMap<>(), "m3", false, acker);

        assertEquals(2, relayed.size());
        assertEquals("proofSignMessage", relayed.get(0));
        assertSame(proof, relayed.get(1));
        assertEquals(List.of("ack:m1", "ack:m2", "ack:m3"), acks);
    }

    @Test
    void aBusinessFailureOfTheServiceDeniesTheMessage() {
        DispatchServiceHelper.register("hrom", "IProofDocSignConsumerService", (method, args) -> {
            throw new KDBizException("sign failed");
        });

        new HRCSBizCommConsumer().onMessage(message("hrom_proofapply"), "m4", true, acker);

        assertEquals(List.of("deny:m4"), acks);
        assertTrue(relayed.isEmpty());
    }
}
