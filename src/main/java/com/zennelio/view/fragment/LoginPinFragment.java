/*
 * Runs the PIN step of login as a full-screen dialog whose four-digit pad calls submitPin through
 * PinListener; a passing check goes to checkUserStatus and then to authManager, while a failing
 * one counts down five tries before authManager.ensureSession. authManager answers through the
 * PinLoginView callbacks, which hand off to the parent LoginHost (main screen, terms, fingerprint
 * setup) or open a web view, error, blocked-user or settings dialog. The order is fixed:
 * onCreateView injects dependencies, onViewCreated registers this view with authManager and
 * resolves the host, and only then do onViewCreated and onResume run the status check. The status
 * response also feeds a minimum-version check against the store's update info, and an optional
 * chat dialog can be opened, minimized and closed.
 */
package com.zennelio.view.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.goldenpie.devs.pincodeview.PinCodeView;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.zennelio.heishopbrazil.R;
import com.zennelio.view.activity.HelpActivity;
import com.zennelio.view.activity.LoginActivity;
import com.zennelio.view.activity.SettingsActivity;
import com.newrelic.agent.android.NewRelic;

import api.ApiClientBuilder;
import api.ApiService;
import model.Credentials;
import base.BaseDialogFragment;
import contract.LoginHost;
import ui.PinLoginView;
import model.AccountSettings;
import model.AnalyticsTracker;
import model.BlackStatus;
import model.BlockedUserInfo;
import di.AppComponent;
import app.login.AuthManager;
import app.core.ConnectionErrorHelper;
import app.core.CredentialMapper;
import app.core.EncryptedPrefs;
import app.core.UserSession;
import pincode.PinCodeMode;
import pincode.PinListener;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.Objects;

/**
 * Implements both the view contract that authManager reports to and the pad listener, so one
 * object receives the entered PIN and the login outcome.
 */
public class LoginPinFragment extends BaseDialogFragment implements PinLoginView, PinListener {
	/**
	 * Overwritten by every newInstance call, so it refers only to the latest instance created.
	 */
	private static LoginPinFragment instance;
	/**
	 * Set by NewRelic.startInteraction in onCreate and ended when the dialog leaves for the main
	 * screen, terms, settings or fingerprint setup; it stays null if starting failed.
	 */
	private String interactionId;
	/**
	 * Not assigned anywhere in this class; only onDeviceRegistered uses it, to record the
	 * PIN-login event.
	 */
	AnalyticsTracker tracker;
	@BindView(R.id.pin_title)
	TextView loginPinTitle;
	@BindView(R.id.pin_subtitle)
	TextView loginPinSubTitle;
	@BindView(R.id.progressBar)
	ProgressBar progressBar;
	@BindView(R.id.pinView)
	PinCodeView mLoginPinCodeView;
	@BindView(R.id.action_settings)
	ImageView actionSettings;
	@BindView(R.id.minimized_view_layout)
	LinearLayout minimizeLayout;
	@BindView(R.id.chatBtn)
	LinearLayout chatBtn;
	/**
	 * Confirmation overlay shown by closeChat; both the yes and no buttons hide it again.
	 */
	@BindView(R.id.close_popup)
	LinearLayout closePopupOverlay;
	/**
	 * Created on first use by showChat and then reused, so chat state survives being hidden and
	 * shown again.
	 */
	private ChatFragment chatFragment;



	@OnClick(R.id.btn_chat_no)
	void onActionCloseChatNo(){
		closePopupOverlay.setVisibility(View.GONE);
	}

	/**
	 * Confirming the close restores the floating chat button instead of the minimized bar before
	 * the chat dialog itself is dismissed.
	 */
	@OnClick(R.id.btn_chat_yes)
	void onActionCloseChatYes(){
		closePopupOverlay.setVisibility(View.GONE);
		updateChatButtons(false);
		if(chatFragment!=null) {
			chatFragment.dismiss();
		}
	}

	@OnClick(R.id.close_chat)
	void closeChat(){
	showClosePopup();
	}

