/*
 * Shows a full-screen dialog that pages through intro slides built from a SliderResponse and plays
 * the video on the selected page. The enter button hands the slide group names to the uploader.
 * The caller supplies the data through setSliderData before the view is created, and the data is
 * saved as JSON so a recreated dialog can rebuild the same pages. onViewCreated registers the
 * dialog as the uploader's view and as the pager's listener, then populateSlides fills slides,
 * titles and slideCount, which onPageSelected reads later. onSlidersSaved opens the main screen
 * through the parent fragment and closes the dialog.
 */
package com.zennelio.view.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.gson.Gson;
import com.newrelic.agent.android.instrumentation.GsonInstrumentation;
import com.zennelio.heishopbrazil.R;

import app.login.SliderUploader;

import di.AppComponent;

import model.SliderGroup;
import model.SliderItem;
import model.SliderResponse;

import app.core.UserSession;

import contract.LoginHost;
import ui.SliderView;

import base.BaseDialogFragment;

import adapter.SliderPagerAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.inject.Inject;

public class IntroSliderFragment extends BaseDialogFragment implements SliderView, ViewPager.OnPageChangeListener {

  @Inject
  UserSession helper;

  @Inject
  SliderUploader uploader;

  @Inject
  SliderPagerAdapter adapter;

  /**
   * Flat list of pages in pager order; its size is copied into slideCount.
   */
  List<SliderItem> slides= new ArrayList<>();

  @BindView(R.id.slider_viewPager)
  ViewPager slider_viewPager;
  @BindView(R.id.loading_overlay)
  RelativeLayout loadingOverlay;
  @BindView(R.id.btn_enter)
  Button slider_enterBtn;

  private LoginHost parentCallback;

  private SliderResponse sliderData;

  /**
   * Group names gathered by populateSlides and sent unchanged to the uploader when the user taps
   * enter.
   */
  private List<String> titles;

  private int slideCount = 0;

