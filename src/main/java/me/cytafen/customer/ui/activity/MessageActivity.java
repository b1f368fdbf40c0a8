/*
 * Shows the signed-in user's messages as a paged, pull-to-refresh list. onCreate builds the views,
 * attaches the listeners, then requests the first page. Each response from UserApi is turned into
 * Notice objects through Gson and either replaces the list (refresh) or is appended to it (load
 * more). The fields start, hasMore and noticeList are shared by the refresh handler, the scroll
 * listener and the callback: start is the offset sent to the server and advances by 20 only after
 * a full page, and hasMore stops further page requests. Tapping a row that has a detail URL opens
 * that URL in a web screen.
 */
package me.cytafen.customer.ui.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import me.cytafen.customer.R;
import me.cytafen.customer.api.UserApi;
import me.cytafen.customer.bean.Notice;
import me.cytafen.customer.http.HttpCallback;
import me.cytafen.customer.ui.adapter.NoticeListAdapter;
import me.cytafen.customer.ui.widget.TopBar;
import me.cytafen.customer.util.DividerItemDecoration;
import me.cytafen.customer.util.StringUtils;
import me.cytafen.customer.util.ToastUtils;
import me.cytafen.customer.util.UserPrefs;

/**
 * 消息列表界面
 *
 */
public class MessageActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, NoticeListAdapter.OnItemClickListener,TopBar.OnTopBarClickListener {

    private TopBar topBar;

    private UserApi userApi;
    private RecyclerView recyclerView;
    private NoticeListAdapter adapter;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Backing list for the adapter. A refresh replaces the reference and a load-more appends to
     * it, so onItemClick reads positions from the same data that was last handed to the adapter.
     */
    private List<Notice> noticeList = new ArrayList<>();
    private LinearLayoutManager layoutManager;
    private ViewStub emptyLayout;
    /**
     * Offset of the next page sent to the server. It stays 0 until a full page of 20 arrives, so
     * after two full pages it is 40.
     */
    private int start;
    /**
     * Cleared once any page returns fewer than 20 items, and set back to true only by onRefresh.
     */
    private boolean hasMore = true;
    /**
     * Adapter position of the last visible row. onScrolled keeps it current, and it is compared
     * with the item count when scrolling stops.
     */
    private int lastVisibleItem;


    /**
     * Load types are passed through getNoticeList to its callback, which uses them to choose
     * between replacing and appending results.
     */
    private static final int REFRESHING = 1;
    private static final int LOADING_MORE = 2;


