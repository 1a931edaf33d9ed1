/* Stand-in for the workflow engine (a whole other program): an open task with its participants. */
package kd.bos.workflow.engine.task;

import java.util.ArrayList;
import java.util.List;

public class TaskInfo {

    private final Long id;
    private final List<Long> participants = new ArrayList<>();

    public TaskInfo(Long id, List<Long> participants) {
        this.id = id;
        this.participants.addAll(participants);
    }

    public Long getId() {
        return id;
    }

    public List<Long> getParticipants() {
        return participants;
    }
}
