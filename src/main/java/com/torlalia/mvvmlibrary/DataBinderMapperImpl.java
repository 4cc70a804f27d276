/*
 * Data-binding mapper that knows no layouts: each binder lookup, whether for one view or a view
 * array, yields null, every layout tag resolves to 0, and no BR id converts to a name.
 */
package com.torlalia.mvvmlibrary;

import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

/**
 * mvvmlibrary 的布局绑定：这里的 mvvmlibrary 部分没有绑定布局，所有查找都返回空
 */
public class DataBinderMapperImpl extends DataBinderMapper {

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        return null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        return null;
    }

    @Override
    public int getLayoutId(String tag) {
        return 0;
    }

    @Override
    public String convertBrIdToString(int localId) {
        return null;
    }
}
