/*
 * Stages of registration, listed from unregistered through phone verification to registered.
 */
package com.torletro.you.activity;

public enum RegistrationPhoneActivity$RegisterStatus
{
  UNREGISTER, REGISTER_PHONE, START_VERIFY_PHONE, END_VERIFY_PHONE, REGISTER
}
