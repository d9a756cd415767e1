package cn.norvavio.base.assertion;

/**
 * Debug checks: they throw AssertionError only where assertions are enabled (java -ea), and do
 * nothing in a release run.
 */
public class KSAssert {
    public static void assertEquals(int expected, int actual) {
        assert expected == actual : expected + " != " + actual;
    }
}
