/*
 * Holds one crew group as Gson reads it from the server's JSON, each field filled from the key in
 * its @SerializedName, while the is... helpers class the group by its group_properties kind and
 * its flags. The fake flag is transient, so only the app sets it and it is lost on any JSON round
 * trip. Equality and hashing go by the id alone. Two static caches, shared by every instance, hold
 * placeholder bitmaps drawn on first request for each id: one for car pictures and one for map
 * markers.
 */
package com.zenrenix.taxophone.provider.crew_types_provider.models;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.SparseArray;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;
import com.zenrenix.taxophone.provider.core.models.Translatable;

/**
 * A crew group (tariff) the server offers: its id and name, what kind of group it is, its auction
 * and cost settings and the texts and links shown for it.
 */
@Keep
public class CrewType implements Translatable {

    /** What kind of crew group this is. */
    @Keep
    public enum CrewGroupProperties {
        /**
         * The serialized names are the strings the server sends in group_properties, and Gson maps
         * each to its constant. CrewTypeUtils.getSupportedTypes returns all six.
         */
        @SerializedName("normal")
        NORMAL,
        @SerializedName("super_group")
        SUPER_GROUP,
        @SerializedName("buses")
        BUSES,
        @SerializedName("delivery")
        DELIVERY,
        @SerializedName("partner")
        PARTNER,
        @SerializedName("frame_partner")
        FRAME_PARTNER
    }

    /**
     * Width and height in pixels of every placeholder bitmap, for both cars and markers.
     */
    private static final int IMAGE_SIZE = 96;
    /**
     * The caches are keyed by icon id and by marker type, and the shown code never removes
     * entries. Each one is read and written only while synchronized on itself, because SparseArray
     * is not thread-safe.
     */
    private static final SparseArray<Bitmap> IMAGES = new SparseArray<>();
    private static final SparseArray<Bitmap> MARKERS = new SparseArray<>();

    /**
     * A boxed Integer, so a JSON reply without an id leaves it null. findById, isEmpty, equals and
     * hashCode all allow for a null id.
     */
    @SerializedName("id")
    private Integer crewTypeId;
    @SerializedName("name")
    private String name;
    /**
     * Stays NORMAL when the JSON has no group_properties key, because Gson builds the object
     * through the public no-argument constructor, which runs this initializer.
     */
    @SerializedName("group_properties")
    private CrewGroupProperties crewGroupProperties = CrewGroupProperties.NORMAL;
    @SerializedName("super_group_name")
    private String superGroupName;
    @SerializedName("is_jalda_to")
    private boolean jaldaTo;
    @SerializedName("no_destination")
    private boolean noDestinationType;
    @SerializedName("hidden")
    private boolean hidden;
    @SerializedName("img_path")
    private String imgPath;
    @SerializedName("map_icon_id")
    private int crewMapIconId;
    @SerializedName("need_to_show_estimate")
    private boolean needToShowEstimate;
    @SerializedName("estimate_is_final")
    private boolean estimateIsFinal;
    @SerializedName("can_use_auction_orders")
    private boolean canUseAuctionOrders;
    @SerializedName("auction_min_percent")
    private double auctionMinPercent;
    @SerializedName("auction_max_percent")
    private double auctionMaxPercent;
    @SerializedName("min_auction_cost")
    private double minAuctionCost;
    @SerializedName("max_auction_cost")
    private double maxAuctionCost;
    @SerializedName("auction_cost_step")
    private double auctionCostStep;
    @SerializedName("min_cost")
    private double minCost;
    @SerializedName("min_cost_for_km_format")
    private String minCostForKmFormat;
    @SerializedName("html_tariff_info")
    private String htmlTariffInfo;
    @SerializedName("cars")
    private String cars;
    @SerializedName("use_combined_orders")
    private boolean useCombinedOrders;
    @SerializedName("combined_orders_client_description")
    private String combinedOrdersClientDescription;
    @SerializedName("use_client_agreement")
    private boolean useClientAgreement;
    @SerializedName("offer_text")
    private String offerText;
    @SerializedName("agreement_offer_url")
    private String agreementOfferUrl;
    @SerializedName("link_to_partner_site")
    private String linkToPartnerSite;
    @SerializedName("link_to_partner_frame")
    private String linkToPartnerFrame;
    @SerializedName("partner_info")
    private String partnerInfo;

