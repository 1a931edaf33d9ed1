/* Stand-in for the host platform's message queue: how a consumer confirms or refuses a message. */
package kd.bos.mq;

public interface MessageAcker {

    void ack(String messageId);

    void deny(String messageId);
}
