/*
 * Starts the backend stand-in (BackendServer) in the test JVM, on a free port of 127.0.0.1, before
 * the first test runs, and sets the "backend.url" setting to it, so that the clients' base URLs,
 * read when their classes load, point at it in every test. Registered with Surefire in pom.xml.
 */
package backend;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

public class BackendListener extends RunListener {

    @Override
    public void testRunStarted(Description description) throws Exception {
        BackendServer.startForJvm();
    }
}
