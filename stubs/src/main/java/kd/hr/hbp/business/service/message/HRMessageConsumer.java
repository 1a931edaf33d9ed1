/* Stand-in for the HR base layer: the base of a message-queue consumer, to which the broker hands each message. */
package kd.hr.hbp.business.service.message;

import kd.bos.mq.MessageAcker;

public abstract class HRMessageConsumer {

    public abstract void onMessage(Object message, String messageId, boolean resend, MessageAcker acker);
}
