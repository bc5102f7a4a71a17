/*
 * Holds a transition's timing settings, target views and listeners, builds animators from captured
 * value pairs through the subclass's createAnimator, and plays them. createAnimators has to run
 * before start, because start plays only what the animator list already holds. start tells
 * listeners first, applies duration, delay and interpolator to each animator, then counts the
 * animators down as each ends and tells listeners when the count reaches zero. pause, resume and
 * cancel act on the same list. A negative duration or delay means unset, and the animator then
 * keeps its own value.
 */
package app.transition;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TimeInterpolator;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * A transition captures values of target views and plays the animators that its subclass creates
 * from them. Listeners hear when it starts and ends.
 */
public abstract class Transition implements Cloneable {

    /**
     * -1 means unset: start leaves each animator's own duration, and toStringWithIndent prints
     * nothing for it. It is package-private, so code in this package reads it directly.
     */
    long duration = -1;
    private long startDelay = -1;
    private TimeInterpolator interpolator;
    private TransitionPropagation propagation;
    private PathMotion pathMotion;
    private EpicenterCallback epicenterCallback;
    /**
     * The TransitionSet that holds this transition; the tests read it to reach a set they did not
     * keep.
     */
    TransitionSet parent;
    private ArrayList<TransitionListener> listeners = new ArrayList<TransitionListener>();
    private ArrayList<View> targets = new ArrayList<View>();
    /**
     * Filled by createAnimators and kept across starts, so a second start replays the same
     * animators; a clone gets an empty list.
     */
    private ArrayList<Animator> animators = new ArrayList<Animator>();
    /**
     * How many started animators have not ended yet; start sets it, and each end callback lowers
     * it.
     */
    private int pendingAnimators;

    public interface TransitionListener {
        void onTransitionStart(Transition transition);

        void onTransitionEnd(Transition transition);
    }

    public abstract static class EpicenterCallback {
    }

    public abstract void captureStartValues(TransitionValues transitionValues);

    public abstract void captureEndValues(TransitionValues transitionValues);

    /**
     * Only the propagation captures anything here; with no propagation set, the call does nothing.
     */
    void captureValues(TransitionValues transitionValues) {
        if (propagation != null) {
            propagation.captureValues(transitionValues);
        }
    }

    /**
     * Returning null means no animator, so a subclass that doesn't override this adds nothing to
     * the list.
     */
    protected Animator createAnimator(ViewGroup sceneRoot, TransitionValues startValues,
            TransitionValues endValues) {
        return null;
    }

    protected void createAnimators(ViewGroup sceneRoot,
            TransitionValuesMaps startValues, TransitionValuesMaps endValues,
            ArrayList<TransitionValues> startValuesList,
            ArrayList<TransitionValues> endValuesList) {
        // Pairs index i of both lists, so the end list must be at least as long as the start list,
        // or get throws IndexOutOfBoundsException. Animators are appended, so calling this twice
        // plays each pair twice.
        for (int i = 0; i < startValuesList.size(); ++i) {
            Animator animator = createAnimator(sceneRoot, startValuesList.get(i), endValuesList.get(i));
            if (animator != null) {
                animators.add(animator);
            }
        }
    }

