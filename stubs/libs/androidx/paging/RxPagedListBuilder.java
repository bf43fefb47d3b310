/*
 * Stand-in for androidx.paging:paging-rxjava2, which no registry here serves: builds PagedLists
 * from a DataSource.Factory as a Flowable, a new list after each invalidation of the source.
 */
package androidx.paging;

import java.util.concurrent.Executor;

import androidx.arch.core.executor.ArchTaskExecutor;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;

public final class RxPagedListBuilder<Key, Value> {
    private final DataSource.Factory<Key, Value> dataSourceFactory;
    private final PagedList.Config config;

    public RxPagedListBuilder(DataSource.Factory<Key, Value> dataSourceFactory, PagedList.Config config) {
        this.dataSourceFactory = dataSourceFactory;
        this.config = config;
    }

    /**
     * Loads on the IO executor and notifies on the main thread; the list is emitted from the IO
     * executor.
     */
    public Flowable<PagedList<Value>> buildFlowable(BackpressureStrategy backpressureStrategy) {
        Executor fetchExecutor = ArchTaskExecutor.getIOThreadExecutor();
        Executor notifyExecutor = ArchTaskExecutor.getMainThreadExecutor();
        return Flowable.create(emitter -> {
            DataSource<Key, Value>[] current = new DataSource[1];
            DataSource.InvalidatedCallback onInvalidated = new DataSource.InvalidatedCallback() {
                @Override
                public void onInvalidated() {
                    fetchExecutor.execute(() -> build());
                }

                private void build() {
                    if (emitter.isCancelled()) return;
                    current[0] = dataSourceFactory.create();
                    current[0].addInvalidatedCallback(this);
                    emitter.onNext(new PagedList.Builder<>(current[0], config)
                            .setFetchExecutor(fetchExecutor)
                            .setNotifyExecutor(notifyExecutor)
                            .build());
                }
            };
            emitter.setCancellable(() -> {
                if (current[0] != null) current[0].removeInvalidatedCallback(onInvalidated);
            });
            onInvalidated.onInvalidated();
        }, backpressureStrategy);
    }
}
