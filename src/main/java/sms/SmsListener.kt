package sms

import android.content.BroadcastReceiver

/**
 * A receiver the sign-in screen registers for SMS_RETRIEVED broadcasts while it waits for a code.
 */
abstract class SmsListener : BroadcastReceiver()
