/*
 * Groups child transitions so they run as one, either all started at once or each started when the
 * previous one ends. Duration, interpolator, propagation, path motion, epicenter callback,
 * targets, pause, resume and cancel are passed from the set to its children, and propagatedFlags
 * lets children added later pick up settings already applied. When the set starts, one shared
 * ChildListener counts the children down through pendingChildCount. The first child start becomes
 * the set's start and the last child end becomes the set's end. Value capture and animator
 * creation go to each child that targets the view.
 */
package app.transition;

import android.animation.TimeInterpolator;
import android.util.AndroidRuntimeException;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class TransitionSet extends Transition {

    /**
     * Child transitions in add order. The order matters for sequential play and for deciding which
     * child receives the set's start delay in createAnimators.
     */
    private ArrayList<Transition> transitions = new ArrayList<Transition>();
    /**
     * True for together ordering, false for sequential. Changed only by setOrdering and read in
     * start and createAnimators.
     */
    private boolean playTogether = true;
    /**
     * Children not yet ended in the current run. setupChildListeners sets it to the child count
     * and ChildListener decrements it.
     */
    int pendingChildCount;
    /**
     * Whether the set has already reported its start for the current run, so only the first child
     * start calls notifyStart.
     */
    boolean started = false;
    // Bits for values set on this set and handed to children added later:
    // 1 interpolator, 2 propagation, 4 path motion, 8 epicenter callback.
    private int propagatedFlags = 0;

    /**
     * One instance is shared by all children of a run and reports the set's start and end through
     * the set's own notification methods.
     */
    static class ChildListener extends TransitionListenerAdapter {
        TransitionSet transitionSet;


        ChildListener(TransitionSet transitionSet) {
            this.transitionSet = transitionSet;
        }

        @Override
        public void onTransitionEnd(Transition transition) {
            // Example: with three children the count goes 3, 2, 1, 0, and only the third end ends
            // the set. started is cleared so a later run can report its start again.
            transitionSet.pendingChildCount--;
            if (transitionSet.pendingChildCount == 0) {
                transitionSet.started = false;
                transitionSet.end();
            }
            // Removed after the child ends because setupChildListeners adds a new listener on
            // every start; a leftover listener would decrement the count a second time on a later
            // run.
            transition.removeListener(this);
        }


        @Override
        public void onTransitionStart(Transition transition) {
            if (!transitionSet.started) {
                transitionSet.notifyStart();
                transitionSet.started = true;
            }
        }
    }

    /**
     * Also sets the child's parent link to this set; clone uses this to attach the cloned
     * children.
     */
    private void addChild(Transition childTransition) {
        transitions.add(childTransition);
        childTransition.parent = this;
    }

    /**
     * Runs before any child is started, so the count is already set when the first child end
     * arrives.
     */
    private void setupChildListeners() {
        ChildListener listener = new ChildListener(this);

        for (Transition child : transitions) {
            child.addListener(listener);
        }
        pendingChildCount = transitions.size();
    }

    /**
     * Pauses this transition and then each child transition.
     */
    @Override
    public void pause(View sceneRoot) {
        super.pause(sceneRoot);
        // The set pauses itself first, then every child with the same scene root; resume and
        // cancel follow the same order.
        final int numTransitions = transitions.size();
        for (int i = 0; i < numTransitions; ++i) {
            transitions.get(i).pause(sceneRoot);
        }
    }

    @Override
    public void resume(View sceneRoot) {
        super.resume(sceneRoot);
        final int numTransitions = transitions.size();
        for (int i = 0; i < numTransitions; ++i) {
            transitions.get(i).resume(sceneRoot);
        }
    }

    @Override
    protected void start()
    {
        // An empty set still reports both start and end, so listeners on the set see a complete
        // run.
        if (transitions.isEmpty()) {
            notifyStart();
            end();
            return;
        }
        setupChildListeners();

        if (!playTogether) {
            // Each child i-1 gets a one-shot listener that starts child i when it ends. Example:
            // for A, B, C, A's end starts B and B's end starts C; only A is started here.
            for (int i = 1; i < transitions.size(); ++i) {
                Transition previousTransition = transitions.get(i - 1);
                final Transition nextTransition = transitions.get(i);
                previousTransition.addListener(new TransitionListenerAdapter() {
                    @Override
                    public void onTransitionEnd(Transition transition) {
                        nextTransition.start();
                        transition.removeListener(this);
                    }
                });
            }
            Transition firstTransition = transitions.get(0);
            if (firstTransition != null) {
                firstTransition.start();
            }
        } else {
            // All children start at once, and the shared ChildListener ends the set only after the
            // last one ends.
            for (Transition child : transitions) {
                child.start();
            }
        }
    }

    @Override
    public Transition setDuration(long duration) {
        // Duration is routed through setChildDuration, so setting it on the set also sets it on
        // every current child.
        return setChildDuration(duration);
    }

    @Override
    public void setEpicenterCallback(EpicenterCallback epicenterCallback) {
        super.setEpicenterCallback(epicenterCallback);
        // Bit 8 records that an epicenter callback was set, so addTransition hands it to children
        // added later; bits 4 and 2 below do the same for path motion and propagation.
        propagatedFlags |= 8;
        final int numTransitions = transitions.size();
        for (int i = 0; i < numTransitions; ++i) {
            transitions.get(i).setEpicenterCallback(epicenterCallback);
        }
    }

    @Override
    public void setPathMotion(PathMotion pathMotion) {
        super.setPathMotion(pathMotion);
        propagatedFlags |= 4;
        if (transitions != null) {
            final int numTransitions = transitions.size();
            for (int i = 0; i < numTransitions; ++i) {
                transitions.get(i).setPathMotion(pathMotion);
            }
        }
    }

    @Override
    public void setPropagation(TransitionPropagation propagation) {
        super.setPropagation(propagation);
        propagatedFlags |= 2;
        final int numTransitions = transitions.size();
        for (int i = 0; i < numTransitions; ++i) {
            transitions.get(i).setPropagation(propagation);
        }
    }

    @Override
    protected void cancel() {
        super.cancel();
        final int numTransitions = transitions.size();
        for (int i = 0; i < numTransitions; ++i) {
            transitions.get(i).cancel();
        }
    }

    @Override
    public void captureStartValues(TransitionValues transitionValues) {
        // A view is offered to the children only if the set itself targets it. Each child that
        // also targets it captures into the same TransitionValues and is recorded in
        // targetedTransitions.
        if (isValidTarget(transitionValues.view)) {
            for (Transition child : transitions) {
                if (child.isValidTarget(transitionValues.view)) {
                    child.captureStartValues(transitionValues);
                    transitionValues.targetedTransitions.add(child);
                }
            }
        }
    }

    @Override
    String toStringWithIndent(String indent) {
        String result = super.toStringWithIndent(indent);
        for (int i = 0; i < transitions.size(); ++i) {
            // Each nesting level adds two spaces, so the children of a set inside a set print four
            // spaces in.
            result += "\n" + transitions.get(i).toStringWithIndent(indent + "  ");
        }
        return result;
    }

    @Override
    public TransitionSet addListener(TransitionListener listener) {
        super.addListener(listener);
        return this;
    }

    @Override
    public TransitionSet addTarget(View target) {
        // The target is added to every current child as well as to the set; addTransition does not
        // pass targets to children added later.
        for (int i = 0; i < transitions.size(); ++i) {
            transitions.get(i).addTarget(target);
        }
        super.addTarget(target);
        return this;
    }

    @Override
    void captureValues(TransitionValues transitionValues) {
        super.captureValues(transitionValues);
        int numTransitions = transitions.size();
        for (int i = 0; i < numTransitions; ++i) {
            transitions.get(i).captureValues(transitionValues);
        }
    }

    @Override
    public Transition clone() {
        // The clone gets its own list of cloned children, so changing its children leaves the
        // original's list alone, and addChild points each cloned child's parent at the clone.
        TransitionSet clone = (TransitionSet) super.clone();
        clone.transitions = new ArrayList<Transition>();
        int numTransitions = transitions.size();
        for (int i = 0; i < numTransitions; ++i) {
            clone.addChild(transitions.get(i).clone());
        }
        return clone;
    }

    @Override
    protected void createAnimators(ViewGroup sceneRoot,
            TransitionValuesMaps startValues, TransitionValuesMaps endValues,
            ArrayList<TransitionValues> startValuesList,
            ArrayList<TransitionValues> endValuesList) {
        long startDelay = getStartDelay();
        int numTransitions = transitions.size();
        for (int i = 0; i < numTransitions; ++i) {
            Transition child = transitions.get(i);

            // The set's start delay is added to every child when playing together, but only to the
            // first child in sequential order, because later children start after their
            // predecessor ends. Example: set delay 100 and child delay 50 give 150; a child delay
            // of 0 gives 100.
            if (startDelay > 0 && (playTogether || i == 0)) {
                long childStartDelay = child.getStartDelay();
                if (childStartDelay > 0) {
                    child.setStartDelay(childStartDelay + startDelay);
                } else {
                    child.setStartDelay(startDelay);
                }
            }
            child.createAnimators(sceneRoot, startValues, endValues,
                    startValuesList, endValuesList);
        }
    }

    @Override
    public void captureEndValues(TransitionValues transitionValues) {
        if (isValidTarget(transitionValues.view)) {
            for (Transition child : transitions) {
                if (child.isValidTarget(transitionValues.view)) {
                    child.captureEndValues(transitionValues);
                    transitionValues.targetedTransitions.add(child);
                }
            }
        }
    }

    public Transition getTransitionAt(int index) {
        // Out-of-range indexes return null rather than throwing.
        if (index >= 0 && index < transitions.size()) {
            return transitions.get(index);
        }
        return null;
    }

    public int getTransitionCount() {
        return transitions.size();
    }

    @Override
    public TransitionSet removeListener(TransitionListener listener) {
        super.removeListener(listener);
        return this;
    }

    @Override
    public TransitionSet removeTarget(View target) {
        for (int i = 0; i < transitions.size(); ++i) {
            transitions.get(i).removeTarget(target);
        }
        super.removeTarget(target);
        return this;
    }

    public TransitionSet setChildDuration(long duration) {
        super.setDuration(duration);
        // Children receive the duration only when the set's stored duration is not negative after
        // super.setDuration.
        if (this.duration >= 0) {
            if (transitions != null) {
                final int numTransitions = transitions.size();
                for (int i = 0; i < numTransitions; ++i) {
                    transitions.get(i).setDuration(duration);
                }
            }
        }
        return this;
    }

    @Override
    public TransitionSet setInterpolator(TimeInterpolator interpolator) {
        // Children receive the interpolator before the set stores it; bit 1 lets addTransition
        // copy it to children added later.
        propagatedFlags |= 1;
        if (transitions != null) {
            final int numTransitions = transitions.size();
            for (int i = 0; i < numTransitions; ++i) {
                transitions.get(i).setInterpolator(interpolator);
            }
        }
        super.setInterpolator(interpolator);
        return this;
    }

    // 0 plays the children together, 1 plays them one after another.
    public TransitionSet setOrdering(int ordering) {
        // Any value other than 0 or 1 throws and leaves the current ordering unchanged.
        switch (ordering) {
            case 1:
                playTogether = false;
                break;
            case 0:
                playTogether = true;
                break;
            default:
                throw new AndroidRuntimeException("Invalid parameter for TransitionSet "
                        + "ordering: " + ordering);
        }
        return this;
    }

    @Override
    public TransitionSet setStartDelay(long startDelay) {
        super.setStartDelay(startDelay);
        return this;
    }

    public TransitionSet addTransition(Transition transition) {
        addChild(transition);
        // A child added later inherits the set's duration when it is not negative, plus each
        // setting whose flag bit is set. Example: after setInterpolator and setPathMotion the
        // flags are 1 | 4 = 5, so a new child gets the interpolator and path motion but keeps its
        // own propagation and epicenter callback.
        if (duration >= 0) {
            transition.setDuration(duration);
        }
        if ((propagatedFlags & 1) != 0) {
            transition.setInterpolator(getInterpolator());
        }
        if ((propagatedFlags & 2) != 0) {
            transition.setPropagation(getPropagation());
        }
        if ((propagatedFlags & 4) != 0) {
            transition.setPathMotion(getPathMotion());
        }
        if ((propagatedFlags & 8) != 0) {
            transition.setEpicenterCallback(getEpicenterCallback());
        }
        return this;
    }

}
