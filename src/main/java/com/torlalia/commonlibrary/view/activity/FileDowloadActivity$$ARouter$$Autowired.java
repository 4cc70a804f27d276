/*
 * Copies the downloadUrl and fileName intent extras into the FileDowloadActivity passed to inject,
 * keeping each field's current value when the intent has no extras or lacks that key.
 */
package com.torlalia.commonlibrary.view.activity;

import com.alibaba.android.arouter.facade.service.SerializationService;
import com.alibaba.android.arouter.facade.template.ISyringe;
import com.alibaba.android.arouter.launcher.ARouter;

public class FileDowloadActivity$$ARouter$$Autowired implements ISyringe {
  private SerializationService serializationService;

  @Override
  public void inject(Object target) {
    serializationService = ARouter.getInstance().navigation(SerializationService.class);
    FileDowloadActivity substitute = (FileDowloadActivity)target;
    // getString uses the field itself as the default, so a missing key leaves the field as it was,
    // e.g. the "" it starts with.
    substitute.downloadUrl = substitute.getIntent().getExtras() == null ? substitute.downloadUrl : substitute.getIntent().getExtras().getString("downloadUrl", substitute.downloadUrl);
    substitute.fileName = substitute.getIntent().getExtras() == null ? substitute.fileName : substitute.getIntent().getExtras().getString("fileName", substitute.fileName);
  }
}
