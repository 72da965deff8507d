/*
 * Handles the reply to a user register request for the phone registration screen. A missing or
 * non-"200" status ends registration with null; otherwise the token parsed from the fourth
 * argument goes to the success handler.
 */
package com.torletro.you.activity;

import android.util.Log;
import com.torletro.you.friends.ApiCallback;

class RegistrationPhoneActivity$9
  implements ApiCallback
{
  final RegistrationPhoneActivity activity;
  /**
   * Fixed when the callback is created and passed unchanged to onRegisterSuccess.
   */
  final boolean sendVerify;

  RegistrationPhoneActivity$9(RegistrationPhoneActivity paramRegistrationPhoneActivity, boolean paramBoolean)
  {
    this.activity = paramRegistrationPhoneActivity;
    this.sendVerify = paramBoolean;
  }

  @Override
  public void onRegisterCallback(String paramString1, String paramString2, String paramString3, String paramString4)
  {
    Log.d("RegistrationPhoneACT", "user.register callback");
    // Checked before equals, which would throw on a null status.
    if (paramString3 == null)
    {
      this.activity.finishRegistrationWith(null);
      Log.d("RegistrationPhoneACT", "Response is null");
      return;
    }
    if (!paramString3.equals("200"))
    {
      this.activity.finishRegistrationWith(null);
      Log.d("RegistrationPhoneACT", "statusCode=" + paramString3);
      return;
    }
    String token = this.activity.parseTokenFromJson(paramString4);
    this.activity.onRegisterSuccess(token, this.sendVerify);
  }
}
