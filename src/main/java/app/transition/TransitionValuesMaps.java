package app.transition;

/**
 * The captured values of a scene, handed through createAnimators.
 */
class TransitionValuesMaps {
}
