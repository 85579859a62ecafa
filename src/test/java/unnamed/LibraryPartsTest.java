package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Parcel;
import android.view.MotionEvent;
import android.view.RoundedCorner;
import android.view.View;
import android.view.WindowInsets;

import androidx.window.sidecar.SidecarDisplayFeature;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LibraryPartsTest {

    static class Node extends AbstractJobState {
        final AtomicInteger removed = new AtomicInteger();

        @Override
        public void onRemoved() {
            removed.incrementAndGet();
        }
    }

    static class Named implements Element {
        final String name;
        final ContextKey key;

        Named(String name, ContextKey key) {
            this.name = name;
            this.key = key;
        }

        public ContextKey getKey() {
            return key;
        }

        public String toString() {
            return name;
        }
    }

    static class Dispatcher extends CoroutineDispatcher {
        public String toString() {
            return "Dispatcher";
        }
    }

    @Test
    public void jobNodeRemovesItselfFromItsJob() {
        Node node = new Node();
        try {
            node.getJob();
            fail();
        } catch (UninitializedException expected) {
            assertTrue(expected.getStackTrace().length > 0);
        }
        JobHolder job = new JobHolder();
        node.job = job;
        job.state = node;
        node.complete();
        assertSame(ConfigLoader.EMPTY, job.state());

        Node other = new Node();
        job.state = other;
        node.complete();
        assertSame(other, job.state());

        Node following = new Node();
        node.node = following;
        job.state = new ListenerNode() {
            public NodeList list() {
                return new NodeList();
            }

            public void complete() {
            }
        };
        node.complete();
        node.complete();
        assertSame(following, ((Marker) node.head()).node);
        assertEquals(1, following.removed.get());
        assertEquals("Node@" + ConfigLoader.identityHash(node) + "[job@" + ConfigLoader.identityHash(job) + "]", node.toString());
    }

    @Test
    public void contextsFoldWithTheDispatcherOutermost() {
        ContextKey nameKey = new ContextKey("name");
        Named a = new Named("A", nameKey);
        Named b = new Named("B", new ContextKey("job"));
        assertEquals("A, B", new CombineFunction(0).invoke(new CombineFunction(0).invoke("", a), b));

        Dispatcher dispatcher = new Dispatcher();
        CombineFunction plus = new CombineFunction(1);
        CombinedContext folded = (CombinedContext) plus.invoke(new CombinedContext(dispatcher, b), a);
        assertSame(dispatcher, folded.element);
        CombinedContext rest = (CombinedContext) folded.rest;
        assertSame(a, rest.element);
        assertSame(b, rest.rest);
        Named newer = new Named("A2", nameKey);
        CombinedContext replaced = (CombinedContext) plus.invoke(folded, newer);
        assertSame(newer, replaced.get(nameKey));
        assertSame(dispatcher, replaced.element);
        assertSame(a, plus.invoke(EmptyCoroutineContext.INSTANCE, a));

        assertSame(dispatcher, FilterToDispatcher.INSTANCE.invoke(dispatcher));
        assertNull(FilterToDispatcher.INSTANCE.invoke(a));
    }

    @Test
    public void continuationReentersItsOwner() {
        List<Object> runs = new ArrayList<>();
        Stage owner = (value, continuation) -> runs.add(continuation) && runs.size() > 1
                ? "done" : CoroutineSingletons.COROUTINE_SUSPENDED;
        CoroutineContinuation continuation = new CoroutineContinuation(owner, null);
        continuation.label = 2;
        assertSame(CoroutineSingletons.COROUTINE_SUSPENDED, continuation.invokeSuspend("r"));
        assertEquals(Integer.MIN_VALUE | 2, continuation.label);
        assertEquals(List.of(continuation), runs);
        assertEquals("r", continuation.result);
        assertEquals("done", continuation.invokeSuspend("s"));
    }

    @Test
    public void jobCancellationIsEqualByMessageJobAndCause() {
        Job job = new Job() {
            public String toString() {
                return "J";
            }
        };
        RuntimeException cause = new RuntimeException();
        JobCancellationException one = new JobCancellationException("m", cause, job);
        assertEquals(one, new JobCancellationException("m", cause, job));
        assertEquals(one.hashCode(), new JobCancellationException("m", cause, job).hashCode());
        assertFalse(one.equals(new JobCancellationException("m", null, job)));
        assertFalse(one.equals(new JobCancellationException("m", cause, new Job() { })));
        assertEquals(0, one.getStackTrace().length);
        assertTrue(one.toString().endsWith("CancellationException: m; job=J"));
    }

    @Test
    public void runnableTaskRunsAndDescribesItself() {
        AtomicInteger runs = new AtomicInteger();
        TaskQueue queue = new TaskQueue();
        Runnable work = runs::incrementAndGet;
        RunnableTask task = new RunnableTask(work, 42, queue);
        task.run();
        assertEquals(1, runs.get());
        assertTrue(task.toString().startsWith("Task[" + work.getClass().getSimpleName() + "@" + ConfigLoader.identityHash(work) + ", 42, "));
        try {
            new RunnableTask(() -> {
                throw new IllegalStateException();
            }, 1, null).run();
            fail();
        } catch (NullPointerException finallyRan) {
            // The finally block read the null queue after the runnable threw.
        }
    }

    @Test
    public void sequenceIterableStartsAgainOnEveryCall() {
        SequenceIterable iterable = new SequenceIterable(new IterationSource() {
            public int count() {
                return 2;
            }

            public Object get(int index) {
                return "v" + index;
            }
        });
        Iterator<?> first = iterable.iterator();
        assertEquals("v0", first.next());
        assertEquals("v1", first.next());
        assertFalse(first.hasNext());
        assertNotSame(first, iterable.iterator());
        assertEquals("v0", iterable.iterator().next());
        assertEquals(0, StackTraceRecovery.debugMode);
    }

    @Test
    public void contentSensitivityOfTheEnginesView() {
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        AtomicInteger redraws = new AtomicInteger();
        View view = new View(activity) {
            @Override
            public void invalidate() {
                redraws.incrementAndGet();
                super.invalidate();
            }
        };
        view.setId(77);
        activity.setContentView(view);
        ContentSensitivityChannel channel = new ContentSensitivityChannel();
        ContentSensitivityController controller = new ContentSensitivityController(77, activity, channel);
        assertSame(controller, channel.handler);
        controller.setContentSensitivity(View.CONTENT_SENSITIVITY_SENSITIVE);
        assertEquals(View.CONTENT_SENSITIVITY_SENSITIVE, controller.getContentSensitivity());
        int after = redraws.get();
        controller.setContentSensitivity(View.CONTENT_SENSITIVITY_SENSITIVE);
        assertEquals(after, redraws.get());
        assertEquals(0, new ContentSensitivityController(78, activity, channel).getContentSensitivity());
    }

    @Test
    public void hoverGoesToTheBridgeFirst() {
        HoverAwareView view = new HoverAwareView(RuntimeEnvironment.getApplication(), 10, 10, 0);
        MotionEvent event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_HOVER_MOVE, 1, 1, 0);
        assertFalse(view.onHoverEvent(event));
        view.bridge = new HoverBridge();
        List<Boolean> seen = new ArrayList<>();
        view.bridge.view = (e, hover) -> seen.add(hover);
        assertTrue(view.onHoverEvent(event));
        assertEquals(List.of(true), seen);
    }

    @Test
    public void insetsAndCornersComeFromThePlatform() {
        RoundedCorner corner = new RoundedCorner(RoundedCorner.POSITION_TOP_LEFT, 8, 8, 8);
        WindowInsets insets = WindowSurfaceHelper.newInsetsBuilder()
                .setVisible(WindowInsets.Type.ime(), true)
                .setRoundedCorner(RoundedCorner.POSITION_TOP_LEFT, corner).build();
        ApiInsetsCompat compat = new ApiInsetsCompat(InsetsCompat.toInsetsCompat(insets), insets);
        assertTrue(compat.isVisibleType(8));
        assertFalse(compat.isVisibleType(1));
        assertEquals(corner, WindowInsetsHelper.getTopLeftCorner(insets));
        assertNull(WindowInsetsHelper.getBottomRightCorner(insets));
    }

    @Test
    public void cleanerReleasesEverything() {
        CleanerState state = new CleanerState();
        List<String> order = new ArrayList<>();
        state.children.add(new Releasable() {
            public void release() {
                order.add("child");
            }

            public void onReleased() {
            }
        });
        state.registry.handles.put(3, "h");
        state.registry.handles.put(9, "h");
        state.tracker.pending.put(4, "p");
        state.holder.value = "v";
        new ResourceCleaner(state).release();
        assertEquals(List.of("child"), order);
        assertEquals(0, state.registry.handles.size());
        assertEquals(0, state.tracker.pending.size());
        assertNull(state.holder.value);
    }

    static class OwnerActivity extends Activity implements ConsumerHolderOwner {
        ConsumerHolder holder;

        public ConsumerHolder getConsumerHolder() {
            return holder;
        }
    }

    @Test
    public void actionsGoToTheActivitysConsumerHolder() {
        OwnerActivity activity = Robolectric.buildActivity(OwnerActivity.class).get();
        ActivityConsumer action = new ActivityConsumer() { };
        ActivityCallbackHelper.acceptAction(activity, action);
        List<ActivityConsumer> accepted = new ArrayList<>();
        activity.holder = accepted::add;
        ActivityCallbackHelper.acceptAction(activity, action);
        ActivityCallbackHelper.acceptAction(Robolectric.buildActivity(Activity.class).get(), action);
        assertEquals(List.of(action), accepted);
    }

    @Test
    public void displayFeaturesWithoutAreaAreDropped() {
        SidecarDisplayFeature fold = new SidecarDisplayFeature();
        assertEquals(false, DisplayFeatureFilter.NON_EMPTY_RECT.apply(fold));
        fold.getRect().set(0, 0, 0, 1200);
        assertEquals(true, DisplayFeatureFilter.NON_EMPTY_RECT.apply(fold));
    }

    @Test
    public void parcelStreamFindsKeyedEntries() {
        Parcel parcel = Parcel.obtain();
        ParcelTagStream out = new ParcelTagStream(parcel);
        out.beginKey(1);
        parcel.writeString("one");
        out.beginKey(2);
        ParcelTagStream nested = new ParcelTagStream(parcel);
        nested.beginKey(5);
        parcel.writeInt(55);
        nested.beginKey(6);
        parcel.writeInt(66);
        out.beginKey(3);
        parcel.writeInt(33);
        out.beginKey(4);

        parcel.setDataPosition(0);
        ParcelTagStream in = new ParcelTagStream(parcel, 0, parcel.dataSize(), "", new ClassCacheMap(), new ClassCacheMap(), new ClassCacheMap());
        assertTrue(in.seekKey(2));
        ParcelTagStream sub = in.createSubStream();
        assertSame(in.keyCache, sub.keyCache);
        assertTrue(sub.seekKey(5));
        assertEquals(55, parcel.readInt());
        assertTrue(sub.seekKey(6));
        assertEquals(66, parcel.readInt());
        assertTrue(in.seekKey(3));
        assertEquals(33, parcel.readInt());
        assertFalse(in.seekKey(0));
        parcel.recycle();
    }

    @Test
    public void assetLoaderPicksItsKeyAndDispatches() throws Exception {
        List<Object> results = new ArrayList<>();
        LoadCallback callback = new LoadCallback() {
            public void onCompressed() {
                results.add("compressed");
            }

            public void onResult(int type, Serializable payload) {
                results.add(type + ":" + payload);
            }
        };
        AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
        AssetFileLoader loader = new AssetFileLoader(assets, Runnable::run, callback, "a", null);
        assertNull(loader.sessionKey);
        assertNull(loader.openAssetOrNull(assets, "missing.bin"));
        loader.dispatch(7, "payload");
        assertEquals(List.of("7:payload"), results);

        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 29);
        assertSame(NetUtil.KEY_API_28, new AssetFileLoader(assets, Runnable::run, callback, "a", null).sessionKey);
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
    }
}