    /** Set for the types the app makes up itself (bus routes, placeholders); never sent. */
    private transient boolean fake;

    public CrewType() {
    }

    /**
     * The picture of a crew group's car by its map icon id: a plain placeholder, one car-shaped
     * block whose colour tells the icon ids apart.
     */
    public static Bitmap get3DImage(int iconId) {
        // The lookup and the insert sit under one lock, so two threads asking for the same id draw
        // it once and get the same Bitmap back.
        synchronized (IMAGES) {
            Bitmap bitmap = IMAGES.get(iconId);
            if (bitmap == null) {
                bitmap = drawPlaceholder(iconId, false);
                IMAGES.put(iconId, bitmap);
            }
            return bitmap;
        }
    }

    /** The map marker of a crew by its marker type: a placeholder dot coloured by the type. */
    public static Bitmap getMarkerImage(int markerType) {
        synchronized (MARKERS) {
            Bitmap bitmap = MARKERS.get(markerType);
            if (bitmap == null) {
                bitmap = drawPlaceholder(markerType, true);
                MARKERS.put(markerType, bitmap);
            }
            return bitmap;
        }
    }

    private static Bitmap drawPlaceholder(int id, boolean round) {
        // Each call allocates a new 96×96 ARGB_8888 bitmap, which takes 96*96*4 = 36864 bytes. The
        // caches then keep it for as long as the class is loaded.
        Bitmap bitmap = Bitmap.createBitmap(IMAGE_SIZE, IMAGE_SIZE, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The hue is |id|*47 mod 360, with saturation and value fixed. Id 8 gives 376 % 360 = 16,
        // and id -8 gives the same hue, so ids that differ only in sign share a colour. Because 47
        // and 360 share no factor, the hues repeat only every 360 ids.
        paint.setColor(Color.HSVToColor(new float[]{(Math.abs(id) * 47) % 360, 0.6f, 0.85f}));
        if (round) {
            // A marker is a circle centred in the square with a 2-pixel margin, so its radius is
            // 46.
            canvas.drawCircle(IMAGE_SIZE / 2f, IMAGE_SIZE / 2f, IMAGE_SIZE / 2f - 2, paint);
        } else {
            // A car is an upright rounded rectangle spanning x 28.8 to 67.2 and y 4 to 92, with
            // corner radius 12.
            canvas.drawRoundRect(new RectF(IMAGE_SIZE * 0.3f, 4, IMAGE_SIZE * 0.7f, IMAGE_SIZE - 4),
                    12, 12, paint);
        }
        return bitmap;
    }

    public Integer getCrewTypeId() {
        return crewTypeId;
    }

    public void setCrewTypeId(Integer crewTypeId) {
        this.crewTypeId = crewTypeId;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public CrewGroupProperties getCrewGroupProperties() {
        return crewGroupProperties;
    }

    public void setCrewGroupProperties(CrewGroupProperties crewGroupProperties) {
        this.crewGroupProperties = crewGroupProperties;
    }

    public boolean isNormalType() {
        return crewGroupProperties == CrewGroupProperties.NORMAL;
    }

    public boolean isBusType() {
        return crewGroupProperties == CrewGroupProperties.BUSES;
    }

    public boolean isNormalOrBusType() {
        return isNormalType() || isBusType();
    }

    public boolean isDeliveryType() {
        return crewGroupProperties == CrewGroupProperties.DELIVERY;
    }

    /**
     * FRAME_PARTNER counts as a partner too, so CrewTypeUtils.filter with hidPrivateTaxi drops
     * both kinds.
     */
    public boolean isPartnerType() {
        return crewGroupProperties == CrewGroupProperties.PARTNER
                || crewGroupProperties == CrewGroupProperties.FRAME_PARTNER;
    }

    public boolean isSuperGroup() {
        return crewGroupProperties == CrewGroupProperties.SUPER_GROUP;
    }

    public String getSuperGroupName() {
        return superGroupName;
    }

    /** True when the group is shown inside a super group (it names one). */
    public boolean isInSuperGroup() {
        // An empty name counts as no super group. CrewTypeUtils.findSiblings therefore compares
        // names only for a type that names a real group, and its equals call never runs on a null
        // name.
        return superGroupName != null && !superGroupName.isEmpty();
    }

    public boolean isJaldaTo() {
        return jaldaTo;
    }

    public boolean isNoDestinationType() {
        return noDestinationType;
    }

    public boolean isHidden() {
        return hidden;
    }

    /**
     * The flag is transient, so Gson neither writes nor reads it; a copy made through JSON comes
     * back false. CrewTypeUtils.copyTypes sets it again by hand for that reason.
     */
    public boolean isFake() {
        return fake;
    }

    public void setFake(boolean fake) {
        this.fake = fake;
    }

    /** A type without id and name carries nothing to show. */
    public boolean isEmpty() {
        // A type is empty only when it has no id and also no name. A type with a name but no id is
        // not empty and survives CrewTypeUtils.prepare.
        return crewTypeId == null && (name == null || name.isEmpty());
    }

    public String getImgPath() {
        return imgPath;
    }

    public int getCrewMapIconId() {
        return crewMapIconId;
    }

    public boolean needToShowEstimate() {
        return needToShowEstimate;
    }

    public boolean isEstimateIsFinal() {
        return estimateIsFinal;
    }

    public void setEstimateIsFinal(boolean estimateIsFinal) {
        this.estimateIsFinal = estimateIsFinal;
    }

    public boolean canUseAuctionOrders() {
        return canUseAuctionOrders;
    }

    public double getAuctionMinPercent() {
        return auctionMinPercent;
    }

    public double getAuctionMaxPercent() {
        return auctionMaxPercent;
    }

    public double getMinAuctionCost() {
        return minAuctionCost;
    }

    public double getMaxAuctionCost() {
        return maxAuctionCost;
    }

    public double getAuctionCostStep() {
        return auctionCostStep;
    }

    public double getMinCost() {
        return minCost;
    }

    public String getMinCostForKmFormat() {
        return minCostForKmFormat;
    }

    public String getHtmlTariffInfo() {
        return htmlTariffInfo;
    }

    public String getCars() {
        return cars;
    }

    public boolean isUseCombinedOrders() {
        return useCombinedOrders;
    }

    public String getCombinedOrdersClientDescription() {
        return combinedOrdersClientDescription;
    }

    public boolean isUseClientAgreement() {
        return useClientAgreement;
    }

    public String getOfferText() {
        return offerText;
    }

    public String getAgreementOfferUrl() {
        return agreementOfferUrl;
    }

    public String getLinkToPartnerSite() {
        return linkToPartnerSite;
    }

    public String getLinkToPartnerFrame() {
        return linkToPartnerFrame;
    }

    public String getPartnerInfo() {
        return partnerInfo;
    }

    /**
     * Only the id is compared. Two types with the same id are equal whatever their other fields
     * hold, and all types without an id equal each other. List.contains and hash-based sets
     * therefore treat each of these groups as one element.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CrewType)) return false;
        CrewType that = (CrewType) o;
        return crewTypeId != null ? crewTypeId.equals(that.crewTypeId) : that.crewTypeId == null;
    }

    /**
     * Matches equals: the same id gives the same hash, and every type with a null id hashes to 0.
     */
    @Override
    public int hashCode() {
        return crewTypeId != null ? crewTypeId.hashCode() : 0;
    }
}
