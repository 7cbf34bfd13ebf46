package com.zenrenix.taxophone.ui.auth.models;

public class AuthParams {
}
