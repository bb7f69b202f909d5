/*
 * Callbacks for a run's success, each progress output line, and errors.
 */
package unnamed;

public interface ProcessListener extends OutputListener {
    void onSuccess(String message);

    void onProgressOutput(String message);

    void onError(String message);
}
