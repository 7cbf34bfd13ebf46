package jg;

/**
 * Where the paged orders history list stands: its status while pages load.
 */
public class PagingState {

    /** Idle between pages, loading a page, or at the last page. */
    public enum Status {
        IDLE,
        LOADING,
        FINISHED
    }
}
