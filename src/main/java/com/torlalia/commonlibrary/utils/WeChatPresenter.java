package com.torlalia.commonlibrary.utils;

import com.ypx.imagepicker.presenter.IPickerPresenter;

/**
 * 图片选择器的界面配置
 */
public class WeChatPresenter implements IPickerPresenter {
}
