package com.google.android.syncadapters.bookmarks;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * A bounded blocking queue that its producer or consumer can shut. Once closed, puts fail and
 * takers drain what is queued, then get null; once killed, what is queued is dropped as well.
 */
public class ClosableBlockingQueue<T> {
  private final ArrayDeque<T> mItems = new ArrayDeque<T>();
  private final int mCapacity;
  private boolean mClosed = false;

  /**
   * Thrown by a put into a queue that is shut.
   */
  public static class QueueClosedException extends Exception {
    private static final long serialVersionUID = 1L;
  }

  public ClosableBlockingQueue(int capacity) {
    mCapacity = capacity;
  }

  /**
   * Adds the item, waiting while the queue is full.
   */
  public synchronized void put(T item) throws InterruptedException, QueueClosedException {
    while (!mClosed && mItems.size() >= mCapacity) {
      wait();
    }
    if (mClosed) {
      throw new QueueClosedException();
    }
    mItems.add(item);
    notifyAll();
  }

  /**
   * Returns the next item, waiting while the queue is empty; null once it is shut and drained.
   */
  public synchronized T take() throws InterruptedException {
    while (!mClosed && mItems.isEmpty()) {
      wait();
    }
    notifyAll();
    return mItems.poll();
  }

  /**
   * Returns up to n items, waiting for the first; empty once the queue is shut and drained.
   */
  public synchronized List<T> take(int n) throws InterruptedException {
    final List<T> items = new ArrayList<T>();
    while (!mClosed && mItems.isEmpty()) {
      wait();
    }
    while (items.size() < n && !mItems.isEmpty()) {
      items.add(mItems.poll());
    }
    notifyAll();
    return items;
  }

  /**
   * Stops puts; takers still get what is queued.
   */
  public synchronized void close() {
    mClosed = true;
    notifyAll();
  }

  /**
   * Stops puts and drops what is queued.
   */
  public synchronized void kill() {
    mItems.clear();
    close();
  }
}
