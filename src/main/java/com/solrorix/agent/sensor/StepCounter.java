/*
 * Turns step events from a StepDetector into a running total and reports each change to an
 * optional callback. A step counts only once ten steps have arrived with no gap over 3 s between
 * neighbours. A longer gap starts a new burst, and its steps go uncounted until it again reaches
 * ten.
 */
package com.solrorix.agent.sensor;

/**
 * 步数计数器
 */
public class StepCounter implements StepListener{

    private int steps;
    private int burstCount;
    private long previousTime = 0L;
    private long lastTime = 0L;
    private StepDetector detector = new StepDetector();
    private StepCallback listener;

    public StepCounter() {
    }

    /**
     * Turns on forwarding of raw detector events to the handler; this is independent of
     * startCounting.
     */
    public void startDetection(SensorEventHandler handler) {
        this.detector.setHandlerEnabled(true);
        this.detector.setHandler(handler);
    }

    public StepDetector getDetector() {
        return this.detector;
    }

    public void notifyListener() {
        if(this.listener != null) {
            this.listener.onStepCount(this.steps);
        }

    }

    public void startCounting() {
        this.detector.setStepEnabled(true);
        this.detector.setStepListener(this);
    }

    @Override
    public void onStep() {
        // Shifting the times first makes the gap the one between this step and the previous step.
        // After construction or setSteps, lastTime is zero, so the first step's gap is the full
        // wall-clock time and it always starts a burst at 1.
        this.previousTime = this.lastTime;
        this.lastTime = System.currentTimeMillis();
        // steps within 3 seconds of each other form a burst; the first 10 are credited at once
        if(this.lastTime - this.previousTime <= 3000L) {
            // Steps two to nine of a burst raise burstCount to 9 without counting, the tenth adds
            // 10 to steps, and each later step adds one.
            if(this.burstCount < 9) {
                ++this.burstCount;
            } else if(this.burstCount == 9) {
                ++this.burstCount;
                this.steps += this.burstCount;
                this.notifyListener();
            } else {
                ++this.steps;
                this.notifyListener();
            }
        } else {
            this.burstCount = 1;
        }

    }

    /**
     * Overrides the total and resets burst tracking, so a new burst of ten is needed before more
     * steps count. The listener hears the new total at once.
     */
    public void setSteps(int steps) {
        this.steps = steps;
        this.burstCount = 0;
        this.previousTime = 0L;
        this.lastTime = 0L;
        this.notifyListener();
    }

    public void setListener(StepCallback listener) {
        this.listener = listener;
    }

}
