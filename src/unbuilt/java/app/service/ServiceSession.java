/*
 * Holds the per-connection state for one ClientConfig: a request queue, two callback lists, a
 * LongHashSet and the current and pending load results with their timing fields. Every collection
 * is created here and exposed as a public field for other code to change.
 */
package app.service;

import callback.CallbackList;
import common.LoadState;
import common.LongHashSet;
import connection.ConnectionHandle;

public final class ServiceSession {
    public final ConnectionHandle connection;
    public final ClientConfig config;
    public final RequestQueue pendingQueue;
    public final CallbackList pendingCallbacks;
    public final CallbackList activeCallbacks;
    public final LongHashSet longSet;
    public long deadline;
    public LoadState currentResult;
    public LoadState pendingResult;
    public long lastUpdateTime;

    public ServiceSession(ConnectionHandle connection, ClientConfig config) {
        this.connection = connection;
        this.config = config;
        this.pendingQueue = new RequestQueue();
        this.pendingCallbacks = new CallbackList();
        this.activeCallbacks = new CallbackList();
        LongHashSet set = new LongHashSet(0, 0);
        // capacity is kept at a power of two so that mask = capacity - 1
        int capacity = 16;
        // 16 has exactly one set bit, so this branch is skipped and the set gets 16 slots with
        // mask 15. The fallback, highestOneBit(15) << 1, would also give 16.
        if (Integer.bitCount(16) != 1) {
            capacity = Integer.highestOneBit(15) << 1;
        }
        // The set is built with zero arguments and then its indices, array and mask are
        // overwritten directly, so head and tail both start at slot 0.
        set.head = 0;
        set.tail = 0;
        set.values = new long[capacity];
        set.mask = capacity - 1;
        this.longSet = set;
        this.currentResult = LoadState.INITIAL;
        // deadline starts at Long.MIN_VALUE + 1, far below any non-negative time. pendingResult
        // and lastUpdateTime keep their defaults, null and 0.
        this.deadline = -9223372036854775807L;
    }
}
