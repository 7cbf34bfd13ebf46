package com.zenrenix.taxophone.provider.auth_provider.models;

public class PhoneParams {
}
