/*
 * Installs or retires a ServiceConfig on the host's ServiceImpl and announces the change through
 * its RequestBuilder. Kind 0 assigns the config and then sends an event. Any other kind sends an
 * action that carries the config and then clears impl.config. Both paths use the config stored in
 * this task, so kind alone decides whether it is being set or removed.
 */
package app.service;

import action.ActionEvent;

import constants.AppConstants;

import engine.ServiceComponent;
import engine.ServiceConfig;
import engine.ServiceImpl;

import host.ServiceHost;

import network.NetworkState;

import request.EventMessage;
import request.RequestBuilder;
import request.RequestToken;

public final class StateTask implements Runnable {
    public final int kind;
    public final ServiceHost owner;
    public StateTask(ServiceHost host, ServiceConfig serviceConfig, int kind) {
        this.kind = kind;
        this.owner = host;
        this.request = serviceConfig;
    }
    public final ServiceConfig request;

    @Override
    public final void run() {
        int i = this.kind;
        ServiceHost host = this.owner;
        switch (i) {
            case 0: {
                host.getClass();
                int version = AppConstants.version;
                ServiceComponent component = host.component;
                ServiceConfig config = this.request;
                ServiceImpl impl = component.impl;
                // The config is assigned before send, so anything the send triggers already sees
                // it.
                impl.config = config;
                RequestBuilder builder = impl.requests;
                RequestToken token = builder.currentToken();
                builder.send(token, 1015, new EventMessage(0));
                return;
            }
            default: {
                ServiceConfig config = this.request;
                // Entering the config's monitor also makes writes other threads made while holding
                // it visible here. A null config throws NullPointerException at this point.
                host.getClass();
                // waits until no other thread holds the config's lock
                synchronized (config) {
                }
                ServiceComponent component = host.component;
                int version = AppConstants.version;
                ServiceImpl impl = component.impl;
                RequestBuilder builder = impl.requests;
                // Unlike kind 0, this path takes its token from tokenFor on the current
                // NetworkState and passes both token and config into the ActionEvent.
                RequestToken token = builder.tokenFor((NetworkState) builder.stateHolder.value);
                builder.send(token, 1020, new ActionEvent(token, config, 13));
                // The config is cleared only after send returns, so it is still set while the
                // event is dispatched. If send throws, it stays set.
                impl.config = null;
                return;
            }
        }
    }
}
