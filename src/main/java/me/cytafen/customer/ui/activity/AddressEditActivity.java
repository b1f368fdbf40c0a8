/*
 * Collects contact, phone, sender name, region and detail address, validates them, then saves the
 * result to UserPrefs and puts it into the result intent. onCreate runs setupViews before getData,
 * because getData writes into the edit fields. initData builds the three picker adapters either
 * from the province list cached in UserPrefs or, when that cache is empty, from the server. The
 * picker popup starts on the province adapter. Each item click stores the choice in province, city
 * or district, clears the lower levels and swaps the same RecyclerView to the next adapter.
 * saveAddress reads those three fields.
 */
package me.cytafen.customer.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import me.cytafen.customer.R;
import me.cytafen.customer.api.AddressApi;
import me.cytafen.customer.bean.Address;
import me.cytafen.customer.bean.City;
import me.cytafen.customer.bean.District;
import me.cytafen.customer.bean.Province;
import me.cytafen.customer.bean.ReceiverInfo;
import me.cytafen.customer.http.HttpCallback;
import me.cytafen.customer.ui.adapter.CityListAdapter;
import me.cytafen.customer.ui.adapter.DistrictListAdapter;
import me.cytafen.customer.ui.adapter.ProvinceListAdapter;
import me.cytafen.customer.ui.widget.ClearEditText;
import me.cytafen.customer.ui.widget.TopBar;
import me.cytafen.customer.util.CollectionUtils;
import me.cytafen.customer.util.DateUtil;
import me.cytafen.customer.util.DividerItemDecoration;
import me.cytafen.customer.util.RegexUtils;
import me.cytafen.customer.util.StringUtils;
import me.cytafen.customer.util.UserPrefs;

/**
 * Creates or edits a receiver address and returns it as "receiver_info" with RESULT_OK, or, when the
 * address list opens it ("extra_data" with "flag"), with 100/200 and the list's "address" too. The
 * region is picked in a popup, from province to city to district.
 */
