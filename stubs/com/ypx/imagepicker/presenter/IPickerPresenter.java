/*
 * Stand-in for the image picker library's presenter type (not served here): the picker UI of this
 * replacement is the system's own, so the presenter has nothing to supply.
 */
package com.ypx.imagepicker.presenter;

public interface IPickerPresenter {
}
