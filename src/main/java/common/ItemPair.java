package common;

/** Two strings kept together: a picked photo's preview path and its file path. */
public class ItemPair {

    public final String first;
    public final String second;

    public ItemPair(String first, String second) {
        this.first = first;
        this.second = second;
    }
}
