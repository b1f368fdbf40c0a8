/*
 * Shows the logged-in user's "common" orders in a pull-to-refresh list, fetched from OrderApi in
 * pages of 20. onCreateView wires up the list and its listeners, and then checkIsLogin decides
 * what appears. That is a not-logged-in prompt, a network error layout, or a loading layout
 * followed by a first request. Each request's callback hides the loading layout and then either
 * replaces the list on refresh, appends to it after scrolling to the end, or switches to the empty
 * or error layout. The paging offset, the more-pages flag and the loading flag are shared by the
 * refresh, scroll and callback paths, and each placeholder ViewStub stays null until first needed.
 */
package me.cytafen.customer.ui.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import me.cytafen.customer.R;
import me.cytafen.customer.api.OrderApi;
import me.cytafen.customer.bean.Order;
import me.cytafen.customer.http.HttpCallback;
import me.cytafen.customer.ui.activity.LoginActivity;
import me.cytafen.customer.ui.activity.OrderDetailActivity;
import me.cytafen.customer.ui.adapter.CommonOrderListAdapter;
import me.cytafen.customer.util.NetworkUtils;
import me.cytafen.customer.util.ToastUtils;
import me.cytafen.customer.util.UserPrefs;

public class CommonOrderFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, CommonOrderListAdapter.OnItemClickListener {
    private RecyclerView recyclerView;
    private SwipeRefreshLayout refreshLayout;
    private ViewStub netErrorLayout;
    private ViewStub loadingLayout;
    private ViewStub emptyLayout;
    private ViewStub notLoginLayout;
    private CommonOrderListAdapter adapter;
    private LinearLayoutManager layoutManager;
    private OrderApi orderApi;
    /**
     * Offset sent with each request; it grows by 20 after every full page and returns to 0 on
     * refresh or retry.
     */
    private int start = 0;
    private List<Order> orderList = new ArrayList<>();
    /**
     * Updated on every scroll, so the idle check can tell whether the last row is on screen.
     */
    private int lastVisibleItem;

