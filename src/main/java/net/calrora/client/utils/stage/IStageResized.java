package net.calrora.client.utils.stage;

/**
 * Lets a view follow the size changes of the stage it is shown in.
 */
public interface IStageResized {

    void resize(double widthDelta, double heightDelta);
}
