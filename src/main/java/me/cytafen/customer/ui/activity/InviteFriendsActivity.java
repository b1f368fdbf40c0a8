/*
 * Shows an invitation screen with two swipeable tabs, one for sharing an invite and one for the
 * reward rules. onCreate initialises sharing, builds the views, attaches listeners and then
 * requests the invitation data; the loading, body and network-error layouts are swapped so that
 * only one shows at a time. A successful reply fills invitationInfo and smsStr and starts a
 * thumbnail download whose result lands in thumb, and the share and copy buttons read those fields
 * later. The invite code is the user's mobile number written in base 36.
 */
package me.cytafen.customer.ui.activity;

import android.content.ClipboardManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import me.cytafen.customer.R;
import me.cytafen.customer.api.UserApi;
import me.cytafen.customer.bean.InvitationInfo;
import me.cytafen.customer.http.HttpCallback;
import me.cytafen.customer.ui.widget.TopBar;
import me.cytafen.customer.util.BitmapLoadTask;
import me.cytafen.customer.util.NetworkUtils;
import me.cytafen.customer.util.NumberUtils;
import me.cytafen.customer.util.ShareUtil;
import me.cytafen.customer.util.ToastUtils;
import me.cytafen.customer.util.UserPrefs;

public class InviteFriendsActivity extends BaseActivity implements View.OnClickListener , TopBar.OnTopBarClickListener,
		BitmapLoadTask.DownLoadCallBack {
	private ViewPager pager;
	private View inviteMode, inviteRule;
	private List<View> views;
	private TabLayout tabLayout;
	private MyAdapter adapter;
	private ImageView imgWxFriend, imgWxFriendCircle;
	private TopBar topBar;
	/**
	 * Target codes handed to ShareUtil.shareToWx: the friend image sends 0 and the friend-circle
	 * image sends 1.
	 */
	private final static int SEND_TO_WX_FREIND_CIRCLE = 1;
	private final static int SEND_TO_WX_FREIND = 0;
	private InvitationInfo invitationInfo;
	private TextView tvInviteInfo,tvInviter,tvInvitee;
	private Button btnCopy;
	private View layoutInvitee,layoutInviter,layoutBody;
	/**
	 * Thumbnail for shares; it stays null until BitmapLoadTask calls onResult.
	 */
	private Bitmap thumb;
	/**
	 * Invite text built from the reply and copied to the clipboard by the copy button; it is null
	 * until the first success.
	 */
	private String smsStr;
	/**
	 * Both stubs are inflated lazily on first use and then toggled through the kept reference.
	 */
	private ViewStub loadinig;
	private ViewStub netError;
	private UserApi userApi;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_invite_friend);
		ShareUtil.init(this);
		setupViews();
		setupEventListeners();
		getInvitationInfo();
	}

	/**
	 * Checks connectivity before each attempt, including retries from the error layout's button.
	 */
	private void getInvitationInfo() {
		if (NetworkUtils.isNetworkAvailable(this)) {
			getInvitationInfoByPhone();
		} else {
			setNetErrorLayout();
		}
	}

	/**
	 * Hides the body behind the loading stub until the request answers. Success shows the body
	 * again; an error or a server message swaps in the network error stub.
	 */
	private void getInvitationInfoByPhone() {
		setLoadingLayout();
		String mobile = UserPrefs.getUser(getApplicationContext()).getMobile();
		userApi.getInvite(mobile, new HttpCallback() {
			@Override
			public void onSuccess(Object data) {
				if (netError != null){
					netError.setVisibility(View.GONE);
				}
				if (loadinig != null){
					loadinig.setVisibility(View.GONE);
				}
				if (layoutBody.getVisibility() == View.GONE){
					layoutBody.setVisibility(View.VISIBLE);
				}
				if (data != null) {
					Gson gson = new Gson();
					invitationInfo = gson.fromJson(gson.toJson(data),InvitationInfo.class);
					// The mobile must parse as a decimal long, otherwise Long.valueOf throws
					// NumberFormatException; in base 36, any 11-digit number below 36^7 (about
					// 7.8×10^10) gives a seven-character code.
					String inviteCode = Long.toString(Long.valueOf(UserPrefs.getUser(getApplicationContext()).getMobile()), 36);
					if(invitationInfo.getInvitee_money() > 0){ //针对受邀者有奖励
						smsStr = "6小时极致新鲜水果，就来“甜蜜铺”！注册时输入邀请码"+inviteCode+",立得红包奖励";
						layoutInvitee.setVisibility(View.VISIBLE);
						tvInvitee.setText(String.format("通过邀请码或邀请链接在首次绑定手机注册后受邀者将获取%s元红包",NumberUtils.formatNumber(invitationInfo.getInvitee_money())));
						//部分文本改为别的颜色
						SpannableString ss = new SpannableString(smsStr);
						// Span bounds count characters of smsStr: the text before the code is 26
						// characters long, so 0–26 keeps the normal color and 26–33 paints the
						// seven code characters red.
						ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.app_text_color)), 0, 26, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.red)), 26, 33, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
						tvInviteInfo.setText(ss);
					}else{ //针对受邀者无奖励
						smsStr = "6小时极致新鲜水果，就来“甜蜜铺”！注册时输入我的邀请码"+inviteCode+"哦～";
						//部分文本改为别的颜色
						SpannableString ss = new SpannableString(smsStr);
						// The no-reward text adds two characters before the code, which moves the
						// boundaries to 28 and 35.
						ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.app_text_color)), 0, 28, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.red)), 28, 35, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
						layoutInvitee.setVisibility(View.VISIBLE);
						tvInviteInfo.setText(ss);
					}
					// The inviter rule row is shown only for a positive amount; zero or a negative
					// amount hides it.
					if (invitationInfo.getInviter_money() > 0) {
						layoutInviter.setVisibility(View.VISIBLE);
						tvInviter.setText(String.format("受邀者首次提货成功后邀请者将获得%s元红包",NumberUtils.formatNumber(invitationInfo.getInviter_money())));
					}else{
						layoutInviter.setVisibility(View.GONE);
					}
					// Downloads the invite picture in the background; the result arrives in
					// onResult and becomes the share thumbnail.
					new BitmapLoadTask(InviteFriendsActivity.this,InviteFriendsActivity.this).execute(invitationInfo.getInvite_pic());
				}

			}

			// A server message is toasted and then treated like a failure, so the retry layout
			// appears.
			@Override
			public void onMessage(String title, String message) {
				ToastUtils.showToast(InviteFriendsActivity.this, message);
				setNetErrorLayout();
			}

			@Override
			public void onError(String message) {
				setNetErrorLayout();
			}
		});
	}

	/**
	 * Hides any error layout and the body, then shows the loading stub, inflating it the first
	 * time.
	 */
	private void setLoadingLayout() {
		if (netError != null){
			netError.setVisibility(View.GONE);
		}

		if (layoutBody.getVisibility() == View.VISIBLE){
			layoutBody.setVisibility(View.GONE);
		}
		if (loadinig == null){
			loadinig = (ViewStub)findViewById(R.id.invite_friend_loading);
			loadinig.inflate();
		}else{
			loadinig.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The retry listener is attached only on first inflation; later calls just make the same
	 * layout visible again, and the listener is still in place.
	 */
	private void setNetErrorLayout() {
		if (layoutBody.getVisibility() == View.VISIBLE){
			layoutBody.setVisibility(View.GONE);
		}

		if (loadinig != null){
			loadinig.setVisibility(View.GONE);
		}
	
		if (netError == null){
			netError = (ViewStub)findViewById(R.id.invite_friend_neterror);
			View view = netError.inflate();
			Button btn = (Button)view.findViewById(R.id.net_eroor_btn);
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getInvitationInfo();
				}
			});
		}else{
			netError.setVisibility(View.VISIBLE);
		}
	}

	private void setupEventListeners() {
		imgWxFriendCircle.setOnClickListener(this);
		imgWxFriend.setOnClickListener(this);
		btnCopy.setOnClickListener(this);
		topBar.setOnTopBarClickListener(this);

	}

	private void setupViews() {
		userApi = new UserApi();
		pager = (ViewPager) findViewById(R.id.invite_friend_pager);
		tabLayout = (TabLayout) findViewById(R.id.invite_friend_tab);
		tabLayout.setTabTextColors(getResources().getColor(R.color.app_text_color), getResources().getColor(R.color.app_theme_color));
		layoutBody = findViewById(R.id.invite_friend_content);
		// Both pages are inflated with no parent and kept in views; MyAdapter adds them to the
		// pager and removes them, and their child views are looked up here once.
		inviteMode = LayoutInflater.from(this).inflate(R.layout.invite_mode_layout, null);
		inviteRule = LayoutInflater.from(this).inflate(R.layout.invite_rule_layout, null);
		views = new ArrayList<>();
		views.add(inviteMode);
		views.add(inviteRule);
		imgWxFriend = (ImageView) inviteMode.findViewById(R.id.invite_mode_img_weixin);
		imgWxFriendCircle = (ImageView) inviteMode.findViewById(R.id.invite_mode_img_weixin_cirlce);
		tvInviteInfo = (TextView)inviteMode.findViewById(R.id.invite_mode_tv_content);
		btnCopy = (Button) inviteMode.findViewById(R.id.invite_mode_btn_copy);
		layoutInvitee = inviteRule.findViewById(R.id.invite_rule_layout_invitee_layout);
		layoutInviter = inviteRule.findViewById(R.id.invite_rule_layout_inviter_layout);
		tvInvitee = (TextView)inviteRule.findViewById(R.id.invite_rule_tv_invitee_content);
		tvInviter = (TextView)inviteRule.findViewById(R.id.invite_rule_tv_inviter_content);
		topBar = (TopBar) findViewById(R.id.invite_friend_top);
		adapter = new MyAdapter();
		pager.setAdapter(adapter);
		tabLayout.setupWithViewPager(pager);
		tabLayout.setTabsFromPagerAdapter(adapter);
	}

	/**
	 * Serves the two fixed pages from views. instantiateItem returns the page view itself, which
	 * is why isViewFromObject can compare by identity, and tabTitles must stay in the same order
	 * as views.
	 */
	class MyAdapter extends PagerAdapter{

		private String[] tabTitles = new String[]{"邀请好友","奖励规则"};

		@Override
		public int getCount() {
			return views.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(views.get(position));
			return views.get(position);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(views.get(position));
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return tabTitles[position];
		}
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.invite_mode_img_weixin:
				sendToWx(SEND_TO_WX_FREIND);
				break;
			case R.id.invite_mode_img_weixin_cirlce:
				sendToWx(SEND_TO_WX_FREIND_CIRCLE);
				break;
			case R.id.invite_mode_btn_copy:
			{
				ClipboardManager manager = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
				manager.setText(smsStr);
				ToastUtils.showToast(InviteFriendsActivity.this,"已复制到剪贴板");
				break;
			}
			default:
				break;
		}
	}


	/**
	 * The share URL carries the same base-36 invite code as smsStr. Title and description come
	 * from invitationInfo, so this needs a successful reply first, and thumb may still be null if
	 * the picture has not finished loading.
	 */
	private void sendToWx(int to) {
		//分享URL
		final String url = "http://m.invite.example/invite.php?a=bind_verify&invite_code="+Long.toString(Long.valueOf(UserPrefs.getUser(getApplicationContext()).getMobile()), 36);
		//分享标题
		final String title = invitationInfo.getInvite_title();
		//分享描述
		final String content = invitationInfo.getInvite_content();
		ShareUtil.shareToWx(this, to,url, title, buildTransaction("invite_page"), content,thumb);

	}
	/**
	 * Gives each share a unique transaction tag: the type followed by the current time in
	 * milliseconds, or the time alone when type is null.
	 */
	private String buildTransaction(final String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}

	@Override
	public void onResult(Bitmap bitmap) {
		this.thumb = bitmap;
	}

	@Override
	public void onLeftClick() {
		finish();
	}

	@Override
	public void onRightClick() {

	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	protected void onPause() {
		super.onPause();
	}
}
