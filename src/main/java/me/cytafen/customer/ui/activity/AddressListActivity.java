/*
 * Shows the signed-in user's shipping addresses, lets the user add or edit them in
 * AddressEditActivity, and can return a picked address to its caller. onCreate wires the views,
 * starts the list request and reads the launch flag. The HTTP callback then switches between the
 * list and three lazily inflated stub layouts for loading, empty and error. addressList is the
 * shared data: each successful load replaces it, onActivityResult patches it in place, and
 * setAdapter hands it to the adapter, so changes made here show without another request.
 */
package me.cytafen.customer.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import me.cytafen.customer.R;
import me.cytafen.customer.api.AddressApi;
import me.cytafen.customer.bean.Address;
import me.cytafen.customer.http.HttpCallback;
import me.cytafen.customer.ui.adapter.AddressListAdapter;
import me.cytafen.customer.ui.widget.TopBar;
import me.cytafen.customer.util.DividerItemDecoration;
import me.cytafen.customer.util.StringUtils;
import me.cytafen.customer.util.UserPrefs;

/**
 * 地址列表页面
 */
public class AddressListActivity extends BaseActivity implements View.OnClickListener,
        AddressListAdapter.OnItemClickListener, AddressListAdapter.OnEditClickListener, TopBar.OnTopBarClickListener {

    /**
     * Request codes tell onActivityResult whether the edit screen was opened to add an address or
     * to update one.
     */
    private static final int ADD_ADDRESS_REQUEST_CODE = 101;
    private static final int UPDATE_ADDRESS_REQUEST_CODE = 102;

    private TopBar topBar;
    private RecyclerView recyclerView;
    private RelativeLayout layoutAdd;
    /**
     * The three ViewStub fields stay null until their layout is first needed. Once set they are
     * kept, because a stub can only be inflated once, and later calls only toggle visibility.
     */
    private ViewStub netErrorLayout;
    private ViewStub loadingLayout;
    private ViewStub emptyLayout;
    private AddressListAdapter addressListAdapter;
    private AddressApi addressApi;
    /**
     * Starts as an empty list so that an address added before any successful load still has
     * somewhere to go; a successful load replaces the whole reference.
     */
    private List<Address> addressList = new ArrayList<>();
    /**
     * Set from the launch bundle. Only the value "submit_order_select_address" changes behaviour,
     * turning item taps into a selection that is returned to the caller.
     */
    private String intentFlag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_address_list);
        // setupViews must run first, because it creates addressApi and finds recyclerView, and
        // getAddressList uses both immediately.
        setupViews();
        setEventListeners();
        getAddressList();
        getData();
    }

    private void getData() {

        // The launching screen passes its options in a nested bundle under "extra_data". Without
        // it intentFlag stays null and the screen works as a plain address manager.
        Bundle bundle = getIntent().getBundleExtra("extra_data");
        if (bundle != null) {
            intentFlag = bundle.getString("flag");
        }

    }

    /**
     * 获取用户收货地址列表
     */
    private void getAddressList() {
        // The user id comes from the user stored in UserPrefs, not from the intent.
        String userId = UserPrefs.getUser(getApplicationContext()).getUser_id();
        // The list is hidden and the loading layout shown before the request, so every callback
        // outcome below has to hide the loading layout again.
        setLoadingLayout();
        addressApi.getAddressList(getApplicationContext(), userId, new HttpCallback() {
            @Override
            public void onSuccess(Object data) {
                if (recyclerView.getVisibility() == View.GONE) {
                    recyclerView.setVisibility(View.VISIBLE);
                }
                if (loadingLayout != null) {
                    loadingLayout.setVisibility(View.GONE);
                }
                // A null payload leaves the list visible with whatever it already held, and shows
                // neither the empty layout nor the error layout.
                if (data != null) {
                    Gson gson = new Gson();
                    // The callback hands back an untyped object, so it is serialised back to JSON
                    // and parsed as a List<Address>. The result replaces addressList rather than
                    // being merged into it.
                    addressList = gson.fromJson(gson.toJson(data), new TypeToken<List<Address>>() {
                    }.getType());
                    if (addressList.size() == 0) {
                        setEmptyLayout();
                    } else {
                        setAdapter();
                    }
                }
            }

            // The server's message is shown over the same retry layout as a network error.
            @Override
            public void onMessage(String code, String message) {
                Toast.makeText(AddressListActivity.this, message, Toast.LENGTH_SHORT).show();
                setNetErrorLayout();
            }

            @Override
            public void onError(String error) {
                setNetErrorLayout();
            }
        });
    }

    /**
     * The first call creates the adapter and registers this activity for item taps and edit taps.
     * Later calls only give the existing adapter the current list, so the listeners are attached
     * once.
     */
    private void setAdapter() {
        if (addressListAdapter == null) {
            addressListAdapter = new AddressListAdapter(this, addressList);
            recyclerView.setAdapter(addressListAdapter);
            addressListAdapter.setOnEditClickListener(this);
            addressListAdapter.setOnItemClickListener(this);
        } else {
            addressListAdapter.setDataChanged(addressList);
        }
    }

    private void setEventListeners() {
        layoutAdd.setOnClickListener(this);
        topBar.setOnTopBarClickListener(this);
    }

    private void setupViews() {
        addressApi = new AddressApi();
        topBar = (TopBar) findViewById(R.id.address_list_top);
        layoutAdd = (RelativeLayout) findViewById(R.id.address_list_layout_add);
        recyclerView = (RecyclerView) findViewById(R.id.address_list_recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
    }

    /**
     * Hides the list and any error layout, then shows the loading layout, inflating it on first
     * use.
     */
    private void setLoadingLayout() {
        if (recyclerView.getVisibility() == View.VISIBLE) {
            recyclerView.setVisibility(View.GONE);
        }
        if (netErrorLayout != null) {
            netErrorLayout.setVisibility(View.GONE);
        }
        if (loadingLayout == null) {
            loadingLayout = (ViewStub) findViewById(R.id.address_list_loading);
            loadingLayout.inflate();
        } else {
            loadingLayout.setVisibility(View.VISIBLE);
        }
    }

    private void setEmptyLayout() {
        if (recyclerView.getVisibility() == View.VISIBLE) {
            recyclerView.setVisibility(View.GONE);
        }
        if (netErrorLayout != null) {
            netErrorLayout.setVisibility(View.GONE);
        }
        if (loadingLayout != null) {
            loadingLayout.setVisibility(View.GONE);
        }
        // The empty layout's image and text are set only on first inflation; afterwards the
        // already configured view is just made visible again.
        if (emptyLayout == null) {
            emptyLayout = (ViewStub) findViewById(R.id.address_list_empty);
            emptyLayout.inflate();
            ImageView img = (ImageView) findViewById(R.id.data_empty_img);
            TextView textView = (TextView) findViewById(R.id.data_empty_textview);
            img.setBackgroundResource(R.mipmap.ic_address_list_empty);
            textView.setText("您还没有收货地址");
        } else {
            emptyLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the list whatever its state, then shows the error layout; the retry listener is
     * attached only when the stub is first inflated.
     */
    private void setNetErrorLayout() {
        recyclerView.setVisibility(View.GONE);
        if (loadingLayout != null) {
            loadingLayout.setVisibility(View.GONE);
        }

        if (emptyLayout != null) {
            emptyLayout.setVisibility(View.GONE);
        }

        if (netErrorLayout == null) {
            netErrorLayout = (ViewStub) findViewById(R.id.address_list_neterror);
            View view = netErrorLayout.inflate();
            Button btnTry = (Button) view.findViewById(R.id.net_eroor_btn);
            btnTry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The retry button requests the list again behind the loading layout.
                    netErrorLayout.setVisibility(View.GONE);
                    getAddressList();
                }
            });
        } else {
            netErrorLayout.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public void onClick(View v) {
        if (v.getId() == layoutAdd.getId()) {

            //最多可以添加６个地址
            if (addressListAdapter != null && addressListAdapter.getItemCount() == 6) {
                Toast.makeText(this, "最多可以添加6个地址哦", Toast.LENGTH_SHORT).show();
            } else {
                startAddressEdit(ADD_ADDRESS_REQUEST_CODE, "add", null);
            }
        }
    }

    /**
     * Opens the edit screen with the flag inside an "extra_data" bundle, the same way this screen
     * reads its own launch options. Only "update" carries the Address being edited; "add" passes
     * none.
     */
    private void startAddressEdit(int requestCode, String flag, Address address) {
        Bundle bundle = new Bundle();
        bundle.putString("flag", flag);
        if (flag.equals("update")) {
            bundle.putSerializable("address", address);
        }
        Intent intent = new Intent(this, AddressEditActivity.class);
        intent.putExtra("extra_data", bundle);
        startActivityForResult(intent, requestCode);
    }

    @Override
    public void onLeftClick() {
        finish();
    }

    @Override
    public void onRightClick() {

    }

    @Override
    public void onItemClick(View view, int position) {

        // A tap does something only in selection mode: the tapped Address is returned with result
        // code 103 and the screen closes. Otherwise item taps are ignored, and editing goes
        // through onEditClick.
        if (!StringUtils.isNullOrEmpty(intentFlag) && intentFlag.equals("submit_order_select_address")) {
            Intent intent = new Intent();
            intent.putExtra("address", addressList.get(position));
            setResult(103, intent);
            finish();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result without data, such as the edit screen being backed out of, leaves the list
        // untouched.
        if (data == null) {
            return;
        }
        Address address = (Address) data.getSerializableExtra("address");

        // A new address is appended locally instead of reloading the list. All stub layouts are
        // hidden first, because the screen may have been showing the empty layout or the error
        // layout.
        if (requestCode == ADD_ADDRESS_REQUEST_CODE) {//添加地址后添加到列表
            if (resultCode == AddressEditActivity.ADD_ADDRESS_RESULT_CODE) {

                if (loadingLayout != null) {
                    loadingLayout.setVisibility(View.GONE);
                }
                if (netErrorLayout != null) {
                    netErrorLayout.setVisibility(View.GONE);
                }
                if (emptyLayout != null) {
                    emptyLayout.setVisibility(View.GONE);
                }
                if (recyclerView.getVisibility() == View.GONE) {
                    recyclerView.setVisibility(View.VISIBLE);
                }
                addressList.add(address);
                setAdapter();
            }

        } else if (requestCode == UPDATE_ADDRESS_REQUEST_CODE) {//编辑后更新列表

            if (resultCode == AddressEditActivity.UPDATE_ADDRESS_RESULT_CODE) {//成功编辑
                // Entries are matched by address_id and updated in place by copying fields across.
                // The adapter keeps the same objects and only needs to be told to refresh.
                for (Address item : addressList) {
                    if (item.getAddress_id().equals(address.getAddress_id())) {
                        item.setAddress_id(address.getAddress_id());
                        item.setAddress(address.getAddress());
                        item.setContact(address.getContact());
                        item.setPhone(address.getPhone());
                        setAdapter();
                    }
                }
            } else if (resultCode == AddressEditActivity.DELETE_ADDRESS_RESULT_CODE) {//删除
                // The matching item is removed. The break is required because removing from
                // addressList during a for-each and then continuing would throw
                // ConcurrentModificationException. When no entry is left, the empty layout shows.
                if (addressListAdapter != null) {
                    for (Address item : addressList) {
                        if (item.getAddress_id().equals(address.getAddress_id())) {
                            addressList.remove(item);
                            setAdapter();
                            break;
                        }
                    }
                }
                if (addressList.isEmpty()) {
                    setEmptyLayout();
                }
            }

        }
    }

    @Override
    public void onEditClick(int position) {

        // The Address at the tapped position goes to the edit screen, and onActivityResult matches
        // the result back to the list by id.
        startAddressEdit(UPDATE_ADDRESS_REQUEST_CODE, "update", addressList.get(position));
    }


    /**
     * onResume and onPause only defer to BaseActivity, which reports them to MobclickAgent.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
}
