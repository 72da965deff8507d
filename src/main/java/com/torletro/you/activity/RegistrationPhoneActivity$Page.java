/*
 * Names the three pages the phone registration screen can show.
 */
package com.torletro.you.activity;

public enum RegistrationPhoneActivity$Page
{
  Setup, CountryCode, Registeration
}
