/* A small replacement, written for this project, of the download library's constants. */
package com.cyvolio.downloadlib.parameter;

public class XLConstant {
    public enum XLCreateTaskMode {
        NEW_TASK, CONTINUE_TASK
    }
}