    /**
     * Set before a load-more request and cleared in every callback, so at most one load-more is in
     * flight and a failed one can be tried again.
     */
    private boolean isLoading;
    private String userId;
    /**
     * Root view, kept so the ViewStubs can be looked up the first time each is needed.
     */
    private View view;
    private static final int REFRESHING = 1;
    private static final int LOADING_MORE = 2;
    /**
     * Cleared once a page returns fewer than 20 orders; refresh and retry set it again.
     */
    private boolean hasMore = true;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_order_list, container, false);
        setupViews();
        setupEventListeners();
        checkIsLogin();
        return view;
    }

    /**
     * Restarts from the first page and reruns the login check; the retry button calls it.
     */
    public void refreshUIElements() {
        start = 0;
        hasMore = true;
        checkIsLogin();
    }

    private void checkIsLogin() {
        // Without an activity there is no context for the login and network checks, so nothing is
        // shown or loaded.
        if (getActivity() == null) return;
        if (UserPrefs.isUserLogined(getActivity().getApplicationContext())) {
            // Logged in after the not-login layout was shown: it must not cover the list.
            if (notLoginLayout != null) notLoginLayout.setVisibility(View.GONE);
            if (!NetworkUtils.isNetworkAvailable(getActivity())) {
                setNetErrorLayout();
            } else {
                setLoadingLayout();
                // The user id is read only here; pull-to-refresh and load-more reuse this stored
                // value.
                userId = UserPrefs.getUser(getActivity().getApplicationContext()).getUser_id();
                getOrderList(userId, REFRESHING);
            }
        } else {
            setNotLoginLayout();
        }
    }

    private void setNotLoginLayout() {
        refreshLayout.setVisibility(View.GONE);
        // A ViewStub can be inflated only once. So the first call inflates the prompt and wires
        // its button, and later calls only show it again through the kept stub.
        if (notLoginLayout == null) {
            notLoginLayout = (ViewStub) view.findViewById(R.id.order_not_login);
            View notLoginInflatedLayout = notLoginLayout.inflate();
            TextView tv = (TextView) notLoginInflatedLayout.findViewById(R.id.not_login_tv);
            tv.setText("您还没有登录,登录查看订单");
            Button btnLogin = (Button) notLoginInflatedLayout.findViewById(R.id.not_login_btn);
            btnLogin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startToLogin();
                }
            });
        } else {
            notLoginLayout.setVisibility(View.VISIBLE);
        }
    }

    private void startToLogin() {
        Intent intent = new Intent(getActivity(), LoginActivity.class);
        // Tags the intent with LoginActivity.ORDER_WITH_LOGIN under the key intent_login_flag.
        intent.putExtra("intent_login_flag", LoginActivity.ORDER_WITH_LOGIN);
        startActivity(intent);
    }

    /**
     * Requests the page at the current start offset; loadStatus decides whether the result
     * replaces orderList or extends it.
     */
    private void getOrderList(String userId, final int loadStatus) {
        orderApi.searchOrders(getActivity(), userId, "common", start, new HttpCallback() {
            @Override
            public void onSuccess(Object data) {
                if (loadingLayout != null) {
                    loadingLayout.setVisibility(View.GONE);
                }
                if (refreshLayout.getVisibility() == View.GONE) {
                    refreshLayout.setVisibility(View.VISIBLE);
                }
                refreshLayout.setRefreshing(false);
                isLoading = false;
                // The callback's untyped data is turned into JSON and parsed back to get a typed
                // List of Order.
                Gson gson = new Gson();
                List<Order> list = new ArrayList<>();
                list = gson.fromJson(gson.toJson(data), new TypeToken<List<Order>>() {
                }.getType());
                // Paging example: a refresh returning 20 orders sets start to 20 and keeps
                // hasMore. A following load-more returning 7 appends them for 27 rows, clears
                // hasMore and leaves start at 20. An empty refresh shows the empty layout and
                // leaves orderList as it was.
                if (loadStatus == REFRESHING) {
                    if (list.size() == 0) {
                        setEmptyLayout();
                    } else {
                        // Orders after an empty refresh: the empty layout must not cover them.
                        if (emptyLayout != null) emptyLayout.setVisibility(View.GONE);
                        if (list.size() < 20) {
                            hasMore = false;
                        } else {
                            start += 20;
                        }
                        orderList = list;
                        setAdapter();
                    }
                } else if (loadStatus == LOADING_MORE) {
                    // An empty extra page only ends paging; setAdapter runs after both outcomes.
                    if (list.size() == 0) {
                        hasMore = false;
                    } else {
                        if (list.size() < 20) {
                            hasMore = false;
                        } else {
                            start += 20;
                        }
                        orderList.addAll(list);
                    }
                    setAdapter();
                }

            }

            @Override
            public void onMessage(String code, String msg) {
                if (loadingLayout != null) {
                    loadingLayout.setVisibility(View.GONE);
                }
                // With no list shown (a first load) the retry layout replaces the loading one, as
                // in onError; the server's message is shown either way.
                if (refreshLayout.getVisibility() == View.GONE) {
                    setNetErrorLayout();
                }
                refreshLayout.setRefreshing(false);
                ToastUtils.showToast(getActivity(), msg);
                isLoading = false;
            }

            @Override
            public void onError(String error) {
                if (loadingLayout != null) {
                    loadingLayout.setVisibility(View.GONE);
                }
                // Unlike onMessage, this always switches to the error layout and hides the list,
                // even when a list was already on screen.
                setNetErrorLayout();
                refreshLayout.setRefreshing(false);
                ToastUtils.showToast(getActivity(), "网络连接异常,数据加载失败");
                isLoading = false;
            }
        });


    }

    /**
     * Hides the list and shows the empty placeholder, inflating it with its image and text on
     * first use.
     */
    private void setEmptyLayout() {
        if (refreshLayout.getVisibility() == View.VISIBLE) {
            refreshLayout.setVisibility(View.GONE);
        }
        if (emptyLayout == null) {
            emptyLayout = (ViewStub) view.findViewById(R.id.order_data_empty);
            View emptyInflateLayout = emptyLayout.inflate();
            ImageView emptyImage = (ImageView) emptyInflateLayout.findViewById(R.id.data_empty_img);
            TextView emptyText = (TextView) emptyInflateLayout.findViewById(R.id.data_empty_textview);
            emptyImage.setBackgroundResource(R.mipmap.ic_order_empty);
            emptyText.setText("您近期还没有订单");
        } else {
            emptyLayout.setVisibility(View.VISIBLE);
        }

    }

    private void setAdapter() {
        // The first call builds the adapter on orderList and registers this fragment for row taps;
        // later calls hand it the current list.
        if (adapter == null) {
            adapter = new CommonOrderListAdapter(getActivity(), orderList);
            recyclerView.setAdapter(adapter);
            adapter.setOnItemClickListener(this);
        } else {
            adapter.setDataChanged(orderList);
        }
    }

    /**
     * Hides the list and shows the retry layout; the retry button is wired only once, when the
     * stub is inflated.
     */
    private void setNetErrorLayout() {
        refreshLayout.setVisibility(View.GONE);
        if (netErrorLayout == null) {
            netErrorLayout = (ViewStub) view.findViewById(R.id.order_net_error);
            View netErrorInflatedLayout = netErrorLayout.inflate();
            Button btn = (Button) netErrorInflatedLayout.findViewById(R.id.net_eroor_btn);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Hides the error layout before retrying from the first page; checkIsLogin shows
                    // it again if the network is still down.
                    netErrorLayout.setVisibility(View.GONE);
                    refreshUIElements();
                }
            });
        } else {
            netErrorLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the list behind the loading layout; onSuccess, onMessage and onError each hide the
     * loading layout again.
     */
    private void setLoadingLayout() {
        refreshLayout.setVisibility(View.GONE);
        if (loadingLayout == null) {
            loadingLayout = (ViewStub) view.findViewById(R.id.order_loading);
            loadingLayout.inflate();
        } else {
            loadingLayout.setVisibility(View.VISIBLE);
        }

    }

    private void setupEventListeners() {
        refreshLayout.setOnRefreshListener(this);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Loads the next page only when scrolling stops with the last item visible, more
                // pages remain and no page is already on its way.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && lastVisibleItem + 1 == adapter.getItemCount() && hasMore && !isLoading) {
                    // With 20 rows, going idle with last visible position 19 gives 19 + 1 == 20
                    // and starts a load; the spinner shows while it runs.
                    isLoading = true;
                    refreshLayout.setRefreshing(true);
                    getOrderList(userId, LOADING_MORE);
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                lastVisibleItem = layoutManager.findLastVisibleItemPosition();
            }
        });
    }

    private void setupViews() {
        orderApi = new OrderApi();
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.order_swiprefreshlayout);
        // Three colors cycle through the pull-to-refresh spinner.
        refreshLayout.setColorSchemeColors(Color.parseColor("#63ac5b"), Color.parseColor("#ee2424"), Color.parseColor("#ff8c00"));
        recyclerView = (RecyclerView) view.findViewById(R.id.order_recyclerview);
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
    }

    @Override
    public void onRefresh() {
        // A pull resets paging and reloads the first page for the stored user id.
        start = 0;
        hasMore = true;
        getOrderList(userId, REFRESHING);
    }

    @Override
    public void onItemClick(View view, int position) {
        Intent intent = new Intent(getActivity(), OrderDetailActivity.class);
        // The position indexes orderList, the same list the adapter was given, and the whole Order
        // is passed as an extra.
        intent.putExtra("order", orderList.get(position));
        startActivity(intent);
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
