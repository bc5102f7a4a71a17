package app.transition;

/**
 * Captures the values that a transition's propagation needs to delay its animators.
 */
public abstract class TransitionPropagation {

    public abstract void captureValues(TransitionValues transitionValues);
}
