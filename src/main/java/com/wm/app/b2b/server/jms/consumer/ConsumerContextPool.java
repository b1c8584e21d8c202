package com.wm.app.b2b.server.jms.consumer;

import com.wm.app.b2b.server.jms.JMSSubsystemException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The pooled consumer contexts of one consumer. Idle contexts are handed out in the order of
 * PooledConsumerContext.compareTo (earliest returned first, those with outstanding horizontal
 * scalability requests last); new ones are created while the pool is below its maximum.
 */
class ConsumerContextPool
{
  private static final AtomicLong NEXT_ID = new AtomicLong();

  private final int _minSize;
  private int _maxSize;
  private final Consumer _owner;

  /** compareTo never returns 0, so a sorted set could not find a context again: a queue it is */
  final PriorityQueue<PooledConsumerContext> _idle = new PriorityQueue<PooledConsumerContext>();
  final Set<PooledConsumerContext> _inUse = new HashSet<PooledConsumerContext>();
  private boolean _destroyed = false;

  ConsumerContextPool(int minSize, int maxSize, Consumer owner)
  {
    _minSize = minSize;
    _maxSize = maxSize;
    _owner = owner;
  }

  /**
   * The first idle context, or a new one while the pool is below its maximum; null when neither
   * can be had or the pool is destroyed.
   */
  synchronized PooledConsumerContext allocate() throws JMSSubsystemException
  {
    if (_destroyed)
      return null;
    PooledConsumerContext context = _idle.poll();
    if (context == null)
    {
      if (count() >= _maxSize)
        return null;
      context = new PooledConsumerContext(_owner.getContextFactory(), this);
      context.setID(NEXT_ID.incrementAndGet());
    }
    context._used = true;
    _inUse.add(context);
    return context;
  }

  /**
   * Take a context back. A context that is not in use (returned already) is ignored. One the pool
   * has no room for, because it is destroyed or its maximum was lowered, is destroyed instead.
   */
  void returnToPool(PooledConsumerContext context)
  {
    synchronized (this)
    {
      if (!_inUse.remove(context))
        return;
      context._used = false;
      if (_destroyed || count() >= _maxSize)
        context.destroy();
      else
      {
        context.resetInsertTime();
        _idle.add(context);
      }
    }
    _owner.contextReturned();
  }

  /**
   * Drop a context the caller has destroyed.
   */
  void release(PooledConsumerContext context)
  {
    synchronized (this)
    {
      _inUse.remove(context);
      _idle.remove(context);
    }
    _owner.contextReturned();
  }

  /**
   * Destroy and drop every idle context; allocate creates fresh ones.
   */
  synchronized void releaseAll()
  {
    for (PooledConsumerContext context : _idle)
      context.destroy();
    _idle.clear();
  }

  /**
   * Destroy every context, idle or in use. Nothing is allocated afterwards.
   */
  synchronized void destroy()
  {
    _destroyed = true;
    releaseAll();
    List<PooledConsumerContext> inUse = new ArrayList<PooledConsumerContext>(_inUse);
    _inUse.clear();
    for (PooledConsumerContext context : inUse)
    {
      context._used = false;
      context.destroy();
    }
  }

  /** Contexts that could be allocated now */
  synchronized int available()
  {
    return _destroyed ? 0 : _idle.size() + Math.max(0, _maxSize - count());
  }

  synchronized int usedCount()
  {
    return _inUse.size();
  }

  synchronized int count()
  {
    return _idle.size() + _inUse.size();
  }

  int getMinSize()
  {
    return _minSize;
  }

  synchronized int getMaxSize()
  {
    return _maxSize;
  }

  synchronized void setMaxSize(int maxSize)
  {
    _maxSize = maxSize;
  }
}
