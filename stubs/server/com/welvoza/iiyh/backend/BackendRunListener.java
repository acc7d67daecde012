// Brings the backend stand-in (BackendServer) up in the test JVM: surefire creates this listener before the tests run.
package com.welvoza.iiyh.backend;

import org.junit.runner.notification.RunListener;

public class BackendRunListener extends RunListener {
    public BackendRunListener() {
        BackendServer.startOnce();
    }
}
