/* Stand-in for the host platform's scheduler: the kind of a job. */
package kd.bos.schedule.api;

public enum JobType {
    BIZ
}
