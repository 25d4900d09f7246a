package com.android.volley;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A request dispatch queue with a thread pool of dispatchers.
 *
 * Calling {@link RequestQueue#add(Request)} will enqueue the given Request for dispatch,
 * resolving from either cache or network on a worker thread,
 * and delivering the result through the queue's delivery.
 */
public class RequestQueue {

    /** Callback interface for completed requests. */
    public static interface RequestFinishedListener {
        /** Called when a request has finished processing. */
        public void onRequestFinished(Request request);
    }

    /** Used for generating monotonically-increasing sequence numbers for requests. */
    private final AtomicInteger mSequenceGenerator = new AtomicInteger();

    /** The set of all requests added to this queue and not yet finished. */
    private final Set mCurrentRequests = new HashSet();

    /** The cache triage queue. */
    private final PriorityBlockingQueue mCacheQueue =
        new PriorityBlockingQueue();

    /** The queue of requests that are actually going out to the network. */
    private final PriorityBlockingQueue mNetworkQueue =
        new PriorityBlockingQueue();

    /** Cache handed to the dispatchers. */
    private final Cache mCache;

    /** Network handed to the network dispatchers. */
    private final Network mNetwork;

    /** Response delivery mechanism. */
    private final ResponseDelivery mDelivery;

    /** The network dispatchers. */
    private final NetworkDispatcher[] mDispatchers;

    /** The cache dispatcher. */
    private CacheDispatcher mCacheDispatcher;

    private final List<RequestFinishedListener> mFinishedListeners =
            new ArrayList<>();

    /** Event listeners; nothing in this class adds to this list. */
    private final List mEventListeners = new ArrayList();

    /**
     * Creates the worker pool. Processing will not begin until {@link #start()} is called.
     *
     * @param cache The cache passed to the dispatchers
     * @param network The network used by the network dispatchers
     * @param threadPoolSize Number of network dispatcher threads to create
     * @param delivery The delivery used for posting responses and errors
     */
    public RequestQueue(Cache cache, Network network,
            int threadPoolSize, ResponseDelivery delivery) {
        // All four fields are final and set only here, so each start() reuses the same cache,
        // network, delivery and dispatcher array.
        this.mCache = cache;
        this.mNetwork = network;
        // The array is only sized here; its slots stay null until start() fills them, which is why
        // stop() checks each one. A size of zero gives no network dispatchers, and a negative size
        // throws NegativeArraySizeException.
        this.mDispatchers = new NetworkDispatcher[threadPoolSize];
        this.mDelivery = delivery;
    }

    /**
     * Creates the worker pool. Processing will not begin until {@link #start()} is called.
     *
     * @param cache The cache passed to the dispatchers
     * @param network The network used by the network dispatchers
     * @param threadPoolSize Number of network dispatcher threads to create
     */
    public RequestQueue(Cache cache, Network network, int threadPoolSize) {
        // The default delivery gets a Handler on the main Looper, not the calling thread's Looper.
        this(cache, network, threadPoolSize,
                new ExecutorDelivery(new Handler(Looper.getMainLooper())));
    }

    /**
     * Creates the worker pool with four network dispatchers.
     * Processing will not begin until {@link #start()} is called.
     *
     * @param cache The cache passed to the dispatchers
     * @param network The network used by the network dispatchers
     */
    public RequestQueue(Cache cache, Network network) {
        this(cache, network, 4);
    }

    /**
     * Starts the dispatchers in this queue.
     */
    public void start() {
        stop();  // Make sure any currently running dispatchers are stopped.
        // Create the cache dispatcher and start it.
        this.mCacheDispatcher = new CacheDispatcher(
                mCacheQueue, mNetworkQueue, mCache, mDelivery);
        this.mCacheDispatcher.start();

        // Create network dispatchers (and corresponding threads) up to the pool size.
        for (int i = 0; i < mDispatchers.length; i++) {
            // Every network dispatcher takes the one shared network queue mNetworkQueue, the same queue the
            // cache dispatcher receives.
            NetworkDispatcher networkDispatcher = new NetworkDispatcher(mNetworkQueue, mNetwork,
                    mCache, mDelivery);
            // The dispatcher is stored so that a later stop() can reach it. A repeated start()
            // overwrites the slots from the earlier run.
            mDispatchers[i] = networkDispatcher;
            networkDispatcher.start();
        }
    }

    /**
     * Stops the cache and network dispatchers.
     */
    public void stop() {
        if (this.mCacheDispatcher != null) {
            this.mCacheDispatcher.quit();
        }
        for (NetworkDispatcher mDispatcher : mDispatchers) {
            if (mDispatcher != null) {
                mDispatcher.quit();
            }
        }
    }
    
    /**
     * Gets a sequence number.
     */
    public int getSequenceNumber() {
        // The first number handed out is 1. After Integer.MAX_VALUE the counter wraps to negative
        // values.
        return mSequenceGenerator.incrementAndGet();
    }
    
    /**
     * Adds a Request to the dispatch queue.
     * @param request The request to service
     * @return The passed-in request
     */
    public Request add(Request request) {
        // Tag the request as belonging to this queue and add it to the set of current requests.
        request.setRequestQueue(this);
        // mCurrentRequests is a plain HashSet, so every access locks on it. Adding the same request twice keeps
        // one entry, but the request is still queued again.
        synchronized (mCurrentRequests) {
            mCurrentRequests.add(request);
        }

        // Process requests in the order they are added.
        request.setSequence(getSequenceNumber());
        request.addMarker("add-to-queue");

        // If the request is uncacheable, skip the cache queue and go straight to the network.
        sendRequestEvent(request, 0);
        // The queue and sequence are set before this point because a dispatcher thread may take
        // the request as soon as it is enqueued.
        beginRequest(request);
        return request;
    }
    /**
     * Adds a {@link RequestFinishedListener}.
     *
     * @param listener the listener to add
     */
    public void addRequestFinishedListener(RequestFinishedListener listener) {
        synchronized (mFinishedListeners) {
            mFinishedListeners.add(listener);
        }
    }

    /**
     * Removes a {@link RequestFinishedListener}.
     */
    public void removeRequestFinishedListener(RequestFinishedListener listener) {
        synchronized (mFinishedListeners) {
            mFinishedListeners.remove(listener);
        }
    }

    /**
     * Indicates that processing of the given request has finished: removes it from the
     * current requests and notifies the finished listeners.
     */
    void finish(Request request) {
        // Remove from the set of requests currently being processed.
        synchronized (mCurrentRequests) {
            // Removing a request that is not in the set does nothing.
            mCurrentRequests.remove(request);
        }

        // Callbacks run while the lock on mFinishedListeners is held. A listener that adds or removes listeners
        // from inside onRequestFinished modifies mFinishedListeners mid-iteration, and the ArrayList iterator then
        // throws ConcurrentModificationException.
        synchronized (mFinishedListeners) {
            for (RequestFinishedListener listener : mFinishedListeners) {
                listener.onRequestFinished(request);
            }
        }

        // Event 5 is sent only after every finished listener has run.
        sendRequestEvent(request, 5);
    }

    /** Puts the request on the cache queue, or on the network queue if it should not be cached. */
    void beginRequest(Request request) {
        if (!request.shouldCache()) {
            sendRequestOverNetwork(request);
        } else {
            mCacheQueue.add(request);
        }
    }

    /** Puts the request on the network queue. */
    void sendRequestOverNetwork(Request request) {
        // PriorityBlockingQueue is unbounded, so add never blocks the caller.
        mNetworkQueue.add(request);
    }

    /** Passes a request event to the event listeners; a registered listener fails here. */
    void sendRequestEvent(Request request, int event) {
        synchronized (mEventListeners) {
            Iterator iterator = mEventListeners.iterator();
            // Nothing here adds to mEventListeners, so with the list empty this returns without effect.
            if (iterator.hasNext()) {
                android.support.v4.media.session.b_2.a(iterator.next());
                throw null;
            }
        }
	}
    
}
