package com.zenrenix.taxophone.provider.client_info_provider.internal;

import com.google.gson.annotations.SerializedName;

/** Asks the server to let the client act as another of its company's employees. */
public class ChangeEmployeeRequest {

    @SerializedName("client_id")
    private int clientId;

    @SerializedName("employee_id")
    private int employeeId;

    public boolean isCorrect() {
        return clientId > 0 && employeeId > 0;
    }

    @Override
    public String toString() {
        return "ChangeEmployeeRequest{clientId=" + clientId + ", employeeId=" + employeeId + "}";
    }
}
