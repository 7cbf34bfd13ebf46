package app.di.scoped;

import dagger.internal.Preconditions;

public final class SingletonProvider implements ScopedProvider
{

  /**
   * Sentinel, not null, so a null result from the delegate is still memoized and the delegate runs
   * once.
   */
  private static final Object UNINITIALIZED = new Object();

  private volatile Object instance = UNINITIALIZED;

  private volatile ScopedProvider delegate;

  private SingletonProvider(ScopedProvider delegate)
  {
    this.delegate = delegate;
  }

  public static ScopedProvider of(ScopedProvider delegate)
  {
    Preconditions.checkNotNull(delegate);
    // Avoids memoizing a provider more than once.
    return (delegate instanceof SingletonProvider) ? delegate : new SingletonProvider(delegate);
  }

  @Override
  public Object get()
  {
    // A single read when the instance is not uninitialized satisfies the common case.
    // Only on the first invocation for a given instance do we have to "lock" the provider.
    Object result = instance;
    if (result == UNINITIALIZED)
    {
      synchronized (this)
      {
        // Re-read inside the lock, so a thread that waited sees the value stored by the thread
        // that went first.
        result = instance;
        if (result == UNINITIALIZED)
        {
          result = delegate.get();
          // The field is passed, not the local result, because a recursive get() from the delegate
          // on this thread reenters the lock and may already have set it.
          instance = assertSameResult(instance, result);

          // Null out the reference to the provider. We are never going to need it again, so we can
          // make it eligible for GC.
          delegate = null;
        }
      }
    }
    return result;
  }

  /**
   * A recursive invocation is only tolerated when it produced the same result; otherwise it is
   * considered an error.
   */
  private static Object assertSameResult(Object oldValue, Object newValue)
  {
    if (oldValue != UNINITIALIZED && oldValue != newValue)
    {
      throw new IllegalStateException(
              "Scoped provider was invoked recursively returning "
                      + "different results: "
                      + oldValue
                      + " & "
                      + newValue
                      + ". "
                      + "This is likely due to a circular dependency.");
    }
    return newValue;
  }
}
