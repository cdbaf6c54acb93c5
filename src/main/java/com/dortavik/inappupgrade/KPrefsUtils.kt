/*
 * Stores a long synchronously through commit and returns the success flag, so later reads see the
 * value.
 */
package com.dortavik.inappupgrade

import android.annotation.SuppressLint
import android.content.SharedPreferences

@SuppressLint("ApplySharedPref")
fun SharedPreferences.putLongImmediate(prefName: String, value: Long) = this.edit().putLong(prefName, value).commit()
