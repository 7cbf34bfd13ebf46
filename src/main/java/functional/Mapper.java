package functional;

import io.reactivex.rxjava3.functions.Function;

/**
 * A mapping step of a reactive chain, e.g. the one that turns a failed address request into the
 * source that replaces it.
 */
public interface Mapper<T, R> extends Function<T, R> {
}
