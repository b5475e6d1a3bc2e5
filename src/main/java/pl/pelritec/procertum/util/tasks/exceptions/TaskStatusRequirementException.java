/*
 * Reports that a task lacks the status a check requires. SigVerCheckList.require throws it for the
 * first mismatching step, passing the step, the required status and the actual one. The actual
 * status is null for a step that was never put on the list.
 */
package pl.pelritec.procertum.util.tasks.exceptions;

/**
 * Wyjatek zglaszany, gdy wymagane zadanie nie ma oczekiwanego stanu.
 */
public class TaskStatusRequirementException extends Exception {

    private static final long serialVersionUID = 1L;

    private final Object task;
    private final Object requiredStatus;
    private final Object actualStatus;

    public TaskStatusRequirementException(Object task, Object requiredStatus, Object actualStatus) {
        super("Task " + task + " has status " + actualStatus + ", required " + requiredStatus);
        this.task = task;
        this.requiredStatus = requiredStatus;
        this.actualStatus = actualStatus;
    }

    public Object getTask() {
        return task;
    }

    public Object getRequiredStatus() {
        return requiredStatus;
    }

    public Object getActualStatus() {
        return actualStatus;
    }
}
