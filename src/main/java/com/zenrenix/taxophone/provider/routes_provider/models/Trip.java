package com.zenrenix.taxophone.provider.routes_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

/** One trip of a route: its stops with times both ways and the days it runs. */
@Keep
public class Trip {

    @SerializedName("direct_way")
    private RoutePoint[] directWay;
    @SerializedName("back_way")
    private RoutePoint[] backWay;
    /** Days of the week the trip runs (1 = Monday ... 7 = Sunday). */
    @SerializedName("days_of_week")
    private int[] daysOfWeek;
    @SerializedName("work_day_types")
    private DayType[] workDayTypes;

    public RoutePoint[] getDirectWay() {
        return directWay;
    }

    public RoutePoint[] getBackWay() {
        return backWay;
    }

    public int[] getDaysOfWeek() {
        return daysOfWeek;
    }

    public DayType[] getWorkDayTypes() {
        return workDayTypes;
    }
}
