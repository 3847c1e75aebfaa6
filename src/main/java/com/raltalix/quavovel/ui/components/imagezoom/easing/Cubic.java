/*
 * Cubic easing curves: each method scales time to t = time/duration, applies its curve and returns
 * begin + change × f(t), so time 0 gives begin and time == duration gives begin + change.
 */
package com.raltalix.quavovel.ui.components.imagezoom.easing;

public class Cubic implements Easing {
    /*
     * f(t) = t^3
     */
    @Override
    public double easeIn(double time, double begin, double change, double duration) {
        return change*(time/=duration)*time*time + begin;
    }

    /*
     * f(t) = ((t-1)^3 + 1)
     */
    @Override
    public double easeOut(double time, double begin, double change, double duration) {
        return change*((time=time/duration-1)*time*time + 1) + begin;
    }

    /*
     * f(t) = (t^3)/2 for 0 <= x <= 1 and f(t) = ((t-2)^3 + 2)/2 for 1 <= x <= 2
     */
    @Override
    public double easeInOut(double time, double begin, double change, double duration) {
        // Dividing by half the duration puts the first half at t < 1; e.g. time = 3/4 duration
        // gives t = 1.5, so ((−0.5)^3 + 2)/2 = 0.9375 of change.
        if ((time/=duration/2) < 1) return change/2*time*time*time + begin;
        return change/2*((time-=2)*time*time + 2) + begin;
    }
}
