package common;

/** Two values kept together. */
public class ItemPair<F, S> {

    public final F first;
    public final S second;

    public ItemPair(F first, S second) {
        this.first = first;
        this.second = second;
    }
}
