package sites;

import java.util.Map;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * For surefire (pom.xml): ends a test JVM that still runs after timeLimitInSeconds, with a thread dump, so that a hung
 * test fails the run. Surefire's forkedProcessTimeoutInSeconds sends its fork a "KILL" that the fork, which looks
 * for "kill", takes for a thread dump request only: the fork runs on and the run waits for ever.
 */
public class TimeLimit extends RunListener {
    @Override
    public void testRunStarted(Description description) {
        Thread limit = new Thread(() -> {
            try {
                Thread.sleep(Long.getLong("timeLimitInSeconds") * 1000);
            } catch (InterruptedException e) {
                return;
            }
            System.err.println("Test JVM ended after " + Long.getLong("timeLimitInSeconds") + " s; its threads:");
            for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
                System.err.println("\"" + t.getKey().getName() + "\" " + t.getKey().getState());
                for (StackTraceElement e : t.getValue()) System.err.println("\tat " + e);
            }
            try {
                Thread.sleep(2000); // surefire passes the output on
            } catch (InterruptedException e) {
            }
            Runtime.getRuntime().halt(1);
        }, "time limit");
        limit.setDaemon(true);
        limit.start();
    }
}
