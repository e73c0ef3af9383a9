/*
 * Declares start and stop hooks, plus a shared Companion constant built as ValueFactory(1).
 */
package app.service;

import factory.ValueFactory;

public interface ConnectionCallback {

    public static final ValueFactory Companion = new ValueFactory(1);

    void onStart();

    void onStop();
}
