/*
 * Gathers, for one message, the assign and cancel records and a set of user ids, alongside the
 * message id, subscriber id and a change category. DynaPermConsumeContext carries one of these in
 * its applyRecord field.
 */
package kd.hr.hrcs.common.model.perm.dyna;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 动态授权申请记录
 */
public class ApplyRecord {

    /**
     * messageId and chgCategory are primitives and read 0 until set, while subscriberId is a Long
     * and stays null until set.
     */
    private long messageId;
    private Long subscriberId;
    private long chgCategory;
    /**
     * These three collections have no setters; callers fill them through the getters, which return
     * the live objects. userSet is a HashSet, so adding the same user id twice keeps one entry.
     */
    private List<AssignRecord> assignRdList = new ArrayList<>(10);
    private List<CancelRecord> cancelRdList = new ArrayList<>(10);
    private Set<Long> userSet = new HashSet<>(16);

    public long getMessageId() {
        return messageId;
    }

    public void setMessageId(long messageId) {
        this.messageId = messageId;
    }

    public Long getSubscriberId() {
        return subscriberId;
    }

    public void setSubscriberId(Long subscriberId) {
        this.subscriberId = subscriberId;
    }

    public long getChgCategory() {
        return chgCategory;
    }

    public void setChgCategory(long chgCategory) {
        this.chgCategory = chgCategory;
    }

    public List<AssignRecord> getAssignRdList() {
        return assignRdList;
    }

    public List<CancelRecord> getCancelRdList() {
        return cancelRdList;
    }

    public Set<Long> getUserSet() {
        return userSet;
    }

    @Override
    public String toString() {
        return "ApplyRecord{messageId=" + messageId + ", subscriberId=" + subscriberId + ", chgCategory=" + chgCategory + ", userSet=" + userSet + ", assignRdList=" + assignRdList + ", cancelRdList=" + cancelRdList + "}";
    }

}
