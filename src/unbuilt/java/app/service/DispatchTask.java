/*
 * Sends one fixed request through the host's RequestBuilder when run, and kind chooses which one.
 * Each overloaded constructor sets a constant kind, except the Serializable overload, which takes
 * kind from its int argument. run walks host.component.impl.requests, obtains a token, and calls
 * send with the code and event object for that kind.
 */
package app.service;

import common.Source;

import constants.AppConstants;

import engine.ServiceEvent;
import engine.ServiceImpl;

import host.ServiceHost;

import network.NetworkState;

import request.CommandEvent;
import request.EventMessage;
import request.RequestBuilder;
import request.RequestToken;

import java.io.Serializable;

public final class DispatchTask implements Runnable {
    public final int kind;
    public final ServiceHost target;
    /**
     * Each of these overloads stores only the host and a constant kind: this one 4, (int, long) 1,
     * (long, int) 2 and (String, long, long) 0.
     */
    public DispatchTask(ServiceHost host, Source source, ServiceEvent event) {
        this.kind = 4;
        this.target = host;
    }
    public DispatchTask(ServiceHost host, int i, long j) {
        this.kind = 1;
        this.target = host;
    }
    public DispatchTask(ServiceHost host, long j, int i) {
        this.kind = 2;
        this.target = host;
    }
    public DispatchTask(ServiceHost host, String str, long j, long j2) {
        this.kind = 0;
        this.target = host;
    }

    /**
     * This is the only constructor that can produce kind 3 or any value outside 0 to 4. Any such
     * other value runs the default branch.
     */
    public DispatchTask(ServiceHost target, Serializable s, int i) {
        this.kind = i;
        this.target = target;
    }

    @Override
    public final void run() {
        int i = this.kind;
        ServiceHost host = this.target;
        switch (i) {
            case 0: {
                // getClass() throws NullPointerException here when the host is null, before any
                // request is sent. Every branch begins the same way.
                host.getClass();
                int version = AppConstants.version;
                RequestBuilder builder = host.component.impl.requests;
                RequestToken token = builder.currentToken();
                builder.send(token, 1016, new EventMessage(3));
                return;
            }
            case 1: {
                host.getClass();
                int version = AppConstants.version;
                RequestBuilder builder = host.component.impl.requests;
                // Cases 1 and 2 take their token from tokenFor on stateHolder.value cast to
                // NetworkState, so a value of another type fails with ClassCastException. The
                // other cases use currentToken().
                RequestToken token = builder.tokenFor((NetworkState) builder.stateHolder.value);
                builder.send(token, 1018, new CommandEvent(14));
                return;
            }
            case 2: {
                host.getClass();
                int version = AppConstants.version;
                RequestBuilder builder = host.component.impl.requests;
                RequestToken token = builder.tokenFor((NetworkState) builder.stateHolder.value);
                builder.send(token, 1021, new CommandEvent(21));
                return;
            }
            case 3: {
                host.getClass();
                int version = AppConstants.version;
                RequestBuilder builder = host.component.impl.requests;
                RequestToken token = builder.currentToken();
                builder.send(token, 1030, new CommandEvent(4));
                return;
            }
            case 4: {
                host.getClass();
                int version = AppConstants.version;
                ServiceImpl impl = host.component.impl;
                // Case 4 also null-checks impl on its own before reading requests from it.
                impl.getClass();
                RequestBuilder builder = impl.requests;
                RequestToken token = builder.currentToken();
                builder.send(token, 1017, new CommandEvent(25));
                return;
            }
            // Negative kinds and kinds above 4 land here and send code 1019.
            default: {
                host.getClass();
                int version = AppConstants.version;
                RequestBuilder builder = host.component.impl.requests;
                RequestToken token = builder.currentToken();
                builder.send(token, 1019, new CommandEvent(13));
                return;
            }
        }
    }
}
