package com.raltalix.quavovel.ui.components.imagezoom.easing;

/**
 * An easing curve: the value at time (0..duration) of a change that goes from begin to
 * begin + change.
 */
public interface Easing {

    double easeIn(double time, double begin, double change, double duration);

    /**
     * ImageViewTouch uses this form, with time in ms capped at duration and begin set to the
     * current zoom.
     */
    double easeOut(double time, double begin, double change, double duration);

    double easeInOut(double time, double begin, double change, double duration);
}
