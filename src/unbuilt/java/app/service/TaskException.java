/*
 * A checked exception that wraps a cause together with the Source it concerns.
 */
package app.service;

import common.Source;

public final class TaskException extends Exception {

    public final Source source;

    public TaskException(Exception exc, Source source) {
        super(exc);
        this.source = source;
    }
}
