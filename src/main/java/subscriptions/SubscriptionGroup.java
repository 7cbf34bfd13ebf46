package subscriptions;

import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;

/**
 * Subscriptions that belong to one screen part (e.g. a crew card and its fragment) and end
 * together. Unlike a disposed CompositeDisposable, the group takes new ones after clear().
 */
public class SubscriptionGroup {

	private final CompositeDisposable disposables = new CompositeDisposable();

	public void add(Disposable disposable) {
		disposables.add(disposable);
	}

	public void clear() {
		disposables.clear();
	}
}
