// Stand-in for the kernel logging framework, which no registry serves: only the members this project calls,
// each printing one line to the console with its level.
package kernel.core.logger.engine;

public class LogHelper {

    public static void debug(String message) {
        print("DEBUG", message);
    }

    public static void info(String message) {
        print("INFO", message);
    }

    public static void error(String message, Throwable error) {
        print("ERROR", message + ": " + error.getMessage());
    }

    // Prints the step with its result; a false result stops the caller with an AssertionError naming the step
    public static void verify(String step, boolean result) {
        print("VERIFY", step + ": " + (result ? "passed" : "failed"));
        if (!result) {
            throw new AssertionError(step);
        }
    }

    private static void print(String level, String message) {
        System.out.println("[" + level + "] " + message);
    }
}
