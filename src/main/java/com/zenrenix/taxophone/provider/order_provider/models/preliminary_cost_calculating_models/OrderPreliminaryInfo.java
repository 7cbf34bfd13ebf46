package com.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

import java.util.ArrayList;
import java.util.List;

import app.settings.CrewTypeRepository;

/**
 * The preliminary cost of an order the server computed for every crew group, with the planned
 * route per group.
 */
@Keep
public class OrderPreliminaryInfo {

    /** How the tariff now compares with the usual one. */
    @Keep
    public enum TariffKind {
        @SerializedName("increased")
        INCREASED,
        @SerializedName("reduced")
        REDUCED
    }

    /** A discount on a group's cost. */
    @Keep
    public static class DiscountInfo {
        @SerializedName("cashback_text")
        private String cashbackText;

        public String getCashbackText() {
            return cashbackText;
        }
    }

    /** The cost for one crew group. */
    @Keep
    public static class Cost {
        @SerializedName("crew_group_id")
        private int crewGroupId;
        @SerializedName("cost")
        private double cost;
        @SerializedName("crossed_sum")
        private double crossedSum;
        @SerializedName("combined_order_cost")
        private double combinedOrderCost;
        @SerializedName("tariff_kind")
        private TariffKind tariffKind;
        @SerializedName("discount")
        private DiscountInfo discountInfo;
        @SerializedName("route")
        private MapGeoPosition[] route;
        @SerializedName("estimated_source_time")
        private String estimatedSourceTime;

        /** When a crew of the group could arrive, as the server words it. */
        public String getEstimatedSourceTime() {
            return estimatedSourceTime;
        }

        public int getCrewGroupId() {
            return crewGroupId;
        }

        public double getCost() {
            return cost;
        }

        /** The usual (crossed-out) sum shown beside a lowered cost; 0 when there is none. */
        public double getCrossedSum() {
            return crossedSum;
        }

        public boolean isCrossedSumExists() {
            return crossedSum > 0;
        }

        public double getCombinedOrderCost() {
            return combinedOrderCost;
        }

        public TariffKind getTariffKind() {
            return tariffKind;
        }

        public DiscountInfo getDiscountInfo() {
            return discountInfo;
        }
    }

    @SerializedName("costs")
    private List<Cost> costItem;
    @SerializedName("is_prize")
    private boolean prize;

    /** The cost of every crew group. */
    public List<Cost> getCostItem() {
        return costItem;
    }

    public boolean isPrize() {
        return prize;
    }

    /** The cost for a crew group id; an empty cost when the server gave none for it. */
    public Cost getCostForCrewGroup(int crewGroupId) {
        if (costItem != null) {
            for (Cost cost : costItem) {
                if (cost != null && cost.crewGroupId == crewGroupId) {
                    return cost;
                }
            }
        }
        Cost empty = new Cost();
        empty.crewGroupId = crewGroupId;
        return empty;
    }

    public Cost getCostForCrewGroup(CrewType crewType) {
        return getCostForCrewGroup(crewType != null && crewType.getCrewTypeId() != null ? crewType.getCrewTypeId() : 0);
    }

    public Cost getCostForSelectedCrewGroup() {
        return getCostForCrewGroup(CrewTypeRepository.getInstance().getSelectedCrewGroupId());
    }

    /** The planned route for a crew group, or null. */
    public MapGeoPosition[] getRouteByCrewGroup(int crewGroupId) {
        return getCostForCrewGroup(crewGroupId).route;
    }

    public MapGeoPosition[] getRouteByCrewGroup(CrewType crewType) {
        return getCostForCrewGroup(crewType).route;
    }
}
