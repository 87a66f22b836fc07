package com.talnevex.yocard.ui.tools;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.talnevex.yocard.ui.base.BaseDialogFragment;

public class FragmentLauncher {

    /**
     * Показывает диалоговое окно. Используется только с BaseDialogFragment.
     * Старый фрагмент с тем же тэгом удаляется перед добавлением нового.
     *
     * @param activity            если activity равно null или уже закрывается, диалог не показывается
     * @param baseDialogFragment  диалог; если он уже виден, повторно не добавляется
     * @param tag                 если тэг не указан (null), то не будет работать remove( fragment )
     * @param isSaveInstanceState если true, диалог не показывается
     */
    public static void showDialogFragment(FragmentActivity activity, BaseDialogFragment baseDialogFragment, String tag, boolean isSaveInstanceState) {
        // These checks come before the transaction, because committing after the state is saved
        // throws IllegalStateException.
        if (activity != null && !activity.isFinishing() && !baseDialogFragment.isVisible()
                && !isSaveInstanceState) {
            try {
                FragmentManager fm = activity.getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                Fragment oldFragment = fm.findFragmentByTag(tag);
                if (oldFragment != null) {
                    // The remove and the add share one transaction, so the old and new dialogs are
                    // never shown together.
                    ft.remove(oldFragment);
                }
                ft.add(baseDialogFragment, tag);
                // commit() is asynchronous, so the dialog appears only when the pending
                // transaction runs.
                ft.commit();
            } catch (IllegalStateException | NullPointerException e) {
                // нельзя добавлять в Activity, которые уже закрыты
                e.printStackTrace();
            }
        }
    }
}
