// Stand-in for CameraX's androidx.camera.lifecycle.ProcessCameraProvider (the real library needs
// a device camera). There is no camera: frames are read from a picture file.
//   -Dcamera.frame=/path/to/picture.png   picture handed to ImageAnalysis analyzers as each frame
//   -Dcamera.frame.limit=N                 frames handed over per bind (default 10)
// getInstance(context) gives an already completed future of the one provider of the process.
// bindToLifecycle(owner, selector, useCases...) binds the use cases to the owner's lifecycle:
// frames flow to a bound ImageAnalysis while the owner is at least STARTED, one at a time (the next
// after the previous ImageProxy is closed), at most N per bind; unbindAll() or the owner's
// ON_DESTROY ends them (see androidx.camera.core.ImageAnalysis). Call both on the main thread.
package androidx.camera.lifecycle;

import android.content.Context;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.UseCase;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

public final class ProcessCameraProvider {

    private static final ProcessCameraProvider INSTANCE = new ProcessCameraProvider();

    /** Use cases bound per lifecycle owner, with the observer watching that owner. */
    private final Map<LifecycleOwner, Binding> bindings = new IdentityHashMap<>();

    private ProcessCameraProvider() {
    }

    /**
     * The context is ignored here; CameraX uses it to set up the camera.
     */
    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        return new DoneFuture<>(INSTANCE);
    }

    /**
     * Returns nothing in this stub; CameraX's bindToLifecycle returns the bound Camera.
     */
    public void bindToLifecycle(LifecycleOwner owner, CameraSelector selector,
                                UseCase... useCases) {
        // No main-thread check in this stub; CameraX throws IllegalStateException when called off
        // the main thread.
        if (owner == null || selector == null) {
            throw new NullPointerException("owner and selector are required");
        }
        Lifecycle lifecycle = owner.getLifecycle();
        if (lifecycle.getCurrentState() == Lifecycle.State.DESTROYED) {
            return; // nothing to bind to any more
        }
        List<UseCase> added = new ArrayList<>();
        synchronized (this) {
            for (UseCase useCase : useCases) {
                Binding holder = findBinding(useCase);
                if (holder != null && holder.owner != owner) {
                    throw new IllegalStateException(
                            "Use case is already bound to another lifecycle owner");
                }
                if (holder == null && !added.contains(useCase)) {
                    added.add(useCase);
                }
            }
        }
        if (added.isEmpty()) {
            return;
        }
        Binding binding;
        boolean newBinding;
        synchronized (this) {
            binding = bindings.get(owner);
            newBinding = binding == null;
            if (newBinding) {
                binding = new Binding(owner);
                bindings.put(owner, binding);
            }
            binding.useCases.addAll(added);
        }
        for (UseCase useCase : added) {
            useCase.onBoundToCamera();
        }
        if (newBinding) {
            // Delivers the events up to the owner's current state, so ON_START may arrive here.
            lifecycle.addObserver(binding);
        }
        if (lifecycle.getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            for (UseCase useCase : added) {
                useCase.onCameraActive(true);
            }
        }
    }

    public void unbindAll() {
        List<Binding> all;
        synchronized (this) {
            all = new ArrayList<>(bindings.values());
        }
        for (Binding binding : all) {
            unbind(binding);
        }
    }

    private void unbind(Binding binding) {
        List<UseCase> useCases;
        synchronized (this) {
            if (bindings.get(binding.owner) != binding) {
                return;
            }
            bindings.remove(binding.owner);
            useCases = new ArrayList<>(binding.useCases);
            binding.useCases.clear();
        }
        binding.owner.getLifecycle().removeObserver(binding);
        for (UseCase useCase : useCases) {
            useCase.onUnboundFromCamera();
        }
    }

    private Binding findBinding(UseCase useCase) {
        for (Binding binding : bindings.values()) {
            if (binding.useCases.contains(useCase)) {
                return binding;
            }
        }
        return null;
    }

    private final class Binding implements LifecycleEventObserver {
        final LifecycleOwner owner;
        final List<UseCase> useCases = new ArrayList<>();

        Binding(LifecycleOwner owner) {
            this.owner = owner;
        }

        @Override
        public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
            if (event == Lifecycle.Event.ON_DESTROY) {
                unbind(this);
                return;
            }
            if (event != Lifecycle.Event.ON_START && event != Lifecycle.Event.ON_STOP) {
                return;
            }
            List<UseCase> current;
            synchronized (ProcessCameraProvider.this) {
                current = new ArrayList<>(useCases);
            }
            for (UseCase useCase : current) {
                useCase.onCameraActive(event == Lifecycle.Event.ON_START);
            }
        }
    }

    /** A future that is complete from the start; listeners run at once on their executor. */
    private static final class DoneFuture<V> implements ListenableFuture<V> {
        private final V value;

        DoneFuture(V value) {
            this.value = value;
        }

        @Override
        public void addListener(Runnable listener, Executor executor) {
            executor.execute(listener);
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            return false;
        }

        @Override
        public boolean isCancelled() {
            return false;
        }

        @Override
        public boolean isDone() {
            return true;
        }

        @Override
        public V get() {
            return value;
        }

        @Override
        public V get(long timeout, TimeUnit unit) {
            return value;
        }
    }
}
