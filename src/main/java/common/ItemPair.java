package common;

/** Two values kept together (the plain pair; used without type arguments). */
public class ItemPair {

    public final Object first;
    public final Object second;

    public ItemPair(Object first, Object second) {
        this.first = first;
        this.second = second;
    }
}