public class AddressEditActivity extends BaseActivity implements View.OnClickListener,
        CityListAdapter.OnItemClickListener, DistrictListAdapter.OnItemClickListener,
        ProvinceListAdapter.OnItemClickListener, TopBar.OnTopBarClickListener {
    private static final int SEARCH_ADDRESS_REQUEST_CODE = 0;
    public static final int ADD_ADDRESS_RESULT_CODE = 100;
    public static final int UPDATE_ADDRESS_RESULT_CODE = 200;
    public static final int DELETE_ADDRESS_RESULT_CODE = 300;
    private TopBar topBar;
    private ClearEditText etName;
    private ClearEditText etPhone;
    private TextView tvAddress;
    private Button btnSave;
    private ClearEditText etDetailAddress;
    private ClearEditText etSendContact;

    private ProvinceListAdapter provinceListAdapter;
    private CityListAdapter cityListAdapter;
    private DistrictListAdapter districtListAdapter;
    private PopupWindow pop;
    private TextView tvPrevious;
    private RecyclerView recyclerView;
    private AddressApi addressApi;
    /**
     * Province tree from UserPrefs or the server. Each province holds its cities and each city
     * holds its districts, and the item clicks hand these lists to the next adapter.
     */
    private List<Province> provinceList = new ArrayList<>();
    /**
     * cityList and districtList are replaced by the chosen parent's lists on each click, and the
     * adapters receive the new list through setDataChanged.
     */
    private ArrayList<City> cityList = new ArrayList<>();
    private ArrayList<District> districtList = new ArrayList<>();
    private String addressDetail;
    private ReceiverInfo receiverInfo;
    /**
     * flag is set only when the page is opened with "extra_data". The value "update" selects
     * UPDATE_ADDRESS_RESULT_CODE and any other non-null value selects ADD_ADDRESS_RESULT_CODE.
     * address is the list entry being edited, or null for a new one.
     */
    private String flag;
    private Address address;
    /**
     * The current pick, filled from a passed ReceiverInfo and changed by the picker. A province is
     * required to save; city and district may stay null.
     */
    private Province province;
    private City city;
    private District district;


    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_address_edit);
        setupViews();
        setupEventListeners();
        // getData comes after setupViews because it writes into the views. initData may finish
        // later, when the server answers.
        getData();
        initData();
    }

    private void initData() {
        // A missing or empty cache leads to a server fetch; a non-empty cache builds the adapters
        // at once.
        provinceList = UserPrefs.getProvinceList(getApplicationContext());
        if (CollectionUtils.isEmpty(provinceList)) {
            long moment = UserPrefs.getLastGetRegionTime(getApplicationContext());
            long sevenDays = DateUtil.addDays(new Date(), 7).getTime();
            if (moment < sevenDays) {
                addressApi = new AddressApi();
                addressApi.getRegionList(getApplicationContext(), new HttpCallback() {
                    @Override public void onSuccess(Object object) {
                        if (object != null){
                            // The callback's object is turned back into JSON and parsed again with
                            // a TypeToken, so it becomes a List<Province> rather than Gson's
                            // generic maps.
                            String jsonStr = new Gson().toJson(object);
                            provinceList = new Gson().fromJson(jsonStr, new TypeToken<List<Province>>() {

                            }.getType());
                            if (!CollectionUtils.isEmpty(provinceList)){
                                // Only a non-empty list is cached, together with the current time,
                                // so an empty answer leaves the cache empty and a later visit
                                // fetches again.
                                UserPrefs.saveProvinceList(getApplicationContext(), provinceList);
                                UserPrefs.saveLastGetRegionTime(getApplicationContext(), System.currentTimeMillis());
                                initAdapter();
                            }
                        }


                    }

                    // On a message or an error nothing is cached and the adapters are not built;
                    // the reason is shown.
                    @Override public void onMessage(String code, String message) {
                        Toast.makeText(AddressEditActivity.this, message, Toast.LENGTH_SHORT).show();
                    }

                    @Override public void onError(String error) {
                        Toast.makeText(AddressEditActivity.this, error, Toast.LENGTH_SHORT).show();
                    }
                });
            }

        }else {
            initAdapter();
        }
    }

    /**
     * The city and district adapters start with the empty lists and are filled as items are
     * clicked. All three adapters report clicks to this activity, and the onItemClick overload is
     * chosen by item type.
     */
    private void initAdapter() {
        provinceListAdapter = new ProvinceListAdapter(this, provinceList);
        cityListAdapter = new CityListAdapter(this, cityList);
        districtListAdapter = new DistrictListAdapter(this, districtList);

        provinceListAdapter.setOnItemClickListener(this);
        cityListAdapter.setOnItemClickListener(this);
        districtListAdapter.setOnItemClickListener(this);

    }

    private void getData() {
        // A passed ReceiverInfo must carry a province, because its name is appended without a null
        // check; a missing city or district is simply left out. The parts are joined with no
        // separator, so province A and city B give "AB", unlike the spaced text the picker writes.
        receiverInfo = (ReceiverInfo) getIntent().getSerializableExtra("receiver_info");
        if (receiverInfo != null) {
            province = receiverInfo.getProvince();
            city = receiverInfo.getCity();
            district = receiverInfo.getDistrict();

            etName.setText(receiverInfo.getContact());
            etPhone.setText(receiverInfo.getPhone());
            etSendContact.setText(receiverInfo.getSend_contact());
            StringBuilder sb = new StringBuilder();
            sb.append(receiverInfo.getProvince().getProvince_name());
            if (receiverInfo.getCity() != null){
                sb.append(receiverInfo.getCity().getCity_name());
            }
            if (receiverInfo.getDistrict() != null){
                sb.append(receiverInfo.getDistrict().getDistrict_name());
            }
            tvAddress.setText(sb.toString());
            if (!TextUtils.isEmpty(receiverInfo.getDetailAddress())) {
                etDetailAddress.setText(receiverInfo.getDetailAddress());
            }

        }
        // Values from an address list entry are set after the ReceiverInfo ones, so when both are
        // passed they overwrite name, phone and detail address. The list entry has no region, so
        // the region must come from a ReceiverInfo or from the picker.
        Bundle bundle = getIntent().getBundleExtra("extra_data");
        if (bundle != null) {
            flag = bundle.getString("flag");
            address = (Address) bundle.getSerializable("address");
            if (address != null) {
                etName.setText(address.getContact());
                etPhone.setText(address.getPhone());
                etDetailAddress.setText(address.getAddress());
            }
        }
    }

    private void setupEventListeners() {
        topBar.setOnTopBarClickListener(this);
        tvAddress.setOnClickListener(this);
        btnSave.setOnClickListener(this);
    }

    private void setupViews() {
        topBar = (TopBar) findViewById(R.id.address_edit_top);
        etName = (ClearEditText) findViewById(R.id.address_edit_et_name);
        etPhone = (ClearEditText) findViewById(R.id.address_edit_et_phone);
        tvAddress = (TextView) findViewById(R.id.address_edit_tv_address);
        btnSave = (Button) findViewById(R.id.address_edit_btn);
        etDetailAddress = (ClearEditText) findViewById(R.id.address_edit_et_detail_address);
        etSendContact = (ClearEditText) findViewById(R.id.address_edit_et_send_contact);

    }

    @Override public void onLeftClick() {
        finish();
    }

    @Override public void onRightClick() {

    }

    @Override public void onClick(View v) {
        switch (v.getId()) {
            case R.id.address_edit_tv_address:
                showPopPicker(v);
                break;
            case R.id.address_edit_btn:
                saveAddress();
                break;
        }
    }

    private void showPopPicker(View v) {
        // The keyboard is hidden first so it does not cover the full-screen popup.
        InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm.isActive()) {
            imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
        }
        View view = LayoutInflater.from(this).inflate(R.layout.pop_address_picker, null);
        // Each call builds a new popup that fills the window and opens on the province list.
        // tvPrevious is hidden and gets no listener here.
        pop = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);

        recyclerView = (RecyclerView) view.findViewById(R.id.pop_address_picker_recylerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
        recyclerView.setAdapter(provinceListAdapter);
        tvPrevious = (TextView) view.findViewById(R.id.pop_address_picker_previous);
        tvPrevious.setVisibility(View.GONE);
        pop.setFocusable(true);
        pop.setOutsideTouchable(true);
        // A background drawable together with outside-touchable lets a touch outside the content
        // close the popup.
        pop.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));
        pop.showAtLocation(v.getRootView(), Gravity.BOTTOM, 0, 0);


    }

    private void saveAddress() {
        String phone = etPhone.getText().toString();
        String name = etName.getText().toString();
        String detailAddress = etDetailAddress.getText().toString();
        String sendContact = etSendContact.getText().toString();
        // Nothing is saved until isDataCorrect passes. A failure only shows a toast and leaves the
        // page open.
        if (isDataCorrect(name, phone, detailAddress)) {
            receiverInfo = new ReceiverInfo();
            receiverInfo.setPhone(phone);
            receiverInfo.setContact(name);
            receiverInfo.setCity(city);
            // An empty sender name falls back to a fixed default string.
            receiverInfo.setSend_contact(TextUtils.isEmpty(sendContact) ? "示例商店" : sendContact);
            receiverInfo.setProvince(province);
            receiverInfo.setDistrict(district);
            receiverInfo.setDetailAddress(detailAddress);
            // The receiver info is stored in UserPrefs before the result is returned, so it is
            // kept even when the caller ignores the result.
            UserPrefs.saveReceiverInfo(getApplicationContext(), receiverInfo);
            setResult(receiverInfo);
        }


    }

    /**
     * Puts the ReceiverInfo under "receiver_info" and finishes the page. For example, flag
     * "update" with an address id "7" gives result 200 and an Address with id "7"; flag "add" with
     * no address gives 100 and a time-based id.
     */
    private void setResult(ReceiverInfo receiverInfo) {
        Intent intent = new Intent();
        intent.putExtra("receiver_info", receiverInfo);
        if (flag != null) {
            // The list's entry: full text as the server stores it; a new one gets a local id.
            Address item = new Address();
            item.setAddress_id(address != null ? address.getAddress_id() : String.valueOf(System.currentTimeMillis()));
            item.setContact(receiverInfo.getContact());
            item.setPhone(receiverInfo.getPhone());
            item.setAddress(receiverInfo.getFullAddress());
            intent.putExtra("address", item);
        }
        setResult(flag == null ? Activity.RESULT_OK : "update".equals(flag) ? UPDATE_ADDRESS_RESULT_CODE : ADD_ADDRESS_RESULT_CODE, intent);
        finish();
    }


    /**
     * Checks run in order and stop at the first failure, so only one toast appears. The order is
     * name, phone, detail address, phone format through RegexUtils, then a picked province; city
     * and district are not required.
     */
    private boolean isDataCorrect(String name, String phone, String detailAddress) {
        boolean isCorrect = false;
        if (StringUtils.isNullOrEmpty(name)) {
            Toast.makeText(this, "请输入完整信息", Toast.LENGTH_SHORT).show();
        } else if (StringUtils.isNullOrEmpty(phone)) {
            Toast.makeText(this, "请输入完整信息", Toast.LENGTH_SHORT).show();

        } else if (StringUtils.isNullOrEmpty(detailAddress)) {
            Toast.makeText(this, "请输入完整信息", Toast.LENGTH_SHORT).show();

        } else if (!RegexUtils.isPhone(phone)) {
            Toast.makeText(this, "请输入正确的手机号码", Toast.LENGTH_SHORT).show();

        } else if (province == null) {
            Toast.makeText(this, "请输入完整信息", Toast.LENGTH_SHORT).show();

        } else {
            isCorrect = true;
        }
        return isCorrect;
    }

    @Override protected void onResume() {
        super.onResume();

    }

    @Override protected void onPause() {
        super.onPause();

    }


    /**
     * Runs only while the popup shows the city adapter, after a province click has set province.
     */
    @Override public void onItemClick(View view, City city) {
        this.city = city;
        // A new city clears the old district. A city without districts ends picking at the city
        // level.
        tvAddress.setText(province.getProvince_name() + " " + city.getCity_name());
        this.district = null;
        // The cast requires getDistricts to return an ArrayList. The district adapter is still set
        // even when the city has no districts and the popup has just closed.
        districtList = (ArrayList<District>) city.getDistricts();
        if (CollectionUtils.isEmpty(districtList)) {
            dismissPop();
        }
        districtListAdapter.setDataChanged(districtList);
        recyclerView.setAdapter(districtListAdapter);

    }

    @Override public void onItemClick(View view, Province province) {
        this.province = province;
        // A new province clears the old city and district. A province without cities ends
        // picking at the province level.
        tvAddress.setText(province.getProvince_name());
        this.city = null;
        this.district = null;
        // The cast requires getCitys to return an ArrayList. The city adapter is still set even
        // when the popup has just closed.
        cityList = (ArrayList<City>) province.getCitys();
        if (CollectionUtils.isEmpty(cityList)) {
            dismissPop();
        }
        cityListAdapter.setDataChanged(cityList);
        recyclerView.setAdapter(cityListAdapter);

    }

    @Override public void onItemClick(View view, District district) {
        this.district = district;
        dismissPop();
        // The three-part text is written only when province and city are set; for example,
        // province A, city B and district C give "A B C". Otherwise the text from the earlier
        // click stays.
        if (province != null && city != null && district != null) {
            tvAddress.setText(province.getProvince_name() + " " + city.getCity_name() + " " + district.getDistrict_name());

        }

    }

    /**
     * pop is created in showPopPicker, so every item click relies on the popup having been shown
     * first.
     */
    private void dismissPop() {
        if (pop.isShowing()) {
            pop.dismiss();
        }
    }
}
