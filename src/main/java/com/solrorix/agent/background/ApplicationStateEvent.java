/*
 * Names the single application state, background, that lifecycle callbacks receive.
 */
package com.solrorix.agent.background;

/**
 * The application state that lifecycle listeners enter and exit.
 */
public enum ApplicationStateEvent {
    BACKGROUND
}
