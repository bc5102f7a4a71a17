/*
 * Robolectric tests that pin down TransitionSet's behaviour through Leaf children, which record
 * what they capture and keep the ValueAnimator they create. Each test builds a set with the set
 * helper, whose listener writes "start" and "end" into events. Tests that play animators first
 * build them with the createAnimators helper, then start the set and move the main looper clock
 * forward with idle. With the choreographer paused in @Before, animators move only when idle moves
 * that clock, so the assertions can rely on exact times.
 */
package app.transition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.os.Looper;
import android.util.AndroidRuntimeException;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TransitionSetTest {

    /** A caller's own transition: it records what it captures and animates a value. */
    static class Leaf extends Transition {
        /**
         * The key under which this leaf writes its captured value, which lets a test tell which
         * child captured a view.
         */
        final String name;
        /**
         * The last animator this leaf created. The createAnimators helper passes one value pair,
         * so each leaf makes exactly one.
         */
        Animator animator;

        Leaf(String name) {
            this.name = name;
        }

        @Override
        public void captureStartValues(TransitionValues transitionValues) {
            transitionValues.values.put(name, "start");
        }

        @Override
        public void captureEndValues(TransitionValues transitionValues) {
            transitionValues.values.put(name, "end");
        }

        @Override
        protected Animator createAnimator(ViewGroup sceneRoot, TransitionValues startValues,
                TransitionValues endValues) {
            // A plain 0-to-1 float animator; only its start, pause and delay state are checked.
            animator = ValueAnimator.ofFloat(0f, 1f);
            return animator;
        }
    }

    static class CountingPropagation extends TransitionPropagation {
        /**
         * Counts calls, so a test can see how many times a set reaches its propagation.
         */
        int captures;

        @Override
        public void captureValues(TransitionValues transitionValues) {
            captures++;
        }
    }

    /**
     * Shared by every set the helper builds in a test; a test clears it before it checks a second
     * run.
     */
    private final List<String> events = new ArrayList<String>();

    @Before
    public void framesFollowTheClock() {
        // With frames paused, animator frames run only as the main looper's clock is advanced,
        // which idle does.
        ShadowChoreographer.setPaused(true);
    }

    private TransitionSet set(Transition... children) {
        TransitionSet set = new TransitionSet();
        for (Transition child : children) {
            set.addTransition(child);
        }
        // Registered after the children are added, and only on the set, so events records the
        // set's own start and end.
        set.addListener(new TransitionListenerAdapter() {
            @Override
            public void onTransitionStart(Transition transition) {
                events.add("start");
            }

            @Override
            public void onTransitionEnd(Transition transition) {
                events.add("end");
            }
        });
        return set;
    }

    private static void createAnimators(Transition transition) {
        // The same one-element list serves as both start and end values, so
        // Transition.createAnimators calls createAnimator once per leaf, with a null scene root
        // and null maps.
        ArrayList<TransitionValues> values = new ArrayList<TransitionValues>(Arrays.asList(new TransitionValues()));
        transition.createAnimators(null, null, null, values, values);
    }

    /** Plays the given time in 10 ms steps, so that animation frames follow the clock. */
    private static void idle(long millis) {
        // Example: idle(450) advances the clock 45 times by 10 ms.
        for (long played = 0; played < millis; played += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    private static TransitionValues valuesOf(View view) {
        TransitionValues values = new TransitionValues();
        values.view = view;
        return values;
    }

    /**
     * Checks that the set's settings reach the children it already holds and the children it is
     * given later.
     */
    @Test
    public void setHandsItsValuesToCurrentAndLaterChildren() {
        Leaf first = new Leaf("first");
        TransitionSet set = set(first);
        assertEquals(1, set.getTransitionCount());
        assertSame(first, set.getTransitionAt(0));
        // Indexes past either end give null, not an exception.
        assertNull(set.getTransitionAt(1));
        assertNull(set.getTransitionAt(-1));

        set.setDuration(200);
        assertEquals(200, first.duration);
        Leaf beforeFlags = new Leaf("beforeFlags");
        set.addTransition(beforeFlags);
        assertEquals(200, beforeFlags.duration);
        // The set had no interpolator or propagation yet, so the child added here gets none.
        assertNull(beforeFlags.getInterpolator());
        assertNull(beforeFlags.getPropagation());

        LinearInterpolator interpolator = new LinearInterpolator();
        CountingPropagation propagation = new CountingPropagation();
        PathMotion pathMotion = new PathMotion() { };
        Transition.EpicenterCallback epicenter = new Transition.EpicenterCallback() { };
        set.setInterpolator(interpolator);
        set.setPropagation(propagation);
        set.setPathMotion(pathMotion);
        set.setEpicenterCallback(epicenter);
        Leaf later = new Leaf("later");
        set.addTransition(later);
        for (Transition child : Arrays.asList(first, later)) {
            assertSame(interpolator, child.getInterpolator());
            assertSame(propagation, child.getPropagation());
            assertSame(pathMotion, child.getPathMotion());
            assertSame(epicenter, child.getEpicenterCallback());
        }

        // A negative duration on the set is not pushed down: the first child keeps 200, and a
        // child added later keeps its own 50.
        set.setDuration(-1);
        assertEquals(200, first.duration);
        Leaf ownDuration = new Leaf("own");
        ownDuration.setDuration(50);
        set.addTransition(ownDuration);
        assertEquals(50, ownDuration.duration);
    }

    /**
     * Children of a set with the default ordering all start at once: a runs 100 ms and b runs 1000
     * ms.
     */
    @Test
    public void togetherPlaysAllChildrenAtOnceWithOneStartAndEnd() {
        Leaf a = new Leaf("a");
        Leaf b = new Leaf("b");
        a.setDuration(100);
        b.setDuration(1000);
        TransitionSet set = set(a, b);
        createAnimators(set);
        // Two runs show that a set which has ended can be started again and gives one start and
        // one end each time.
        for (int run = 0; run < 2; run++) {
            set.start();
            assertTrue(a.animator.isStarted() && b.animator.isStarted());
            assertEquals(Arrays.asList("start"), events);
            // By 400 ms a has ended but b has not, so the set has not ended.
            idle(400);
            assertFalse(a.animator.isStarted());
            assertEquals(Arrays.asList("start"), events);
            // By 1400 ms b has ended too, and only then does the set report its end.
            idle(1000);
            assertEquals(Arrays.asList("start", "end"), events);
            events.clear();
        }
    }

    @Test
    public void sequenceStartsEachChildAfterThePreviousEnds() {
        Leaf a = new Leaf("a");
        Leaf b = new Leaf("b");
        Leaf c = new Leaf("c");
        // Ordering 1 plays the children one after another; each gets the set's 300 ms.
        TransitionSet set = set(a, b, c).setOrdering(1);
        set.setDuration(300);
        createAnimators(set);
        set.start();
        assertTrue(a.animator.isStarted());
        assertFalse(b.animator.isStarted());
        // At 450 ms a (0 to 300 ms) has ended, b (300 to 600 ms) is running and c has not begun.
        idle(450);
        assertFalse(a.animator.isStarted());
        assertTrue(b.animator.isStarted());
        assertFalse(c.animator.isStarted());
        // At 800 ms c (600 to 900 ms) runs; the set ends only after c does, by 1300 ms.
        idle(350);
        assertTrue(c.animator.isStarted());
        assertEquals(Arrays.asList("start"), events);
        idle(500);
        assertEquals(Arrays.asList("start", "end"), events);
    }

    @Test
    public void emptySetEndsAtOnceAndOnlyTwoOrderingsExist() {
        set().start();
        // A set with no children reports start and then end within start, with no time played.
        assertEquals(Arrays.asList("start", "end"), events);
        try {
            // Only ordering 0, the default used above, and ordering 1 are accepted; 2 throws
            // AndroidRuntimeException.
            new TransitionSet().setOrdering(2);
            throw new AssertionError("ordering 2 accepted");
        } catch (AndroidRuntimeException expected) {
        }
    }

    /**
     * Run at the same time, every child's delay grows by the set's 100: 50 becomes 150, and a
     * child with no delay of its own gets 100. In sequence only the first child gets the 100; the
     * second keeps its 50.
     */
    @Test
    public void setDelayIsAddedToEveryChildTogetherAndToTheFirstInSequence() {
        Leaf delayed = new Leaf("delayed");
        delayed.setStartDelay(50);
        Leaf undelayed = new Leaf("undelayed");
        set(delayed, undelayed).setStartDelay(100);
        // The set was not kept, so the child's parent field reaches it. The delays are checked
        // after createAnimators.
        createAnimators(delayed.parent);
        assertEquals(150, delayed.getStartDelay());
        assertEquals(100, undelayed.getStartDelay());

        Leaf first = new Leaf("first");
        first.setStartDelay(50);
        Leaf second = new Leaf("second");
        second.setStartDelay(50);
        set(first, second).setOrdering(1).setStartDelay(100);
        createAnimators(first.parent);
        assertEquals(150, first.getStartDelay());
        assertEquals(50, second.getStartDelay());

        // On start, the first child's 150 ms is handed to its animator.
        first.parent.start();
        assertEquals(150, first.animator.getStartDelay());
    }

    @Test
    public void captureGoesThroughTheChildrenThatTargetTheView() {
        View shared = new View(RuntimeEnvironment.getApplication());
        View other = new View(RuntimeEnvironment.getApplication());
        Leaf a = new Leaf("a");
        Leaf b = new Leaf("b");
        // The set targets shared, a and b target nothing, and onlyOther targets other.
        TransitionSet set = set(a, b).addTarget(shared);
        Leaf onlyOther = new Leaf("onlyOther");
        onlyOther.addTarget(other);
        set.addTransition(onlyOther);

        TransitionValues start = valuesOf(shared);
        set.captureStartValues(start);
        // A view reaches only the children that accept it, so onlyOther is skipped, and each child
        // that captures the view is listed in targetedTransitions.
        assertEquals(Arrays.asList(a, b), start.targetedTransitions);
        assertEquals("start", start.values.get("b"));
        // other is not a target of the set, so nothing is captured for it, even by onlyOther.
        TransitionValues untargeted = valuesOf(other);
        set.captureEndValues(untargeted);
        assertTrue(untargeted.values.isEmpty());
        assertTrue(untargeted.targetedTransitions.isEmpty());

        // With no targets left the set accepts every view, so other reaches all three children.
        set.removeTarget(shared);
        TransitionValues end = valuesOf(other);
        set.captureEndValues(end);
        assertEquals(Arrays.asList(a, b, onlyOther), end.targetedTransitions);
        assertEquals("end", end.values.get("onlyOther"));

        CountingPropagation propagation = new CountingPropagation();
        set.setPropagation(propagation);
        set.captureValues(end);
        // A single captureValues call on a set of three children is expected to reach the
        // propagation four times.
        assertEquals(4, propagation.captures);
    }

    @Test
    public void cloneOwnsCopiesOfTheChildren() {
        Leaf a = new Leaf("a");
        TransitionSet set = set(a);
        // The clone holds a copy of the child, whose parent is the clone. The original child still
        // points at the original set.
        TransitionSet clone = (TransitionSet) set.clone();
        assertEquals(1, clone.getTransitionCount());
        assertNotSame(a, clone.getTransitionAt(0));
        assertSame(clone, clone.getTransitionAt(0).parent);
        assertSame(set, a.parent);
        // Adding to the clone does not change the original's child count.
        clone.addTransition(new Leaf("b"));
        assertEquals(1, set.getTransitionCount());
    }

    @Test
    public void pauseResumeAndCancelReachEveryChild() {
        Leaf a = new Leaf("a");
        Leaf b = new Leaf("b");
        TransitionSet set = set(a, b);
        set.setDuration(1000);
        createAnimators(set);
        set.start();
        idle(100);
        // pause and resume reach the animators of both children.
        set.pause(null);
        assertTrue(a.animator.isPaused() && b.animator.isPaused());
        set.resume(null);
        assertFalse(a.animator.isPaused() || b.animator.isPaused());
        // Cancelling a started ValueAnimator also calls its end listeners, so the set reports its
        // end.
        set.cancel();
        assertFalse(a.animator.isStarted() || b.animator.isStarted());
        assertEquals(Arrays.asList("start", "end"), events);
    }

    @Test
    public void setPrintsItselfAndItsChildrenIndented() {
        // Each level of nesting indents two more spaces, and the set's 300 ms duration shows on
        // every child down to the inner set's leaf.
        TransitionSet set = set(new Leaf("a"), set(new Leaf("b")));
        set.setDuration(300);
        assertEquals("TransitionSet: dur(300)\n  Leaf: dur(300)\n  TransitionSet: dur(300)\n    Leaf: dur(300)",
                set.toString());
    }
}
