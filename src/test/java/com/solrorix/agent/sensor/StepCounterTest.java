/*
 * Steps reach the listener only once ten come without a pause like the 3.1 s one; the nine before
 * it are dropped, and from the tenth on each step reports the running count of the burst, 10 then
 * 11.
 */
package com.solrorix.agent.sensor;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class StepCounterTest {

    @Test
    public void nineQuickStepsThenAPauseAddNothingAndTheTenthOfABurstCreditsTen() throws Exception {
        StepCounter counter = new StepCounter();
        List<Integer> counts = new ArrayList<Integer>();
        counter.setListener(counts::add);
        for (int i = 0; i < 9; i++) {
            counter.onStep();
        }
        Thread.sleep(3100);
        for (int i = 0; i < 9; i++) {
            counter.onStep();
        }
        assertEquals(List.of(), counts);
        counter.onStep();
        counter.onStep();
        assertEquals(List.of(10, 11), counts);
    }
}
