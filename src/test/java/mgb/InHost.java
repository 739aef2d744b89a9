/*
 * Runs a JUnit test class in a child JVM and relays its results to the parent's notifier. The
 * parent starts the child with mgb.jar at the front of the class path and passes the mgb.*
 * properties on. The child's main runs the class under JUnitCore and prints one marked line per
 * event. The parent's run turns each marked line back into started, failed or finished events and
 * echoes every other line unchanged.
 */
package mgb;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.runner.Description;
import org.junit.runner.JUnitCore;
import org.junit.runner.notification.Failure;
import org.junit.runner.notification.RunListener;
import org.junit.runner.notification.RunNotifier;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.InitializationError;

/**
 * Runs a test class in a child JVM whose class path starts with the MIDlet jar, as the README's
 * start command has it: in the test JVM Surefire's own jars come first, and MGB would read their
 * manifest. The child reports each test back on its standard output.
 */
public class InHost extends BlockJUnit4ClassRunner {
    /**
     * The trailing space separates the marker from the event word that follows it.
     */
    static final String MARK = "mgb-test ";

    public InHost(Class<?> type) throws InitializationError {
        super(type);
    }

    @Override
    public void run(RunNotifier notifier) {
        // The child is started with mgb.child=true, so it runs the tests itself here instead of
        // starting yet another JVM.
        if (Boolean.getBoolean("mgb.child")) {
            super.run(notifier);
            return;
        }
        try {
            List<String> command = new ArrayList<>();
            command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
            command.add("-Dmgb.child=true");
            command.add("-Djava.awt.headless=true");
            // Host.child reads these same three properties inside the child, so they must be
            // passed on.
            for (String name : new String[] {"mgb.jar", "mgb.stubs", "mgb.lib"}) {
                command.add("-D" + name + "=" + System.getProperty(name));
            }
            command.add("-cp");
            command.add(System.getProperty("mgb.jar") + File.pathSeparator + System.getProperty("java.class.path"));
            command.add(InHost.class.getName());
            command.add(getTestClass().getName());
            // Standard error is merged into standard output, so this one reader drains both
            // streams.
            Process child = new ProcessBuilder(command).redirectErrorStream(true).start();
            BufferedReader out = new BufferedReader(new InputStreamReader(child.getInputStream(), "UTF-8"));
            StringBuilder trace = new StringBuilder();
            String line;
            while ((line = out.readLine()) != null) {
                if (!line.startsWith(MARK)) {
                    System.out.println(line);
                    continue;
                }
                // A line such as "mgb-test failed name" splits into the event word and the test's
                // display name. For a trace event the rest is a line of the trace, and the result
                // of find is not used.
                String[] event = line.substring(MARK.length()).split(" ", 2);
                Description test = find(event[1]);
                if (event[0].equals("trace")) {
                    trace.append(event[1]).append('\n');
                } else if (event[0].equals("started")) {
                    notifier.fireTestStarted(test);
                } else if (event[0].equals("failed")) {
                    // The child prints every trace line of a failure before its failed line, so
                    // the buffer holds exactly that failure's trace. Clearing it keeps the next
                    // failure's trace separate.
                    notifier.fireTestFailure(new Failure(test, new AssertionError(trace.toString())));
                    trace.setLength(0);
                } else {
                    notifier.fireTestFinished(test);
                }
            }
            // The loop ends when the child's output closes. The child must then exit within a
            // minute with status 0, or it is killed and the whole class is reported as failed.
            if (!child.waitFor(1, TimeUnit.MINUTES) || child.exitValue() != 0) {
                child.destroyForcibly();
                notifier.fireTestFailure(new Failure(getDescription(), new AssertionError("the test JVM failed")));
            }
        } catch (Exception e) {
            notifier.fireTestFailure(new Failure(getDescription(), e));
        }
    }

    /**
     * Falls back to the class's own description when no test has that display name.
     */
    private Description find(String name) {
        for (Description test : getDescription().getChildren()) {
            if (test.getDisplayName().equals(name)) return test;
        }
        return getDescription();
    }

    // The child JVM: runs the class and reports each test's start, failure and end.
    public static void main(String[] args) throws Exception {
        JUnitCore core = new JUnitCore();
        core.addListener(new RunListener() {
            public void testStarted(Description test) {
                System.out.println(MARK + "started " + test.getDisplayName());
            }

            public void testFailure(Failure failure) {
                for (String line : failure.getTrace().split("\n")) System.out.println(MARK + "trace " + line);
                System.out.println(MARK + "failed " + failure.getDescription().getDisplayName());
            }

            public void testFinished(Description test) {
                System.out.println(MARK + "finished " + test.getDisplayName());
            }
        });
        core.run(Class.forName(args[0]));
        // Exits with 0 even when tests fail, because the results travel on standard output; only
        // an exception thrown out of main gives a nonzero status.
        System.exit(0);
    }
}
