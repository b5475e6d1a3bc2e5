package pl.pelritec.procertum.util.tasks.sigver;

import java.util.EnumMap;
import java.util.Map;

import pl.pelritec.procertum.util.tasks.Status;
import pl.pelritec.procertum.util.tasks.exceptions.TaskStatusRequirementException;

/**
 * Lista kontrolna krokow weryfikacji podpisu: kazdy krok ma stan (Status). Krok nie zapisany
 * na liscie ma stan null.
 */
public class SigVerCheckList {

    private final Map<SigVerTask, Status> tasks = new EnumMap<SigVerTask, Status>(SigVerTask.class);

    public SigVerCheckList() {
    }

    /**
     * Zapisuje podane kroki ze stanem TODO (takze te, ktore mialy juz inny stan).
     */
    public synchronized void putTasks(SigVerTask... pTasks) {
        for (SigVerTask task : pTasks) {
            tasks.put(task, Status.TODO);
        }
    }

    /**
     * Ustawia stan kroku.
     */
    public synchronized void putTask(SigVerTask task, Status status) {
        tasks.put(task, status);
    }

    /**
     * Zwraca stan kroku albo null, gdy krok nie jest na liscie.
     */
    public synchronized Status getTaskInfo(SigVerTask task) {
        return tasks.get(task);
    }

    /**
     * Sprawdza, czy kazdy z podanych krokow ma zadany stan.
     *
     * @throws TaskStatusRequirementException dla pierwszego kroku o innym stanie
     */
    public synchronized void require(Status status, SigVerTask... pTasks) throws TaskStatusRequirementException {
        for (SigVerTask task : pTasks) {
            Status actual = tasks.get(task);
            if (actual != status) {
                throw new TaskStatusRequirementException(task, status, actual);
            }
        }
    }

    @Override
    public synchronized String toString() {
        return tasks.toString();
    }
}