	/**
	 * While loading, the whole dialog window ignores touches, so the pad and buttons cannot start
	 * a second request; if there is no dialog yet, the exception is caught and logged.
	 */
	@Override
	public void showLoading(boolean loading) {
		if(loading){
			progressBar.setVisibility(View.VISIBLE);
			try {
				Window window = this.getDialog().getWindow();
				if (window != null) {
					window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
				}
			}catch (Exception e){
				Log.e("Error",e.getMessage());
			}
		}else {
			progressBar.setVisibility(View.GONE);
			try {
				Window window = this.getDialog().getWindow();
				if (window != null) {
					window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
				}
			} catch (Exception e) {
				Log.e("Error", e.getMessage());
			}
		}

	}
	/**
	 * Not assigned in this class; every PIN check, login and session step goes through it, and
	 * onViewCreated registers this fragment as its view.
	 */
	AuthManager authManager;
	/**
	 * Resolved in onViewCreated by casting the parent fragment, so the parent must implement
	 * LoginHost or that cast throws.
	 */
	private LoginHost host;
	/**
	 * Failed attempts for this instance only; nothing in this class resets it, and the fifth
	 * failure hands over to ensureSession.
	 */
	private int wrongPinCount = 0;

	/**
	 * Removes every dot, slash and hyphen, so "123.456.789-00" becomes "12345678900" before it is
	 * put into a URL.
	 */
	private String stripSeparators(String value){
		return value.replaceAll("[./-]", "");
	}

	/**
	 * Reads the stored user string from UserSession, decrypts it under the name "user" and maps
	 * the resulting JSON to Credentials.
	 */
	private Credentials buildUserRequest(){
		UserSession userSession = new UserSession(getContext());
		EncryptedPrefs encryptedPrefs = new EncryptedPrefs();
		String jsonFromPref = encryptedPrefs.decrypt("user",userSession.getUser());
		Credentials userRequest =  CredentialMapper.fromJson(jsonFromPref);
		return userRequest;
	}

	@Override
	public void onDeviceNotRegistered() {

		// The base URL already has a query string, which is why the user id below is appended with
		// "&" rather than "?".
		String urlResetPassword= "https://www.store.example/b2bstorefront/resetPassword?channelmobile=true";

		Credentials user = this.buildUserRequest();
		urlResetPassword+="&userid="+stripSeparators(user.getUserId());

		DialogFragment fragment = WebViewFragment.newInstanceWithListener(urlResetPassword, true, R.string.reset_my_password, 1,host);
		fragment.show(Objects.requireNonNull(getActivity()).getSupportFragmentManager(), null);
		// dismissAllowingStateLoss lets the dialog close even after the activity has saved its
		// state, where a plain dismiss would throw.
		this.dismissAllowingStateLoss();
	}

	/**
	 * Passed unchanged to host.showTerms; no method in this class assigns it.
	 */
	boolean pinResetRequested;
	@Override
	public void onTavRequired() {
		// The terms screen replaces this dialog, so the analytics interaction is closed before
		// dismissing.
		host.showTerms(pinResetRequested);
		NewRelic.endInteraction(interactionId);
		this.dismissAllowingStateLoss();
	}

	@Override
	public void onDeviceRegistered() {
		tracker.track("HBZ_Login_pin");
		host.openMainScreen();
		NewRelic.endInteraction(interactionId);
		this.dismissAllowingStateLoss();
	}

	@Override
	public void onLoggedOut() {
		// When detached there is no activity to start from, so logout is skipped rather than
		// throwing.
		if(getActivity()!=null){
			startActivity(new Intent(getActivity(), LoginActivity.class));
			Objects.requireNonNull(getActivity()).finish();
		}
	}

	public static LoginPinFragment newInstance() {
		instance = new LoginPinFragment();
		// STYLE_NORMAL with the app dialog theme is what gives the dialog its full-screen look
		// instead of a floating title dialog.
		instance.setStyle(STYLE_NORMAL, R.style.AppDialogTheme);
		return instance;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// requestFeature must run before any content is set on the window, which is why it happens
		// here rather than in onCreateView.
		Objects.requireNonNull(dialog.getWindow()).requestFeature(Window.FEATURE_NO_TITLE);
		// Because setCancelable(false) stops back from dismissing the dialog, this listener is the
		// only back handling: it cancels pending auth calls and finishes the activity, and
		// returning false lets the key carry on as usual.
		dialog.setOnKeyListener((dialog1, keyCode, event) -> {
			if(keyCode == android.view.KeyEvent.KEYCODE_BACK){
				authManager.cancelPendingCalls();
				if(getActivity()!=null){
					Objects.requireNonNull(getActivity()).finish();
				}
			}
			return false; // pass on to be processed as normal
		});

		return dialog;
	}

