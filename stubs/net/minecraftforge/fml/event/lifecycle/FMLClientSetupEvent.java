// Stand-in for Forge's FMLClientSetupEvent: enqueued work is kept and run by the host after the event.
package net.minecraftforge.fml.event.lifecycle;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraftforge.eventbus.api.Event;

public class FMLClientSetupEvent extends Event {
    private final List<Runnable> work = new ArrayList<>();

    public CompletableFuture<Void> enqueueWork(Runnable runnable) {
        CompletableFuture<Void> future = new CompletableFuture<>();
        work.add(() -> {
            runnable.run();
            future.complete(null);
        });
        return future;
    }

    // Called by the host once every listener has seen the event.
    public void runEnqueuedWork() {
        work.forEach(Runnable::run);
        work.clear();
    }
}
