/*
 * Carries an owner, an argument and a timestamp, and dispatches on kind. Kind 0 treats the owner
 * as a ServiceHost and sends a result event. Every other kind passes owner, argument and time to
 * the service class's static runTask.
 */
package app.service;

import constants.AppConstants;

import engine.ServiceImpl;

import host.ServiceHost;

import request.RequestBuilder;
import request.RequestToken;
import request.ResultEvent;

import support.TaskCallback;

import android.content.Context;

import online.dortevex.sixtube.SixTubeService;

public final class ServiceTask implements Runnable {
    public final int kind;
    public final Object owner;
    public ServiceTask(Object owner, Object arg, long timestamp, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.arg = arg;
        this.timestamp = timestamp;
    }
    public final Object arg;
    public final long timestamp;

    @Override
    public final void run() {
        int i = this.kind;
        Object owner = this.owner;
        Object arg = this.arg;
        long time = this.timestamp;
        switch (i) {
            case 0:
                ServiceHost host = (ServiceHost) owner;
                host.getClass();
                int version = AppConstants.version;
                ServiceImpl impl = host.component.impl;
                RequestBuilder builder = impl.requests;
                RequestToken token = builder.currentToken();
                // The same token goes both to send and into the ResultEvent payload, along with
                // arg and time.
                builder.send(token, 26, new ResultEvent(token, arg, time));
                // This is a reference comparison. Listeners get callback 25 under code 26 only
                // when arg is the very object held in currentTarget, and only after the result has
                // been sent.
                if (impl.currentTarget == arg) {
                    TaskCallback callback = new TaskCallback(25);
                    impl.listeners.post(26, callback);
                    return;
                }
                return;
            default:
                // The casts throw ClassCastException unless owner is a Context and arg is an
                // instance of the service class.
                SixTubeService.runTask((Context) owner, (SixTubeService) arg, time);
                return;
        }
    }
}
