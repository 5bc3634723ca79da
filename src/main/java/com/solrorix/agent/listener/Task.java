/*
 * Declares a single unit of work that takes no arguments, run through execute.
 */
package com.solrorix.agent.listener;

public interface Task {
    void execute();
}
