/*
 * Base for these fragments that drops every RxBus registration the fragment holds when it is
 * destroyed.
 */
package com.evlelor.fly.ui.fragment;

import com.evlelor.common.rx.bus.RxBus;
import com.evlelor.fly.base.BaseFragment;
import com.evlelor.fly.ui.activity.CommonActivity;

public abstract class CommonFragment<A extends CommonActivity> extends BaseFragment<A> {
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        RxBus.getInstance().unregister(this);
    }
}
