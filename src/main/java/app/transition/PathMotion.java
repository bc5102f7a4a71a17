package app.transition;

/**
 * The path along which a transition moves views, set on a transition and handed to its children.
 */
public abstract class PathMotion {
}
