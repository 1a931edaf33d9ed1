/*
 * Reads queue messages, unwraps the nested "body" map and, when its bizBillKey names the proof
 * application bill, passes the whole original message to a remote proof-signing service. Messages
 * with other bill keys are acknowledged without any action. Messages with no body are logged and
 * acknowledged. A KDBizException leads to a deny instead of an ack.
 */
package kd.hr.hrcs.bussiness.mq;

import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.service.message.HRMessageConsumer;

public class HRCSBizCommConsumer extends HRMessageConsumer {
    private static final String HROM_PROOF_APPLY = "hrom_proofapply";//证明申请单标识
    private static final String BIZ_BILL_KEY = "bizBillKey";
    private static final Log LOG = LogFactory.getLog(HRCSBizCommConsumer.class);

    public HRCSBizCommConsumer() {
    }

    public void onMessage(Object message, String messageId, boolean resend, MessageAcker messageAcker) {
        try {
            Map<String, Object> bodyMap = (Map) message;
            LOG.info("body:{}", bodyMap.toString());
            if (!bodyMap.containsKey("body")) {
                String result = "HRCSBizCommConsumer message body is null";
                LOG.error(result);
                // Acknowledging here drops the message, so it is not redelivered.
                messageAcker.ack(messageId);
                return;
            }

            bodyMap = (Map) bodyMap.get("body");
            String bill = (String) bodyMap.get(BIZ_BILL_KEY);
            String result = null;
            //证明电签消息队列
            if (StringUtils.isNotEmpty(bill) && bill.equals(HROM_PROOF_APPLY)) {
                // The outer message is passed, not the unwrapped body, and the returned string is
                // only logged.
                result = (String) DispatchServiceHelper.invokeBizService("hros", "hrom"
                        , "IProofDocSignConsumerService", "proofSignMessage", new Object[]{message});
                LOG.info("HRCSBizCommConsumer:result={}",result);
            }

            // Reached for every bill key, whether or not it matched.
            messageAcker.ack(messageId);

        } catch (KDBizException exception) {
            LOG.info("HRCSBizCommConsumer An error occurred while processing the message，" + " messageId:{}", messageId);
            LOG.error("HRCSBizCommConsumer An error occurred while processing the message.", exception);
            // Only KDBizException reaches deny; other exceptions propagate from onMessage.
            messageAcker.deny(messageId);
        }
    }
}
