/*
 * Swaps a fragment into a container with a fade animation, committing full-screen and inline
 * fragments in different ways.
 */
package com.zenrenix.taxophone.view.activities.base;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zenrenix.taxophone.R;

public class FragmentsActivity extends KeyboardControlActivity {

    protected void replaceFragment(int containerId, Fragment fragment, boolean fullScreenFragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.setCustomAnimations(R.anim.fragment_opacity_transition_animation_enter, R.anim.fragment_opacity_transition_animation_exit);
        ft.replace(containerId, fragment);

        // Full-screen fragments go on the back stack so Back returns to the previous one. If
        // commit fails because state was already saved, the commit is allowed to lose state, and
        // pending transactions then run at once. Inline fragments commit synchronously with no
        // back stack entry.
        if (fullScreenFragment) {
            ft.addToBackStack(null);
            try {
                ft.commit();
            } catch (IllegalStateException e) {
                ft.commitAllowingStateLoss();
            }
            fragmentManager.executePendingTransactions();
        } else {
            ft.commitNow();
        }
    }

}
