/*
 * Callback through which a slider reports its current fill position as a percentage.
 */
package net.calrora.client.utils.viewers.slider;

public interface IMySliderPane {
    public void moveToX(double x);
}
