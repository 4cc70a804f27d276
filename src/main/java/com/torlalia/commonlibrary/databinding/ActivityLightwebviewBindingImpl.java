/*
 * Concrete binding for activity_lightwebview that finds the layout's views once and binds no
 * variables. The public constructor runs mapBindings over the view tree with six slots, placing
 * views listed in sViewsWithIds by id, then passes the array to the private constructor, which
 * assigns the typed fields. mDirtyFlags records whether a rebind is pending; executeBindings only
 * clears it, as the layout has no expressions.
 */
package com.torlalia.commonlibrary.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.torlalia.commonlibrary.R;
import com.tencent.smtt.sdk.WebView;

public class ActivityLightwebviewBindingImpl extends ActivityLightwebviewBinding  {

  @Nullable
  private static final ViewDataBinding.IncludedLayouts sIncludes;
  @Nullable
  private static final SparseIntArray sViewsWithIds;
  static {
    sIncludes = null;
    // Slots 2 to 5 are found by view id; slots 0 and 1 are found through their binding tags
    // instead.
    sViewsWithIds = new SparseIntArray();
    sViewsWithIds.put(R.id.toolbar, 2);
    sViewsWithIds.put(R.id.webView, 3);
    sViewsWithIds.put(R.id.layout_err, 4);
    sViewsWithIds.put(R.id.progressBar2, 5);
  }
  // views
  @NonNull
  private final RelativeLayout mboundView1;

  public ActivityLightwebviewBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    this(bindingComponent, root, mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
  }
  private ActivityLightwebviewBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    super(bindingComponent, root, 0
        , (FrameLayout) bindings[0]
        , (LinearLayout) bindings[4]
        , (ProgressBar) bindings[5]
        , (View) bindings[2]
        , (WebView) bindings[3]
        );
    this.fl.setTag(null);
    this.mboundView1 = (RelativeLayout) bindings[1];
    this.mboundView1.setTag(null);
    // setRootTag stores this binding on root, so a later bind on the same view can return it.
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
        // Bit 0 is the only flag; setting it and requesting a rebind schedules executeBindings.
        mDirtyFlags = 0x1L;
    }
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized(this) {
        if (mDirtyFlags != 0) {
            return true;
        }
    }
    return false;
  }

  @Override
  public boolean setVariable(int variableId, @Nullable Object variable)  {
    boolean variableSet = true;
      // Returns true for any id without storing anything.
      return variableSet;
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    return false;
  }

  @Override
  protected void executeBindings() {
    synchronized(this) {
      // Only resets the flags; nothing is written to the views.
      mDirtyFlags = 0;
    }
  }
  // dirty flag
  private  long mDirtyFlags = 0xffffffffffffffffL;
  /* flag mapping
      flag 0 (0x1L): null
    flag mapping end*/
}
