// Stand-in for SmartRefreshLayout (scwang): the refresh layout interface the app talks to.
package com.scwang.smartrefresh.layout.api;

public interface RefreshLayout {
    RefreshLayout finishRefresh();

    RefreshLayout setEnableLoadMore(boolean enabled);
}