    /**
     * Runs the created animators with this transition's duration, delay and interpolator, and
     * ends when the last of them ends.
     */
    protected void start() {
        // Listeners hear the start before any animator runs, even when none exist.
        notifyStart();
        pendingAnimators = animators.size();
        // With nothing created, the transition starts and ends within this call, and listeners
        // hear both in that order.
        if (pendingAnimators == 0) {
            end();
            return;
        }
        for (Animator animator : animators) {
            if (duration >= 0) {
                animator.setDuration(duration);
            }
            if (startDelay >= 0) {
                animator.setStartDelay(startDelay);
            }
            if (interpolator != null) {
                animator.setInterpolator(interpolator);
            }
            // Example: with two animators the count starts at 2, the first end lowers it to 1, and
            // the second lowers it to 0 and calls end().
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // The listener is added on every start, so removing it here keeps a replayed
                    // animator from counting one end twice.
                    animation.removeListener(this);
                    if (--pendingAnimators == 0) {
                        end();
                    }
                }
            });
            animator.start();
        }
    }

    public void pause(View sceneRoot) {
        for (Animator animator : animators) {
            animator.pause();
        }
    }

    public void resume(View sceneRoot) {
        for (Animator animator : animators) {
            animator.resume();
        }
    }

    protected void cancel() {
        for (Animator animator : animators) {
            animator.cancel();
        }
    }

    void notifyStart() {
        // Iterating over a copy lets a listener add or remove listeners during its callback
        // without a ConcurrentModificationException.
        for (TransitionListener listener : new ArrayList<TransitionListener>(listeners)) {
            listener.onTransitionStart(this);
        }
    }

    void end() {
        for (TransitionListener listener : new ArrayList<TransitionListener>(listeners)) {
            listener.onTransitionEnd(this);
        }
    }

    public Transition addListener(TransitionListener listener) {
        // Duplicates are allowed: a listener added twice is called twice, and removeListener takes
        // out one occurrence.
        listeners.add(listener);
        return this;
    }

    public Transition removeListener(TransitionListener listener) {
        listeners.remove(listener);
        return this;
    }

    public Transition addTarget(View target) {
        targets.add(target);
        return this;
    }

    public Transition removeTarget(View target) {
        targets.remove(target);
        return this;
    }

    /**
     * With no targets every view is valid.
     */
    boolean isValidTarget(View target) {
        // Example: with targets {A}, only A is valid; after removeTarget(A) the list is empty and
        // every view is valid again.
        return targets.isEmpty() || targets.contains(target);
    }

    public Transition setDuration(long duration) {
        this.duration = duration;
        return this;
    }

    public long getStartDelay() {
        return startDelay;
    }

    public Transition setStartDelay(long startDelay) {
        this.startDelay = startDelay;
        return this;
    }

    public TimeInterpolator getInterpolator() {
        return interpolator;
    }

    public Transition setInterpolator(TimeInterpolator interpolator) {
        this.interpolator = interpolator;
        return this;
    }

    public TransitionPropagation getPropagation() {
        return propagation;
    }

    public void setPropagation(TransitionPropagation propagation) {
        this.propagation = propagation;
    }

    public PathMotion getPathMotion() {
        return pathMotion;
    }

    public void setPathMotion(PathMotion pathMotion) {
        this.pathMotion = pathMotion;
    }

    public EpicenterCallback getEpicenterCallback() {
        return epicenterCallback;
    }

    public void setEpicenterCallback(EpicenterCallback epicenterCallback) {
        this.epicenterCallback = epicenterCallback;
    }

    @Override
    public Transition clone() {
        try {
            // super.clone copies the fields, so the clone shares the same interpolator,
            // propagation, path motion, epicenter callback and parent objects. Only the lists are
            // replaced, so adding a listener or target to the clone leaves the original unchanged.
            Transition clone = (Transition) super.clone();
            clone.listeners = new ArrayList<TransitionListener>(listeners);
            clone.targets = new ArrayList<View>(targets);
            // Starts empty, so a clone must run createAnimators before start has anything to play.
            clone.animators = new ArrayList<Animator>();
            return clone;
        } catch (CloneNotSupportedException e) {
            // The class implements Cloneable, so Object.clone does not throw here.
            throw new AssertionError(e);
        }
    }

    String toStringWithIndent(String indent) {
        // Example: a Leaf with duration 300 and no delay or interpolator prints "Leaf: dur(300)";
        // the indent lets a caller nest children under it.
        String result = indent + getClass().getSimpleName() + ":";
        if (duration != -1) {
            result += " dur(" + duration + ")";
        }
        if (startDelay != -1) {
            result += " dly(" + startDelay + ")";
        }
        if (interpolator != null) {
            result += " interp(" + interpolator + ")";
        }
        return result;
    }

    @Override
    public String toString() {
        return toStringWithIndent("");
    }
}