  public static IntroSliderFragment newInstance() {
    IntroSliderFragment fragment = new IntroSliderFragment();
    // The style is set at construction so that it is in place before onCreateDialog builds the
    // window.
    fragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.AppDialogTheme);
    return fragment;
  }

  /**
   * Back releases the uploader and finishes the host activity. Returning false leaves the key
   * event unconsumed, so the dialog still handles it as well.
   */
  private boolean onBackKeyPressed(DialogInterface dialog, int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      uploader.release();
      Objects.requireNonNull(getActivity()).finish();
    }
    return false;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getComponent(AppComponent.class).inject(this);
    // A dialog restored after a rotation or a process restart takes its slides from its state.
    if (savedInstanceState != null) {
      sliderData = GsonInstrumentation.fromJson(new Gson(), savedInstanceState.getString("sliderData"), SliderResponse.class);
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Gson is used because the response is a model object. With no data, toJson writes JSON null,
    // and onCreate reads that back as a null sliderData.
    outState.putString("sliderData", GsonInstrumentation.toJson(new Gson(), sliderData));
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    final View rootView = inflater.inflate(R.layout.fragment_intro_slider, container, false);
    // Touches are discarded while another window covers this view.
    rootView.setFilterTouchesWhenObscured(true);
    ButterKnife.bind(this, rootView);

    return rootView;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    helper = new UserSession(getActivity());
    uploader.setView(this);
    // Requires the dialog to be shown from a fragment that implements LoginHost; otherwise this
    // cast throws ClassCastException.
    parentCallback = (LoginHost) getParentFragment();
    slider_viewPager.addOnPageChangeListener(this);
    // Setting any listener, even null, makes the overlay clickable. While the overlay is visible
    // it absorbs taps, so they do not reach the pager and the enter button beneath it.
    loadingOverlay.setOnClickListener(null);
    populateSlides();
  }

  /**
   * Requires setSliderData to be called before the view is created, or the slides restored from
   * the saved state; a null sliderData or null group header throws here.
   */
  private void populateSlides() {

    titles= new ArrayList<>();
    // Each group adds its entries first and then its header as the group's last page. For example,
    // group A with two entries and group B with none give the pages A1, A2, A-header, B-header,
    // and slideCount 4.
    for(int i = 0; i<sliderData.getItems().size(); i++){
      SliderGroup sliderGroup = sliderData.getItems().get(i);
      titles.add(sliderGroup.getName());

      // When a group has null entries, it contributes only its header page.
      if (sliderGroup.getEntries() != null) {
        for (int j = 0; j < sliderGroup.getEntries().size(); j++) {
          // Only the title and url are copied into each new item.
          SliderItem item = new SliderItem();
          item.setTitle(sliderGroup.getEntries().get(j).getTitle());
          item.setUrl(sliderGroup.getEntries().get(j).getUrl());
          slides.add(item);
        }
      }

      SliderItem item = new SliderItem();
      item.setTitle(sliderGroup.getHeader().getTitle());
      item.setUrl(sliderGroup.getHeader().getUrl());
      slides.add(item);
      // Updated on every pass, so after the loop it holds the total page count.
      slideCount = slides.size();
    }

    // Keeping all pages except the current one alive lets onPageSelected find each page view by
    // its tag.
    slider_viewPager.setOffscreenPageLimit(slideCount-1);
    adapter = new SliderPagerAdapter(slides, getContext());
    slider_viewPager.setAdapter(adapter);
    // With a single page there is never a page change that would reveal the enter button, so it is
    // shown here.
    if (slideCount == 1) {
      slider_enterBtn.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    Dialog dialog = super.onCreateDialog(savedInstanceState);
    // requestFeature has to run before any content is added to the window, so it comes right after
    // the dialog is built.
    Objects.requireNonNull(dialog.getWindow()).requestFeature(Window.FEATURE_NO_TITLE);

    Window window = dialog.getWindow();
    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
    window.setStatusBarColor(getResources().getColor(is.leap.android.aui.R.color.colorPrimary));
    // The light status bar flag draws dark status bar icons over the colour set above.
    int uiOptions = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
    View decorView = window.getDecorView();
    decorView.setSystemUiVisibility(uiOptions);
    dialog.setOnKeyListener((arg0, keyCode, event) -> onBackKeyPressed(arg0, keyCode, event));
    return dialog;
  }

  @OnClick(R.id.btn_enter)
  void onActionEnterBtn() {
    // Sends the group names collected by populateSlides to the uploader.
    uploader.submitIfAllowed(titles);
  }

  @Override
  public void onPageSelected(int position) {

    // The enter button appears only on the last page. With 4 pages, position 3 matches because 4
    // == 3 + 1. INVISIBLE keeps the button's layout space.
    if (slideCount == position + 1) {
      slider_enterBtn.setVisibility(View.VISIBLE);
    } else {
      slider_enterBtn.setVisibility(View.INVISIBLE);
    }

    Log.v("slide position", "video " + slider_viewPager.getCurrentItem());
    // Each page view is found by the tag "view" plus its index and must contain a video_slider
    // view.
    for (int i = 0; i < slideCount; i++) {

      // Only the selected page's video restarts from 0, and only if that slide is a video. Every
      // other page's video is paused if it is playing.
      if (slider_viewPager.getCurrentItem() == i && slides.get(position).isVideo()) {
        VideoView video =
            slider_viewPager.findViewWithTag("view" + i).findViewById(R.id.video_slider);
        video.seekTo(0);
        video.start();
      } else {
        VideoView video =
            slider_viewPager.findViewWithTag("view" + i).findViewById(R.id.video_slider);
        if (video.isPlaying()) {
          video.pause();
        }
      }
    }
  }

  @Override
  public void onPageScrolled(int positionr, float positionOffset, int positionOffsetPixels) {}

  @Override
  public void onPageScrollStateChanged(int state) {}

  public void onGetHelp() {}

  public void setSliderData(SliderResponse sliderData) {
    this.sliderData = sliderData;
  }

  @Override
  public void showError(int errorCode) {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    // Error code 0 shows the connection-error message, and any other code shows the general
    // login-problem text. Neither alert can be cancelled by tapping outside. Try again dismisses
    // the alert, and get help calls onGetHelp.
    if (errorCode == 0)
      builder.setTitle(getString(R.string.trouble_logging_in))
          .setMessage(getString(R.string.connection_error))
          .setCancelable(false)
          .setPositiveButton(getString(R.string.try_again),
              (dialog, id) -> cancelLoginRetry(dialog, id))
          .setNegativeButton(getString(R.string.get_help),
              (dialog, id) -> onLoginErrorHelp(dialog, id));
    else {
      builder.setTitle(getString(R.string.trouble_logging_in))
          .setMessage(getString(R.string.problems_to_log_in_text))
          .setCancelable(false)
          .setPositiveButton(getString(R.string.try_again),
              (dialog, id) -> cancelLoginProblem(dialog, id))
          .setNegativeButton(getString(R.string.get_help),
              (dialog, id) -> onProblemLoginHelp(dialog, id));
    }
    builder.create().show();
  }

  private static void cancelLoginProblem(DialogInterface dialog, int id) {
    dialog.cancel();
  }

  private void onProblemLoginHelp(DialogInterface dialog, int id) {
    onGetHelp();
  }

  private static void cancelLoginRetry(DialogInterface dialog, int id) {
    dialog.cancel();
  }

  private void onLoginErrorHelp(DialogInterface dialog, int id) {
    onGetHelp();
  }


  @Override
  public void showLoading(boolean showLoading) {
    if(showLoading)
      loadingOverlay.setVisibility(View.VISIBLE);
    else
      loadingOverlay.setVisibility(View.GONE);
  }

  @Override
  public void onSlidersSaved() {

    // Relies on parentCallback, which is set in onViewCreated. dismissAllowingStateLoss closes the
    // dialog even if the host has already saved its state.
    parentCallback.openMainScreen();
    dismissAllowingStateLoss();
  }

}
