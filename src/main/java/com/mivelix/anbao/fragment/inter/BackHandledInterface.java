/*
 * Callback through which a BaseFragment is set as the currently selected fragment.
 */
package com.mivelix.anbao.fragment.inter;

import com.mivelix.anbao.base.BaseFragment;

public interface BackHandledInterface {

    /**
     * 当前应该将自己设定成主Fragment
     */
    void setSelectedFragment(BaseFragment selectedFragment);
}
