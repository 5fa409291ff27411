/*
 * Holds a success flag that is true from construction and an error message that stays null unless
 * set; a task reports failure with setSuccess(false).
 */
package com.obrotro.data.concurrency;

/**
 * Outcome of a TCTask: a fresh result counts as success until the task says otherwise.
 */
public class TaskResult {
    private boolean success = true;
    private String errorMessage;

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public boolean getSuccess() {
        return success;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