	/**
	 * A value of 0 selects the connection-error text and any other value the general login-problem
	 * text; checkUserStatus passes 1 on network failure. In both, "try again" only closes the
	 * alert and "get help" opens HelpActivity without keeping it in history.
	 */
	@Override
	public void showError(int tryAgain) {

		try {

			if(getActivity()!=null) {

				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

				if (tryAgain == 0) {
					builder.setTitle(getString(R.string.trouble_logging_in))
							.setMessage(getString(R.string.connection_error))
							.setCancelable(false)
							.setPositiveButton(getString(R.string.try_again), (dialog, which) -> dialog.cancel())
							.setNegativeButton(getString(R.string.get_help), (dialog, id) -> {


								try {

									Intent intent = new Intent(getActivity(), HelpActivity.class);

									this.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY));
									Objects.requireNonNull(getActivity()).overridePendingTransition(R.anim.right_in, R.anim.left_out);
								} catch (Exception e) {
									Log.e("Error", e.getMessage());
								}

							});
				} else {


					builder.setTitle(getString(R.string.trouble_logging_in))
							.setMessage(getString(R.string.problems_to_log_in_text))
							.setCancelable(false)
							.setPositiveButton(getString(R.string.try_again), (dialog, which) -> dialog.cancel())
							.setNegativeButton(getString(R.string.get_help), (dialog, id) -> {


								try {

									Intent intent = new Intent(getActivity(), HelpActivity.class);

									this.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY));
									Objects.requireNonNull(getActivity()).overridePendingTransition(R.anim.right_in, R.anim.left_out);


								} catch (Exception e) {
									Log.e("Error", e.getMessage());
								}

							});
				}

				AlertDialog alert = builder.create();
				alert.show();
			}
		}catch (Exception e){
			Log.e("Error",String.valueOf(e));
		}
	}

	@Override
	public void showBlockedInfo(BlockedUserInfo info){


		// These setters change the caller's object in place, so calling this twice on the same
		// info adds the line breaks twice; the email label ends up as a line break, a space and
		// the original label.
		info.setHeader(info.getHeader()+"\n\n");
		info.setEmailLabel(" "+info.getEmailLabel());
		info.setWhatsAppLabel("\n"+info.getWhatsAppLabel());
		info.setEmailLabel("\n"+info.getEmailLabel());
		info.setEmailText("\n"+info.getEmailText());


		try {
			final Dialog dialog = new Dialog(getContext(), R.style.Theme_Dialog);
			dialog.setContentView(R.layout.blockeduser_popup);

			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

			// Segment order here must match the offset sums below: header, phone label, phone
			// text, WhatsApp label, WhatsApp text, email label, email text.
			SpannableString ss = new SpannableString(info.getHeader()+info.getPhoneLabel()+info.getPhoneText()+info.getWhatsAppLabel()+info.getWhatsAppText()+info.getEmailLabel()+info.getEmailText());
			ClickableSpan phoneNumber = new ClickableSpan() {
				@Override
				public void onClick(View textView) {
					Intent callIntent = new Intent(Intent.ACTION_DIAL);
					// ACTION_DIAL only fills in the dialer, so the user still places the call and
					// no call permission is needed.
					String uri = "tel:" + Uri.encode(info.getPhoneNumber().toString());
					callIntent.setData(Uri.parse(uri));
					startActivity(callIntent);
				}
			};
			ClickableSpan WhatsApp = new ClickableSpan() {
				@Override
				public void onClick(View textView) {
					String uri = "https://api.whatsapp.com/send?phone="+info.getWhatsAppNumber();
					Intent callIntent = new Intent(Intent.ACTION_VIEW);
					callIntent.setData(Uri.parse(uri));
					startActivity(callIntent);
				}
			};
			ClickableSpan email = new ClickableSpan() {
				@Override
				public void onClick(View textView) {
					try {
						// The message/rfc822 type narrows the chooser to email apps; if no app can
						// handle it, the exception is caught and only logged.
						Intent emailIntent = new Intent(Intent.ACTION_SEND);
						emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{info.getEmail()});
						emailIntent.setType("message/rfc822");
						startActivity(emailIntent);
					}catch (Exception ex){
						Log.v("Error", "Email error");
					}
				}
			};


			ss.setSpan(phoneNumber,info.getHeader().length()+info.getPhoneLabel().length(), info.getHeader().length()+info.getPhoneLabel().length()+info.getPhoneText().length()-1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			ss.setSpan(new UnderlineSpan(), info.getHeader().length()+info.getPhoneLabel().length(), info.getHeader().length()+info.getPhoneLabel().length()+info.getPhoneText().length()-1, 0);
			ss.setSpan(new StyleSpan(Typeface.BOLD), info.getHeader().length()+info.getPhoneLabel().length(), info.getHeader().length()+info.getPhoneLabel().length()+info.getPhoneText().length()-1, 0);

			// Each span starts at the summed lengths of the segments before it; for example with
			// lengths header 3, phone label 5, phone text 4, WhatsApp label 6 and WhatsApp text 9,
			// the WhatsApp span covers offsets 18 to 27.
			ss.setSpan(WhatsApp,info.getHeader().length()+info.getPhoneLabel().length()+info.getPhoneText().length()+info.getWhatsAppLabel().length(), info.getHeader().length()+info.getPhoneLabel().length()+info.getPhoneText().length()+info.getWhatsAppLabel().length()+info.getWhatsAppText().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			ss.setSpan(new UnderlineSpan(), info.getHeader().length()+info.getPhoneLabel().length()+info.getPhoneText().length()+info.getWhatsAppLabel().length(), info.getHeader().length()+info.getPhoneLabel().length()+info.getPhoneText().length()+info.getWhatsAppLabel().length()+info.getWhatsAppText().length(), 0);
			ss.setSpan(new StyleSpan(Typeface.BOLD), info.getHeader().length()+info.getPhoneLabel().length()+info.getPhoneText().length()+info.getWhatsAppLabel().length(), info.getHeader().length()+info.getPhoneLabel().length()+info.getPhoneText().length()+info.getWhatsAppLabel().length()+info.getWhatsAppText().length(), 0);

			ss.setSpan(email,info.getHeader().length()+info.getPhoneLabel().length()+info.getPhoneText().length()+info.getWhatsAppLabel().length()+info.getWhatsAppText().length()+info.getEmailLabel().length(), info.getHeader().length()+info.getPhoneLabel().length()+info.getPhoneText().length()+info.getWhatsAppLabel().length()+info.getWhatsAppText().length()+info.getEmailLabel().length()+info.getEmailText().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			ss.setSpan(new UnderlineSpan(), info.getHeader().length()+info.getPhoneLabel().length()+info.getPhoneText().length()+info.getWhatsAppLabel().length()+info.getWhatsAppText().length()+info.getEmailLabel().length(), info.getHeader().length()+info.getPhoneLabel().length()+info.getPhoneText().length()+info.getWhatsAppLabel().length()+info.getWhatsAppText().length()+info.getEmailLabel().length()+info.getEmailText().length(), 0);
			ss.setSpan(new StyleSpan(Typeface.BOLD), info.getHeader().length()+info.getPhoneLabel().length()+info.getPhoneText().length()+info.getWhatsAppLabel().length()+info.getWhatsAppText().length()+info.getEmailLabel().length(), info.getHeader().length()+info.getPhoneLabel().length()+info.getPhoneText().length()+info.getWhatsAppLabel().length()+info.getWhatsAppText().length()+info.getEmailLabel().length()+info.getEmailText().length(), 0);

			TextView content = dialog.findViewById(R.id.block_content);
			content.setText(ss);
			// Without LinkMovementMethod the TextView would not pass taps to the ClickableSpans.
			content.setMovementMethod(LinkMovementMethod.getInstance());

			ImageView closePopup = dialog.findViewById(R.id.close);

			TextView title = dialog.findViewById(R.id.block_title);
			title.setText(info.getTitle());

			closePopup.setOnClickListener(view -> dialog.dismiss());

			// Not cancelable, so only the close icon dismisses the popup.
			dialog.setCancelable(false);
			dialog.show();

		}catch (Exception e){
			Log.e("Error",String.valueOf(e));
		}



	}

	@Override
	public void showAccountSettings(AccountSettings accountSettings){

		AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());

		// The server message is parsed as HTML; "try again" only closes the alert, and "get help"
		// opens HelpActivity as in showError.
		builder.setMessage(Html.fromHtml(   accountSettings.getMessage())).setCancelable(false).setPositiveButton(getString(R.string.try_again), (dialog, which) -> dialog.cancel())
				.setNegativeButton(getString(R.string.get_help), (dialog, id) -> {


					try {

						Intent intent = new Intent(this.getActivity(), HelpActivity.class);

						this.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY));
						Objects.requireNonNull(getActivity()).overridePendingTransition(R.anim.right_in, R.anim.left_out);


					} catch (Exception e) {
						Log.e("Error", e.getMessage());
					}

				});

		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Called through PinListener with the entered code: when checkPin returns true the flow goes
	 * to handleLoginFailure, otherwise to handleWrongPin.
	 */
	@Override
	public void submitPin(String pinCode) {

		// Check if the pin code is correct
		if (authManager.checkPin(pinCode)) {
			handleLoginFailure();
		} else {
			handleWrongPin();
		}


	}

	/**
	 * On the third failure the count is 3 and the subtitle reads "2" plus the tries-left text; on
	 * the fifth the keyboard is hidden and authManager.ensureSession takes over instead of
	 * clearing the pad.
	 */
	public void handleWrongPin(){
		wrongPinCount++;
		if(wrongPinCount<5) {
			loginPinTitle.setText(getResources().getString(R.string.try_again_placeholder));
			loginPinSubTitle.setText((5-wrongPinCount)+" " + getResources().getString(R.string.tries_left_placeholder));
			mLoginPinCodeView.clearPin();
		} else {
			if(getActivity()!=null) {
				InputMethodManager imm = (InputMethodManager) Objects.requireNonNull(getActivity()).getSystemService(Activity.INPUT_METHOD_SERVICE);
				Objects.requireNonNull(imm).hideSoftInputFromWindow(Objects.requireNonNull(getView()).getWindowToken(), 0);
			}
			authManager.ensureSession();
		}


	}

	/**
	 * Hides the keyboard and runs the status check as a fresh login (isResume false), so a clear
	 * status moves on to loginWithCredentials.
	 */
	public void handleLoginFailure() {

		if(getActivity()!=null) {
			InputMethodManager imm = (InputMethodManager) Objects.requireNonNull(getActivity()).getSystemService(Activity.INPUT_METHOD_SERVICE);
			Objects.requireNonNull(imm).hideSoftInputFromWindow(Objects.requireNonNull(getView()).getWindowToken(), 0);
		}
		checkUserStatus(false);

	}

	/**
	 * isResume selects between a background check, which only compares versions, and a login
	 * attempt, which either shows maintenance or continues to authManager; loading is switched on
	 * before the request.
	 */
	public void checkUserStatus(boolean isResume){

		this.showLoading(true);
		ApiService service = new ApiClientBuilder().build().create(ApiService.class);

		// The status is requested with a fixed identifier and handled on Retrofit's callback.
		Call<BlackStatus> serviceCall = service.getStatus("hbr01");
		serviceCall.enqueue(new Callback<BlackStatus>() {


			@Override
			public void onResponse(Call<BlackStatus> call, Response<BlackStatus> response) {

				// 404 - Not Found // 502 - Bad Gateway // 503 - Service Unavailable
				if(((response.body()!=null && response.isSuccessful() && response.code() == 200  && response.body().isBlocked()) || (response.code() == 404 || response.code() == 502 || response.code() == 503))){
					if(isResume){
						if(response.body()!=null){
							checkMinVersion(response.body().getVersion());
						}
						showLoading(false);

					}
					else{
						// During login an unavailable status stops the attempt here and shows the
						// maintenance dialog instead of logging in.
						new ConnectionErrorHelper().showMaintenanceDialog(getContext());
					}

				}else if(!isResume){
					authManager.loginWithCredentials(true);
				}else {
					if(response.body()!=null){
						checkMinVersion(response.body().getVersion());
					}
					showLoading(false);
				}
			}


			@Override
			public void onFailure(Call<BlackStatus> call, Throwable t) {
				showLoading(false);
				showError(1);

			}
		});

	}

	@OnClick(R.id.maximize_btn)
    void setMaxChatBtnClick(){
		showChat();
	}

	@OnClick(R.id.chatBtn)
    void setChatBtnClick() {
		showChat();
	}

	/**
	 * Three cases: first use creates the dialog, an added instance only re-shows its hidden dialog
	 * (adding it again would throw), and a removed one is shown again. Each registers this
	 * fragment as target with request code 103, and exceptions are swallowed.
	 */
	private void showChat(){
		try {
			if (chatFragment == null) {
				chatFragment = ChatFragment.newInstance();
				chatFragment.setTargetFragment(this, 103);
				chatFragment.show(getFragmentManager(), null);
			} else {
				if (chatFragment.isAdded()) {
					chatFragment.setTargetFragment(this, 103);
					chatFragment.getDialog().show();
				} else {
					chatFragment.setTargetFragment(this, 103);
					chatFragment.show(getFragmentManager(), null);
				}
			}
		}catch (Exception ex){}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inject dependencies
		getComponent(AppComponent.class).inject(this);
		// if android version supports primary dark color, set status color
		if (Build.VERSION.SDK_INT >= 21) {
			Window window = this.getDialog().getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(getResources().getColor(R.color.colorStatusBar));

			// if on marshmallow or above set dark status icons
			if (Build.VERSION.SDK_INT >= 23) {
				window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
			}
		}
		View view = inflater.inflate(R.layout.dialogfragment_pin_login, container, false);

		// Touches are dropped while another window covers this view, so an overlay cannot feed
		// taps into the PIN pad.
		view.setFilterTouchesWhenObscured(true);

		view.setFilterTouchesWhenObscured(true);

		ButterKnife.bind(this, view);

		// The pad takes four digits from its own keys with the system keyboard off, and its
		// listener is this fragment, which is how the entered code reaches submitPin.
		mLoginPinCodeView.setPinMode(PinCodeMode.UNLOCK).setTextSize(0F).setPinLength(4).setKeyboardEnabled(false).setVibrationEnabled(false).setPinListener(this).setErrorColor(getResources().getColor(R.color.colorError)).setActiveDrawable(getResources().getDrawable(R.drawable.pin_active)).setEmptyDrawable(getResources().getDrawable(R.drawable.pin_empty));

		setCancelable(false);

		mLoginPinCodeView.setDividerPadding(1);
		// The chat entry follows the session flag; any error leaves the layout's default
		// visibility.
		try {
			UserSession userSession = new UserSession(getContext());
			chatBtn.setVisibility(userSession.isChatBotEnabled() ? View.VISIBLE : View.GONE);
		}catch (Exception e){}
		return view;
	}

	@OnClick(R.id.action_settings)
	void onOpenSettings(){

		try {
			// Leaving for settings closes the analytics interaction first, so it is not left open
			// while this screen is away.
			NewRelic.endInteraction(interactionId);

			Intent settingsIntent = new Intent(getActivity().getApplicationContext(), SettingsActivity.class);

			this.startActivity(settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY));
			Objects.requireNonNull(getActivity()).overridePendingTransition(R.anim.right_in, R.anim.left_out);

		}catch (Exception e){
			Log.e("Error",e.getMessage());
		}
	}

	/**
	 * If the analytics call throws, interactionId stays null and the failure is only logged.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try{
			String name = "Login Pin Action";
			interactionId = NewRelic.startInteraction(name);
			NewRelic.setInteractionName(name);
		}catch (Exception e){
			Log.v("New Relic","Login Pin Action");
		}

	}

	@Override
	public void onResume() {
		super.onResume();

		// Session code 2 closes this dialog and hands over to fingerprint setup; any other code
		// re-runs the status check, which also happens from onViewCreated on first display.
		if(authManager.getSessionCode() == 2){
			try{
				NewRelic.endInteraction(interactionId);
			}catch (Exception e){
				Log.v("New Relic END","Login Pin");
			}
			this.getDialog().dismiss();
			host.showFingerprintSetup();
		}else{
			checkUserStatus(true);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Registering this view lets authManager deliver the login outcome callbacks; the host
		// must be set before any of them arrive.
		authManager.setView(this);
		host = (LoginHost) getParentFragment();
		checkUserStatus(true);
	}

	private void showClosePopup(){
		closePopupOverlay.setVisibility(View.VISIBLE);
	}

	/**
	 * true shows the minimized chat bar and hides the floating button; false does the reverse.
	 */
	private void updateChatButtons(Boolean maximized){
			if(maximized) {
				minimizeLayout.setVisibility(View.VISIBLE);
				chatBtn.setVisibility(View.GONE);
			}else{
				minimizeLayout.setVisibility(View.GONE);
				chatBtn.setVisibility(View.VISIBLE);
			}

	}

	/**
	 * Only a RESULT_OK with data updates the chat controls, using its "status" extra (default
	 * false); the request code is not checked.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(data != null && getActivity() != null) {
			if (Activity.RESULT_OK == resultCode) {
				Log.v("return","Return from chat");
				updateChatButtons(data.getBooleanExtra("status", false));
			}
		}
	}

	/**
	 * A missing or non-numeric server version parses to 0, which checkAppVersion treats as no
	 * minimum; the comparison runs only when the store's update info loads.
	 */
	public void checkMinVersion(String version) {
			try {
				Task<AppUpdateInfo> task = AppUpdateManagerFactory.create(requireContext()).getAppUpdateInfo();

				int mVersion = 0;
				try {
					mVersion = Integer.parseInt(version);
				} catch (Exception e) {
				}
				PackageInfo pInfo = requireActivity().getPackageManager().getPackageInfo(requireActivity().getPackageName(), 0);
				int currentVersion = pInfo.versionCode;
				int finalMVersion = mVersion;
				task.addOnSuccessListener(result -> checkAppVersion(finalMVersion, currentVersion, result));

			} catch (Exception e) {
				e.printStackTrace();
			}
	}

	/**
	 * Forced when the server minimum is above the installed code, e.g. minimum 42 and installed
	 * 40. Otherwise a store version above the installed one is offered unless the user already
	 * chose "later" for that exact version: stored 45 and available 45 shows nothing, while stored
	 * 44 shows the dialog.
	 */
	private void checkAppVersion(int minAppVersionAndroid, int currentVersion, AppUpdateInfo remoteConfig) {
		int recVersion = remoteConfig.availableVersionCode();

		if ((minAppVersionAndroid != 0) && (minAppVersionAndroid > currentVersion)) {
			//SHOW DIALOG WITH FORCED UPDATE
			showUpdateDialog(0, true);
		} else {
			//REC UPDATE LOGIC
			if ((recVersion != 0) && recVersion > currentVersion) {
				final UserSession userSession = new UserSession(getContext());
				if (recVersion != userSession.getVersionCodeNew()) {
					//SHOW DIALOG WITH LATER
					showUpdateDialog(recVersion, false);
				} else if (userSession.getVersionCodeNew() == 0) {
					showUpdateDialog(recVersion, false);
				}
			}
		}
	}

	/**
	 * A forced update has no "later" button and cannot be cancelled, so the store button is its
	 * only action; "later" stores recVersion so that version is not offered again.
	 */
	private void showUpdateDialog(final int recVersion, boolean mandatoryUpdate) {
		String subtitle = "Recomendamos atualizar a nova versão para obter a melhor experiência";
		String title = "Nova versão disponível";
		if (mandatoryUpdate) {
			subtitle = "A versão deste aplicativo está desatualizada e não é mais compatível. Por favor, atualize para a versão mais recente na loja de aplicativos.";
			title = "\"ShopApp\" precisa ser atualizado";
		}

		final UserSession userSession = new UserSession(getContext());
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle(title)
				.setMessage(subtitle);
		builder.setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					Intent openAppStore = new Intent(Intent.ACTION_VIEW,
							Uri.parse("market://details?id=com.example.shopapp"));
					// The market: URI opens the store app; when none is installed,
					// ActivityNotFoundException switches to the web page for the same app.
					startActivity(openAppStore);
				} catch (android.content.ActivityNotFoundException anfe) {
					//if Google Play is not installed, use the device's web browser to open Google Play
					Intent openAppStore = new Intent(Intent.ACTION_VIEW,
							Uri.parse("https://play.google.com/store/apps/details?id=com.example.shopapp"));
					startActivity(openAppStore);
				}
			}
		});

		if (!mandatoryUpdate) {
			builder.setNegativeButton(R.string.later, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					//LEAVE THE APP ONLY DISMISSING THE DIALOG
					userSession.setVersionCodeNew(recVersion);
					dialog.dismiss();
				}
			});
		}
		builder.setCancelable(false);
		builder.show();
	}


}