    @Nullable
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_notice);
           // Views must be looked up first, because setEventListeners and loadData both use the
           // fields assigned here.
           setupViews();
        setEventListeners();
        loadData();
    }

    private void loadData() {
        getNoticeList(REFRESHING);
    }

    /**
    * 从服务器端获取消息列表
     */
    private void getNoticeList(final int loadType) {
        // Requests the page at the current start offset for the stored user. The callback below
        // updates the shared paging state.
        String user_id = UserPrefs.getUser(getApplicationContext()).getUser_id();
        userApi.getMessageList(getApplicationContext(), user_id, start, new HttpCallback() {
            @Override
            public void onSuccess(Object data) {
                // An earlier empty result may have hidden the list, so any success shows it again
                // and hides the placeholder if it was already inflated.
                if (refreshLayout.getVisibility() == View.GONE) {
                    refreshLayout.setVisibility(View.VISIBLE);
                }
                if (emptyLayout != null) {
                    emptyLayout.setVisibility(View.GONE);
                }

                refreshLayout.setRefreshing(false);
                Gson gson = new Gson();
                // Round-trips the untyped response through JSON so Gson can build typed Notice
                // objects from it.
                List<Notice> list = gson.fromJson(gson.toJson(data),new TypeToken<List<Notice>>(){}.getType());
                if (loadType == REFRESHING) {
                    // An empty first page shows the placeholder instead of the list and leaves the
                    // adapter untouched.
                    if (list.size() == 0) {
                        setEmptyLayout();
                    } else {
                        // Fewer than 20 rows means the server has no further pages. A full page
                        // moves the offset on: 20 rows fetched at start 0 set start to 20.
                        if (list.size() < 20) {
                            hasMore = false;
                        } else {
                            start += 20;
                        }
                        noticeList = list;
                        setAdapter();
                    }
                } else if (loadType == LOADING_MORE) {
                    // An empty extra page only ends paging. The adapter is still refreshed below.
                    if (list.size() == 0) {
                        //加载完毕
                        hasMore = false;
                    } else {
                        if (list.size() < 20) {
                            hasMore = false;
                        } else {
                            start += 20;
                        }
                        noticeList.addAll(list);
                    }
                    setAdapter();
                }
            }

            @Override
            public void onMessage(String code,String message) {
                // A server message only stops the spinner; the list and the paging state stay as
                // they are.
                refreshLayout.setRefreshing(false);

            }

            @Override
            public void onError(String error) {
                // A network failure stops the spinner and tells the user to pull down to retry.
                // The paging state is left unchanged for that retry.
                refreshLayout.setRefreshing(false);
                ToastUtils.showToast(MessageActivity.this,"网络连接失败,请检查网络下拉重试");
            }
        });
    }



    private void setEmptyLayout() {

        refreshLayout.setVisibility(View.GONE);
        // The ViewStub is inflated only on the first empty result. Later empty results just make
        // it visible again.
        if (emptyLayout == null) {
            emptyLayout = (ViewStub) findViewById(R.id.fragment_notice_empty);
            View view = emptyLayout.inflate();
            ImageView imgEmpty = (ImageView) view.findViewById(R.id.data_empty_img);
            TextView tvEmpty = (TextView) view.findViewById(R.id.data_empty_textview);
            imgEmpty.setBackgroundResource(R.mipmap.ic_message_empty);
            tvEmpty.setText("暂无消息");
        } else {
            emptyLayout.setVisibility(View.VISIBLE);
        }
    }

    private void setEventListeners() {
        topBar.setOnTopBarClickListener(this);
        refreshLayout.setOnRefreshListener(this);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Asks for the next page only when scrolling has stopped on the last adapter item,
                // the server may still have more and no load or refresh is still running.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && lastVisibleItem + 1 == adapter.getItemCount()) {
                    if (hasMore && !refreshLayout.isRefreshing()) {
                        // Turning the spinner on here also blocks a second request, because the
                        // check above fails until a callback turns the spinner off.
                        refreshLayout.setRefreshing(true);
                        getNoticeList(LOADING_MORE);//加载更多
                    }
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

        userApi = new UserApi();
        topBar = (TopBar) findViewById(R.id.message_top);
         recyclerView = (RecyclerView) findViewById(R.id.fragment_notice_recyclerview);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.fragment_notice_refreshlayout);
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        refreshLayout.setColorSchemeColors(
                Color.parseColor("#63ac5b"),
                Color.parseColor("#ee2424"),
                Color.parseColor("#ff8c00"));
        // Moves the spinner 24dp down, converted to pixels for the screen's density.
        refreshLayout.setProgressViewOffset(false, 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics()));
        // The spinner is shown for the first request, which onCreate starts right after this.
        refreshLayout.setRefreshing(true);
    }

    private void setAdapter() {
        // The adapter is created once, on the first non-empty result. Later results are passed to
        // that same adapter.
        if (adapter == null) {
            adapter = new NoticeListAdapter(this, noticeList);
            recyclerView.setAdapter(adapter);
            adapter.setOnItemClickListener(this);
        } else {
            adapter.setDataChanged(noticeList);
        }
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh starts over from offset 0 and re-enables paging before asking for the
        // first page.
        start = 0;
        hasMore = true;
        getNoticeList(REFRESHING);
    }

    @Override
    public void onItemClick(View view, int position) {
        // Positions map straight into noticeList. Rows without a detail URL do nothing on click.
        Notice notice = noticeList.get(position);
        if (!StringUtils.isNullOrEmpty(notice.getMessage_detail_url())) {
            Bundle bundle = new Bundle();
            bundle.putString("url", notice.getMessage_detail_url());
            WebWithMenuActivity.startActivity(MessageActivity.this, bundle,true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onLeftClick() {
        // The top bar's left button closes this screen.
        finish();
    }

    @Override
    public void onRightClick() {

    }
}
