/*
 * Service that adds nothing to DelegateService; its onCreate only calls the superclass.
 */
package com.velvinex.app;

import app.support.DelegateService;

public class DelegationService extends DelegateService {
  @Override
  public void onCreate() {
    super.onCreate();
  }
}
