package cn.norvavio.base.assertion;

/**
 * Debug checks: they throw AssertionError only where assertions are enabled (java -ea), and do
 * nothing in a release run.
 */
public class Assert {
    public static void assertTrue(String message, boolean condition) {
        assert condition : message;
    }
}
