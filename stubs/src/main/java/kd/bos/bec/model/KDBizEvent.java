/* Stand-in for the host platform's business event center: one published event and its parameters text. */
package kd.bos.bec.model;

public class KDBizEvent {

    private long eventId;
    private long subscriptionId;
    private String eventNumber;
    private String source;
    private String variables;

    public KDBizEvent() {
    }

    public KDBizEvent(String eventNumber, String source) {
        this.eventNumber = eventNumber;
        this.source = source;
    }

    public long getEventId() {
        return eventId;
    }

    public void setEventId(long eventId) {
        this.eventId = eventId;
    }

    public long getSubscriptionId() {
        return subscriptionId;
    }

    public void setSubscriptionId(long subscriptionId) {
        this.subscriptionId = subscriptionId;
    }

    public void setEventNumber(String eventNumber) {
        this.eventNumber = eventNumber;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getVariables() {
        return variables;
    }

    public void setVariables(String variables) {
        this.variables = variables;
    }

    public String getEventNumber() {
        return eventNumber;
    }

    /** The parameters text as the publisher passed it. */
    public String getSource() {
        return source;
    }
}
