package com.zenrenix.taxophone.provider.payment_provider.models;

public class BaseTransaction {
}
