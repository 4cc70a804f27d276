/*
 * Base binding for activity_lightwebview, exposing five of its views as final fields and offering
 * factory methods that inflate the layout or bind an existing view. The overloads without a
 * component pass DataBindingUtil's default component; every path ends in inflateInternal or bind
 * with R.layout.activity_lightwebview, so the mapper picks the concrete implementation from the
 * root view's tag.
 */
package com.torlalia.commonlibrary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.torlalia.commonlibrary.R;
import com.tencent.smtt.sdk.WebView;

public abstract class ActivityLightwebviewBinding extends ViewDataBinding {
  @NonNull
  public final FrameLayout fl;

  @NonNull
  public final LinearLayout layoutErr;

  @NonNull
  public final ProgressBar progressBar2;

  /**
   * Typed as plain View, so callers cast to reach any subtype.
   */
  @NonNull
  public final View toolbar;

  @NonNull
  public final WebView webView;

  /**
   * The view references are assigned once here and stay fixed for the binding's life.
   */
  protected ActivityLightwebviewBinding(Object _bindingComponent, View _root, int _localFieldCount,
      FrameLayout fl, LinearLayout layoutErr, ProgressBar progressBar2, View toolbar,
      WebView webView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.fl = fl;
    this.layoutErr = layoutErr;
    this.progressBar2 = progressBar2;
    this.toolbar = toolbar;
    this.webView = webView;
  }

  @NonNull
  public static ActivityLightwebviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // attachToRoot follows LayoutInflater: when true the inflated tree is added to root, and root
    // also supplies layout params.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityLightwebviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ActivityLightwebviewBinding>inflateInternal(inflater, R.layout.activity_lightwebview, root, attachToRoot, component);
  }

  @NonNull
  public static ActivityLightwebviewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityLightwebviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates with no parent, so the new tree is not attached and gets no layout params from a
    // container.
    return ViewDataBinding.<ActivityLightwebviewBinding>inflateInternal(inflater, R.layout.activity_lightwebview, null, false, component);
  }

  public static ActivityLightwebviewBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivityLightwebviewBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast holds because the mapper returns this layout's binding for its tag; a view carrying
    // another tag for this layout makes the mapper throw IllegalArgumentException.
    return (ActivityLightwebviewBinding)bind(component, view, R.layout.activity_lightwebview);
  }
}
