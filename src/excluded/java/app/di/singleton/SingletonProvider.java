package app.di.singleton;

import app.di.singleton.d_2;

public final class SingletonProvider implements ScopedProvider
{

  /**
   * A private sentinel rather than null, so a delegate that returns null is cached and not called
   * again.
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
    d_2.b(delegate);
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
        // Checked again under the lock, because another thread may have finished while this one
        // waited.
        result = instance;
        if (result == UNINITIALIZED)
        {
          result = delegate.get();
          // Reads the field, not the local: the delegate may call get() on this thread, reenter
          // the lock and store a value first.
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
