/*
 * Shows a list of products for one column, taken either from JSON passed in the launching intent's
 * "extra_data" bundle or fetched through ProductApi. onCreate binds the views, wires listeners,
 * then reads the bundle. When no product JSON arrives, getProducts checks the network and shows
 * either the net-error view or the loading view while it requests the list. The loading, empty and
 * net-error views are ViewStubs inflated on first use and only toggled afterwards, and
 * productsLayout is hidden while the loading or error view shows. The products field feeds both
 * the adapter and item clicks, so tapping row n opens the detail screen for products.get(n).
 */
package me.cytafen.customer.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import me.cytafen.customer.R;
import me.cytafen.customer.api.ProductApi;
import me.cytafen.customer.bean.Product;
import me.cytafen.customer.http.HttpCallback;
import me.cytafen.customer.ui.adapter.ProductListAdapter;
import me.cytafen.customer.ui.widget.TopBar;
import me.cytafen.customer.util.NetworkUtils;
import me.cytafen.customer.util.ToastUtils;

public class ProductsActivity extends BaseActivity implements View.OnClickListener,
	AdapterView.OnItemClickListener, TopBar.OnTopBarClickListener {
	private TopBar topBar;
	/**
	 * Kept as a field so the retry button on the net-error view can fetch the same column again.
	 */
	private int columnId;
	private ListView listView;
	private ProductApi productApi;
	/**
	 * Replaced with a whole new list on each load; onItemClick indexes into whichever list is
	 * current.
	 */
	private List<Product> products = new ArrayList<Product>();
	private ProductListAdapter adapter;
	private FrameLayout productsLayout;
	/**
	 * Null until first needed; once inflated, setVisibility on the ViewStub is forwarded to the
	 * inflated view, which is how later calls show or hide it.
	 */
	private ViewStub loadingLayout;
	private ViewStub emptyLayout;
	private ViewStub netErrorLayout;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_products);
		setupViews();
		setEventListeners();
		// Must run after setupViews, because it writes to topBar and may hand products to
		// listView.
		getData();
	}

	private void setEventListeners() {
		topBar.setOnTopBarClickListener(this);
		listView.setOnItemClickListener(this);
	}

	private void getData() {
		Intent intent = getIntent();
		Bundle bundle = intent.getBundleExtra("extra_data");
		// Without the bundle nothing is loaded and the list stays empty.
		if (bundle != null) {
			String title = bundle.getString("title");
			String productString = bundle.getString("products_list");
			// getInt yields 0 when the key is absent, so a missing id requests column 0.
			columnId = bundle.getInt("column_id");
			if (!TextUtils.isEmpty(title)) {
				topBar.setTitleText(title);
			}

			// Products passed in as JSON are shown directly, otherwise they are loaded for the column
			if (!android.text.TextUtils.isEmpty(productString)) {
				Gson gson = new Gson();
				products = gson.fromJson(productString, new TypeToken<List<Product>>(){}.getType());
				setAdapter();
			} else {
				getProducts(columnId);
			}
		}
	}

	public static void startActivity(Context context, Bundle bundle) {
		Intent intent = new Intent(context, ProductsActivity.class);
		intent.putExtra("extra_data", bundle);
		context.startActivity(intent);
	}

	private void getProducts(int columnId) {
		if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
			setNetErrorLayout();
		} else {
		  setLoadingLayout();
			getProductList(columnId);
		}
	}

	private void setLoadingLayout() {
		// Hides the list so only the loading view is visible while the request runs.
		if (productsLayout.getVisibility() == View.VISIBLE) {
			productsLayout.setVisibility(View.GONE);
		}
		if (loadingLayout == null) {
			loadingLayout = (ViewStub) findViewById(R.id.products_loading_layout);
			loadingLayout.inflate();
		} else {
			loadingLayout.setVisibility(View.VISIBLE);
		}
	}

	private void getProductList(int columnId) {
		productApi.getProductList(columnId,  new HttpCallback() {
			@Override
			public void onSuccess(Object obj) {
				if (loadingLayout != null) {
					loadingLayout.setVisibility(View.GONE);
				}
				Gson gson = new Gson();
				// The callback delivers an untyped object, so it is serialised back to JSON and
				// parsed again as List<Product>.
				products = gson.fromJson(gson.toJson(obj), new TypeToken<List<Product>>() {}.getType());
				// A null or empty result shows the empty view; productsLayout stays hidden, as
				// setLoadingLayout left it.
				if (products == null || products.size() == 0) {
					setEmptyLayout();
					return;
				}
				// Restores the list hidden by setLoadingLayout or by an earlier error view.
				if (productsLayout.getVisibility() == View.GONE) {
					productsLayout.setVisibility(View.VISIBLE);
				}
				setAdapter();
			}

			@Override
			public void onMessage(String code, String msg) {
				if (loadingLayout != null) {
					loadingLayout.setVisibility(View.GONE);
				}
				// A server-side message is shown as a toast, then handled the same way as a
				// transport failure.
				ToastUtils.showToast(ProductsActivity.this, msg);
				setNetErrorLayout();
			}
			@Override
			public void onError(String err) {
				if (loadingLayout != null) {
					loadingLayout.setVisibility(View.GONE);
				}
				setNetErrorLayout();
			}
		});
	}

	private void setEmptyLayout() {
		// Inflated and configured only once; its button closes this screen.
		if (emptyLayout == null) {
			emptyLayout = (ViewStub) findViewById(R.id.products_empty);
			View view = emptyLayout.inflate();
			ImageView img = (ImageView) view.findViewById(R.id.data_empty_img);
			TextView tv = (TextView) view.findViewById(R.id.data_empty_textview);
			Button btn = (Button) view.findViewById(R.id.data_empty_btn);
			img.setBackgroundResource(R.mipmap.ic_product_empty);
			tv.setText("暂无商品");
			btn.setVisibility(View.VISIBLE);
			btn.setBackgroundResource(R.drawable.rectangle_white_with_conner);
			btn.setText("返回首页");
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		} else {
			emptyLayout.setVisibility(View.VISIBLE);
		}
	}

	private void setNetErrorLayout() {
		if (productsLayout.getVisibility() == View.VISIBLE) {
			productsLayout.setVisibility(View.GONE);
		}
		// Retry shows the loading view before the network check, so it goes when the error returns.
		if (loadingLayout != null) {
			loadingLayout.setVisibility(View.GONE);
		}
		if (netErrorLayout == null) {
			netErrorLayout = (ViewStub) findViewById(R.id.products_net_error);
			View view = netErrorLayout.inflate();
			Button btn = (Button) view.findViewById(R.id.net_eroor_btn);
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Retry hides the error view and reruns the whole check-and-load sequence for
					// the same column.
					netErrorLayout.setVisibility(View.GONE);
					setLoadingLayout();
					getProducts(columnId);
				}
			});
		} else {
			netErrorLayout.setVisibility(View.VISIBLE);
		}
	}
	private void setAdapter() {
		// The adapter is created on the first load; later loads hand it the new list instead of
		// replacing it.
		if (adapter == null) {
			adapter = new ProductListAdapter(this, products);
			listView.setAdapter(adapter);
		} else {
			adapter.setDataChanged(products);
		}
	}

	private void setupViews() {
		productApi = new ProductApi();
		topBar = (TopBar) findViewById(R.id.products_top);
		listView = (ListView) findViewById(R.id.products_grideview);
		productsLayout = (FrameLayout) findViewById(R.id.products_framelayout);
	}
	@Override
	public void onLeftClick() {
		finish();
	}

	@Override
	public void onRightClick() {

	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		startToProductDetail(products.get(position));
	}
	private void startToProductDetail(Product product) {
		Intent intent = new Intent(this, ProductDetailActivity.class);
		// The Product travels as an intent extra, so it must be Serializable or Parcelable.
		intent.putExtra("product", product);
		startActivity(intent);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		default:
			break;
		}
	}

	private void startToMain(int position) {
		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra("item_position", position);
		startActivity(intent);
	}
}
