package com.zenrenix.taxophone.ui.news;

/**
 * The news screen as its presenter sees it. NewsView.setCallbacks takes its Callbacks; no caller
 * asks anything of them yet.
 */
public interface NewsScreen {

    interface Callbacks {
    }
}
