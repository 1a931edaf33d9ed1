/* Stand-in for the host platform's scheduler: a plan, i.e. when a job runs. */
package kd.bos.schedule.api;

import java.util.Calendar;

public class PlanInfo {

    private String jobId;
    private String number;
    private String name;
    private Calendar startTime;
    private Calendar endTime;
    private String cronExpression;

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setStartTime(Calendar startTime) {
        this.startTime = startTime;
    }

    public Calendar getEndTime() {
        return endTime;
    }

    public void setEndTime(Calendar endTime) {
        this.endTime = endTime;
    }

    public String getCronExpression() {
        return cronExpression;
    }

    public void setCronExpression(String cronExpression) {
        this.cronExpression = cronExpression;
    }
}
