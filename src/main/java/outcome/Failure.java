/*
 * The failed outcome of a call whose throwable was captured instead of rethrown.
 */
package outcome;

public final class Failure {

    public final Throwable exception;

    public Failure(Throwable exception) {
        this.exception = exception;
    }
}
