/*
 * Serializable callback, invoked with no arguments, that signals a finished task.
 */
package in.dorsanex.effortplus.interfaces;

import java.io.Serializable;

public interface TaskCompletionListener extends Serializable {
    void onTaskDone();
}
