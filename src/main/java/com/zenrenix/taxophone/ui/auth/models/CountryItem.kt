package com.zenrenix.taxophone.ui.auth.models

/** A country offered for the phone number: its name and its phone prefix. */
data class CountryItem(val name: String, val phonePrefix: String?)
