package com.zenrenix.taxophone.provider.order_provider.internal;

/** The source the errors of set-crew requests are logged under. */
public final class SetCrewErrorMapper {

    private SetCrewErrorMapper() {
    }
}
