/*
 * Holds one feature item's content, bound from JSON whose snake_case keys Jackson maps onto
 * camelCase fields, plus deal-specific fields such as phone, email, voucher and instruction with
 * their Boolean enable flags. A shared static table pairs snake_case names and template tags with
 * their camelCase counterparts, so text written against the JSON names can be rewritten to the
 * bean's property names. The stored file references filename and img, and the cropped deal image,
 * are turned into local or remote URLs, names and paths by delegating to ModelUtils. The width
 * passed is explicit, fixed, or taken from ModelUtils.getDynamicImagesWidth(). Those derived
 * getters are excluded from JSON, so only the stored fields round-trip.
 */
package com.fennotix.model;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Unknown JSON keys are skipped rather than failing the bind, so payloads may carry fields this
 * class does not declare.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FeatureItem implements Serializable {

    /**
     * Version tag for Java serialization; changing it makes previously serialized instances fail
     * to deserialize with an InvalidClassException.
     */
    private static final long serialVersionUID = 1163830835122043822L;

    /**
     * Public, static and mutable: every instance and caller shares this one table, filled once by
     * the static block when the class is initialized. HashMap gives no iteration order, so code
     * that walks the entries must not depend on which key comes first. Keys come in several
     * shapes: bare snake_case names, and names wrapped in section-open, section-close,
     * double-brace or triple-brace tags. Each tagged key maps to the same wrapping around the
     * camelCase name.
     */
    public static final Map<String, String> fieldNameMapping = new HashMap<>();

    static {
        // deal
        fieldNameMapping.put("{{#deal_details}}", "{{#dealDetails}}");
        fieldNameMapping.put("{{/deal_details}}", "{{/dealDetails}}");
        fieldNameMapping.put("{{{deal_details}}}", "{{{dealDetails}}}");
        fieldNameMapping.put("deal_status", "");
        fieldNameMapping.put("{{{deal_phone}}}", "{{{dealPhone}}}");
        fieldNameMapping.put("{{#deal_phone_enabled}}", "{{#dealPhoneEnabled}}");
        fieldNameMapping.put("{{/deal_phone_enabled}}", "{{/dealPhoneEnabled}}");
        // These are the same names the @JsonProperty annotations below bind to timePublished and
        // timeLastUpdated, so the table and the JSON binding agree for these two fields.
        fieldNameMapping.put("time_published", "timePublished");
        fieldNameMapping.put("time_last_updated", "timeLastUpdated");
        // The value names dealImageCroppedLocalUrl, the property exposed by
        // getDealImageCroppedLocalUrl, not the stored dealImageCropped field. A rewritten
        // reference therefore points at the derived local URL at width 160 instead of the raw JSON
        // value.
        fieldNameMapping.put("{{deal_image_cropped}}", "{{dealImageCroppedLocalUrl}}");

        // Most bare names below repeat a @JsonProperty name and map it to the Java field that
        // annotation binds.
        fieldNameMapping.put("deal_description", "dealDescription");
        fieldNameMapping.put("deal_end_date", "dealEndDate");
        fieldNameMapping.put("deal_details_title", "dealDetailsTitle");
        fieldNameMapping.put("deal_how_to_claim", "dealHowToClaim");
        fieldNameMapping.put("file_deal_image_upload", "fileDealImageUpload");
        fieldNameMapping.put("deal_image_upload", "dealImageUpload");
        fieldNameMapping.put("deal_voucher_code_title", "dealVoucherCodeTitle");
        fieldNameMapping.put("deal_voucher_code", "dealVoucherCode");
        fieldNameMapping.put("{{{deal_email}}}", "{{{dealEmail}}}");
        fieldNameMapping.put("{{#deal_email_enabled}}", "{{#dealEmailEnabled}}");
        fieldNameMapping.put("{{/deal_email_enabled}}", "{{/dealEmailEnabled}}");
        fieldNameMapping.put("deal_offer_item", "dealOfferItem");
        // This key is not a JSON name. It is what remains of deal_offer_item if the deal_offer
        // entry is first applied to it as a substring replacement, so partly rewritten text still
        // ends at dealOfferItem.
        fieldNameMapping.put("dealOffer_item", "dealOfferItem");
        fieldNameMapping.put("deal_offer", "dealOffer");
        fieldNameMapping.put("deal_id", "dealId");
        fieldNameMapping.put("deal_image_enabled", "dealImageEnabled");
        fieldNameMapping.put("{{{deal_instruction}}}", "{{{dealInstruction}}}");
        fieldNameMapping.put("{{#deal_instruction_enabled}}", "{{#dealInstructionEnabled}}");
        fieldNameMapping.put("{{/deal_instruction_enabled}}", "{{/dealInstructionEnabled}}");
        fieldNameMapping.put("deal_action_type", "dealActionType");
        fieldNameMapping.put("deal_enabled", "dealEnabled");
        fieldNameMapping.put("deal_start_date", "dealStartDate");
        fieldNameMapping.put("deal_voucher_enable", "dealVoucherEnable");
        fieldNameMapping.put("deal_details_enabled", "dealDetailsEnabled");

    }

    /**
     * Source for the img-based URL, name and path getters below; like the other unannotated
     * fields, Jackson binds it under its own name.
     */
    private String img;
    private String name;
    private String url;
    private String id;
    private String thumbnail;
    /**
     * Source for every file-based derived getter, including getLocalThumbnailUrl, which reads this
     * field rather than thumbnail.
     */
    private String filename;
    private String caption;
    /**
     * Bound from the JSON key time_published; the java.sql.Timestamp type decides which JSON
     * values Jackson can convert here.
     */
    @JsonProperty("time_published")
    private Timestamp timePublished;
    @JsonProperty("time_last_updated")
    private Timestamp timeLastUpdated;
    @JsonProperty("item_name")
    private String itemName;
    @JsonProperty("item_price")
    private String itemPrice;
    @JsonProperty("deal_phone")
    private String dealPhone;
    @JsonProperty("deal_status")
    private String dealStatus;
    @JsonProperty("deal_details")
    private String dealDetails;
    /**
     * Raw cropped-image reference read from deal_image_cropped; getDealImageCroppedLocalUrl turns
     * it into a local URL at width 160.
     */
    @JsonProperty("deal_image_cropped")
    private String dealImageCropped;
    @JsonProperty("deal_description")
    private String dealDescription;
    @JsonProperty("deal_end_date")
    private String dealEndDate;
    @JsonProperty("deal_details_title")
    private String dealDetailsTitle;
    @JsonProperty("deal_how_to_claim")
    private String dealHowToClaim;
    @JsonProperty("file_deal_image_upload")
    private String fileDealImageUpload;
    @JsonProperty("deal_image_upload")
    private String dealImageUpload;
    @JsonProperty("deal_email")
    private String dealEmail;
    @JsonProperty("deal_voucher_code_title")
    private String dealVoucherCodeTitle;
    @JsonProperty("deal_voucher_code")
    private String dealVoucherCode;
    /**
     * Boolean wrappers rather than primitives, so a key absent from the JSON leaves null, which
     * toString treats as unset and omits.
     */
    @JsonProperty("deal_email_enabled")
    private Boolean dealEmailEnabled;
    @JsonProperty("deal_offer")
    private String dealOffer;
    @JsonProperty("deal_id")
    private String dealId;
    @JsonProperty("deal_image_enabled")
    private Boolean dealImageEnabled;
    @JsonProperty("deal_instruction")
    private String dealInstruction;
    @JsonProperty("deal_action_type")
    private String dealActionType;
    @JsonProperty("deal_offer_item")
    private String dealOfferItem;
    @JsonProperty("deal_enabled")
    private Boolean dealEnabled;
    @JsonProperty("deal_start_date")
    private String dealStartDate;
    @JsonProperty("deal_phone_enabled")
    private Boolean dealPhoneEnabled;
    @JsonProperty("deal_voucher_enable")
    private Boolean dealVoucherEnable;
    @JsonProperty("deal_details_enabled")
    private Boolean dealDetailsEnabled;
    private String label;
    @JsonProperty("deal_instruction_enabled")
    private Boolean dealInstructionEnabled;
    private String text;
    private String description;

    @JsonIgnore
    public String getLocalFileUrl() {
        return ModelUtils.getLocalResourceUrl(filename);
    }

    /**
     * Same source field as getLocalFileUrl(), but it goes through
     * ModelUtils.getLocalResourceUrlNoWidth.
     */
    @JsonIgnore
    public String getLocalFileUrlNoWidth() {
        return ModelUtils.getLocalResourceUrlNoWidth(filename);
    }

    /**
     * Reads dealImageCropped, not filename or img, at a fixed width of 160; the static table's
     * {{deal_image_cropped}} entry points at this property.
     */
    @JsonIgnore
    public String getDealImageCroppedLocalUrl() {
        return ModelUtils.getLocalResourceUrl(dealImageCropped, 160);
    }

    /**
     * Built from filename with width 160, and the thumbnail field is never consulted. Tracing both
     * bodies, it returns exactly what getLocalFileUrl(160) returns.
     */
    @JsonIgnore
    public String getLocalThumbnailUrl() {
        return ModelUtils.getLocalResourceUrl(filename, 160);
    }

    /**
     * The caller chooses the width, and this class passes it to ModelUtils unchanged with no range
     * check.
     */
    @JsonIgnore
    public String getLocalFileUrl(int width) {
        return ModelUtils.getLocalResourceUrl(filename, width);
    }

    @JsonIgnore
    public String getLocalFileName(int width) {
        return ModelUtils.getLocalResourceName(filename, width);
    }

    /**
     * The width is fetched from getDynamicImagesWidth() on every call and never cached here, so
     * two calls can differ if that method returns different values.
     */
    @JsonIgnore
    public String getLocalFileName() {
        return ModelUtils.getLocalResourceName(filename, ModelUtils.getDynamicImagesWidth());
    }

    /**
     * Pairs with getLocalFileName(). Both use getDynamicImagesWidth(), so the name and path
     * describe the same sized file as long as that width does not change between the two calls.
     */
    @JsonIgnore
    public String getLocalFilePath() {
        return ModelUtils.getLocalResourcePath(filename, ModelUtils.getDynamicImagesWidth());
    }

    @JsonIgnore
    public String getLocalFilePath(int width) {
        return ModelUtils.getLocalResourcePath(filename, width);
    }

    /**
     * Remote counterpart of the dynamic-width local getters; it also reads the width on each call.
     */
    @JsonIgnore
    public String getRemoteFileUrl() {
        return ModelUtils.getRemoteResourceUrl(filename, ModelUtils.getDynamicImagesWidth());
    }

    /**
     * Takes a width and hands it to getRemoteResourceUrlNoWidth; unlike getLocalFileUrlNoWidth,
     * there is no zero-argument form.
     */
    @JsonIgnore
    public String getRemoteFileUrlNoWidth(int width) {
        return ModelUtils.getRemoteResourceUrlNoWidth(filename, width);
    }

    @JsonIgnore
    public String getRemoteFileUrl(int width) {
        return ModelUtils.getRemoteResourceUrl(filename, width);
    }

    /**
     * The img getters mirror the filename getters except for the NoWidth and thumbnail variants.
     * img and filename are independent, so each family reflects only its own field.
     */
    @JsonIgnore
    public String getLocalImgUrl() {
        return ModelUtils.getLocalResourceUrl(img);
    }

    @JsonIgnore
    public String getLocalImgUrl(int width) {
        return ModelUtils.getLocalResourceUrl(img, width);
    }

    @JsonIgnore
    public String getLocalImgName(int width) {
        return ModelUtils.getLocalResourceName(img, width);
    }

    @JsonIgnore
    public String getLocalImgName() {
        return ModelUtils.getLocalResourceName(img, ModelUtils.getDynamicImagesWidth());
    }

    @JsonIgnore
    public String getLocalImgPath() {
        return ModelUtils.getLocalResourcePath(img, ModelUtils.getDynamicImagesWidth());
    }

    @JsonIgnore
    public String getLocalImgPath(int width) {
        return ModelUtils.getLocalResourcePath(img, width);
    }

    @JsonIgnore
    public String getRemoteImgUrl() {
        return ModelUtils.getRemoteResourceUrl(img, ModelUtils.getDynamicImagesWidth());
    }

    @JsonIgnore
    public String getRemoteImgUrl(int width) {
        return ModelUtils.getRemoteResourceUrl(img, width);
    }

    /**
     * Jackson creates instances through this no-argument constructor; every field starts null and
     * is filled through setters.
     */
    public FeatureItem() {
    }

    public String getImg() {
        return img;
    }

    /**
     * Changing img changes the result of every img-based derived getter, since none of them stores
     * a computed value.
     */
    public void setImg(String img) {
        this.img = img;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getFilename() {
        return filename;
    }

    /**
     * Likewise, changing filename changes every file-based derived getter, including the thumbnail
     * URL.
     */
    public void setFilename(String filename) {
        this.filename = filename;
    }

    /**
     * The annotation on the field renames the whole property, so JSON reads and writes it as
     * time_last_updated rather than timeLastUpdated.
     */
    public Timestamp getTimeLastUpdated() {
        return timeLastUpdated;
    }

    public void setTimeLastUpdated(Timestamp timeLastUpdated) {
        this.timeLastUpdated = timeLastUpdated;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("FeatureItem [");
        if (id != null) {
            builder.append("id=").append(id).append(", ");
        }
        if (img != null) {
            builder.append("img=").append(img).append(", ");
        }
        if (name != null) {
            builder.append("name=").append(name).append(", ");
        }
        if (url != null) {
            builder.append("url=").append(url).append(", ");
        }
        if (thumbnail != null) {
            builder.append("thumbnail=").append(thumbnail).append(", ");
        }
        if (filename != null) {
            builder.append("filename=").append(filename).append(", ");
        }
        if (caption != null) {
            builder.append("caption=").append(caption).append(", ");
        }
        if (itemName != null) {
            builder.append("itemName=").append(itemName).append(", ");
        }
        if (itemPrice != null) {
            builder.append("itemPrice=").append(itemPrice).append(", ");
        }
        if (dealDetails != null) {
            builder.append("dealDetails=").append(dealDetails).append(", ");
        }
        if (dealStatus != null) {
            builder.append("dealStatus=").append(dealStatus).append(", ");
        }
        if (dealPhone != null) {
            builder.append("dealPhone=").append(dealPhone).append(", ");
        }
        if (timePublished != null) {
            builder.append("timePublished=").append(timePublished).append(", ");
        }
        if (timeLastUpdated != null) {
            builder.append("timeLastUpdated=").append(timeLastUpdated).append(", ");
        }
        if (dealImageCropped != null) {
            builder.append("dealImageCropped=").append(dealImageCropped).append(", ");
        }
        if (dealDescription != null) {
            builder.append("dealDescription=").append(dealDescription).append(", ");
        }
        if (dealEndDate != null) {
            builder.append("dealEndDate=").append(dealEndDate).append(", ");
        }
        if (dealDetailsTitle != null) {
            builder.append("dealDetailsTitle=").append(dealDetailsTitle).append(", ");
        }
        if (dealHowToClaim != null) {
            builder.append("dealHowToClaim=").append(dealHowToClaim).append(", ");
        }
        if (fileDealImageUpload != null) {
            builder.append("fileDealImageUpload=").append(fileDealImageUpload).append(", ");
        }
        if (dealImageUpload != null) {
            builder.append("dealImageUpload=").append(dealImageUpload).append(", ");
        }
        if (dealEmail != null) {
            builder.append("dealEmail=").append(dealEmail).append(", ");
        }
        if (dealVoucherCodeTitle != null) {
            builder.append("dealVoucherCodeTitle=").append(dealVoucherCodeTitle).append(", ");
        }
        if (dealVoucherCode != null) {
            builder.append("dealVoucherCode=").append(dealVoucherCode).append(", ");
        }
        if (dealEmailEnabled != null) {
            builder.append("dealEmailEnabled=").append(dealEmailEnabled).append(", ");
        }
        if (dealOffer != null) {
            builder.append("dealOffer=").append(dealOffer).append(", ");
        }
        if (dealId != null) {
            builder.append("dealId=").append(dealId).append(", ");
        }
        if (dealImageEnabled != null) {
            builder.append("dealImageEnabled=").append(dealImageEnabled).append(", ");
        }
        if (dealInstruction != null) {
            builder.append("dealInstruction=").append(dealInstruction).append(", ");
        }
        if (dealInstructionEnabled != null) {
            builder.append("dealInstructionEnabled=").append(dealInstructionEnabled).append(", ");
        }
        if (dealActionType != null) {
            builder.append("dealActionType=").append(dealActionType).append(", ");
        }
        if (dealOfferItem != null) {
            builder.append("dealOfferItem=").append(dealOfferItem).append(", ");
        }
        if (dealEnabled != null) {
            builder.append("dealEnabled=").append(dealEnabled).append(", ");
        }
        if (dealStartDate != null) {
            builder.append("dealStartDate=").append(dealStartDate).append(", ");
        }
        if (dealPhoneEnabled != null) {
            builder.append("dealPhoneEnabled=").append(dealPhoneEnabled).append(", ");
        }
        if (dealVoucherEnable != null) {
            builder.append("dealVoucherEnable=").append(dealVoucherEnable).append(", ");
        }
        if (dealDetailsEnabled != null) {
            builder.append("dealDetailsEnabled=").append(dealDetailsEnabled).append(", ");
        }
        // label comes last and gets no trailing separator; with only label "L" set, the result is
        // "FeatureItem [label=L]".
        if (label != null) {
            builder.append("label=").append(label);
        }
        builder.append("]");
        return builder.toString();
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public Timestamp getTimePublished() {
        return timePublished;
    }

    public void setTimePublished(Timestamp timePublished) {
        this.timePublished = timePublished;
    }

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public String getItemPrice() {
        return itemPrice;
    }

    public void setItemPrice(String itemPrice) {
        this.itemPrice = itemPrice;
    }

    public String getDealPhone() {
        return dealPhone;
    }

    public void setDealPhone(String dealPhone) {
        this.dealPhone = dealPhone;
    }

    public String getDealStatus() {
        return dealStatus;
    }

    public void setDealStatus(String dealStatus) {
        this.dealStatus = dealStatus;
    }

    public String getDealDetails() {
        return dealDetails;
    }

    public void setDealDetails(String dealDetails) {
        this.dealDetails = dealDetails;
    }

    /**
     * Returns the raw stored value from deal_image_cropped; the local URL comes from
     * getDealImageCroppedLocalUrl instead.
     */
    public String getDealImageCropped() {
        return dealImageCropped;
    }

    public void setDealImageCropped(String dealImageCropped) {
        this.dealImageCropped = dealImageCropped;
    }

    public String getDealDescription() {
        return dealDescription;
    }

    public void setDealDescription(String dealDescription) {
        this.dealDescription = dealDescription;
    }

    public String getDealEndDate() {
        return dealEndDate;
    }

    public void setDealEndDate(String dealEndDate) {
        this.dealEndDate = dealEndDate;
    }

    public String getDealDetailsTitle() {
        return dealDetailsTitle;
    }

    public void setDealDetailsTitle(String dealDetailsTitle) {
        this.dealDetailsTitle = dealDetailsTitle;
    }

    public String getDealHowToClaim() {
        return dealHowToClaim;
    }

    public void setDealHowToClaim(String dealHowToClaim) {
        this.dealHowToClaim = dealHowToClaim;
    }

    public String getFileDealImageUpload() {
        return fileDealImageUpload;
    }

    public void setFileDealImageUpload(String fileDealImageUpload) {
        this.fileDealImageUpload = fileDealImageUpload;
    }

    public String getDealImageUpload() {
        return dealImageUpload;
    }

    public void setDealImageUpload(String dealImageUpload) {
        this.dealImageUpload = dealImageUpload;
    }

    public String getDealEmail() {
        return dealEmail;
    }

    public void setDealEmail(String dealEmail) {
        this.dealEmail = dealEmail;
    }

    public String getDealVoucherCodeTitle() {
        return dealVoucherCodeTitle;
    }

    public void setDealVoucherCodeTitle(String dealVoucherCodeTitle) {
        this.dealVoucherCodeTitle = dealVoucherCodeTitle;
    }

    public String getDealVoucherCode() {
        return dealVoucherCode;
    }

    public void setDealVoucherCode(String dealVoucherCode) {
        this.dealVoucherCode = dealVoucherCode;
    }

    /**
     * Returns the wrapper, which is null when the JSON omitted the key; auto-unboxing it into a
     * boolean would then throw NullPointerException. The same holds for every Boolean getter
     * below.
     */
    public Boolean getDealEmailEnabled() {
        return dealEmailEnabled;
    }

    public void setDealEmailEnabled(Boolean dealEmailEnabled) {
        this.dealEmailEnabled = dealEmailEnabled;
    }

    public String getDealOffer() {
        return dealOffer;
    }

    public void setDealOffer(String dealOffer) {
        this.dealOffer = dealOffer;
    }

    public String getDealId() {
        return dealId;
    }

    public void setDealId(String dealId) {
        this.dealId = dealId;
    }

    public Boolean getDealImageEnabled() {
        return dealImageEnabled;
    }

    public void setDealImageEnabled(Boolean dealImageEnabled) {
        this.dealImageEnabled = dealImageEnabled;
    }

    public String getDealInstruction() {
        return dealInstruction;
    }

    public void setDealInstruction(String dealInstruction) {
        this.dealInstruction = dealInstruction;
    }

    public String getDealActionType() {
        return dealActionType;
    }

    public void setDealActionType(String dealActionType) {
        this.dealActionType = dealActionType;
    }

    public String getDealOfferItem() {
        return dealOfferItem;
    }

    /**
     * dealOfferItem is the target of both the deal_offer_item and dealOffer_item entries in the
     * static table.
     */
    public void setDealOfferItem(String dealOfferItem) {
        this.dealOfferItem = dealOfferItem;
    }

    public Boolean getDealEnabled() {
        return dealEnabled;
    }

    public void setDealEnabled(Boolean dealEnabled) {
        this.dealEnabled = dealEnabled;
    }

    public String getDealStartDate() {
        return dealStartDate;
    }

    public void setDealStartDate(String dealStartDate) {
        this.dealStartDate = dealStartDate;
    }

    public Boolean getDealPhoneEnabled() {
        return dealPhoneEnabled;
    }

    public void setDealPhoneEnabled(Boolean dealPhoneEnabled) {
        this.dealPhoneEnabled = dealPhoneEnabled;
    }

    public Boolean getDealVoucherEnable() {
        return dealVoucherEnable;
    }

    public void setDealVoucherEnable(Boolean dealVoucherEnable) {
        this.dealVoucherEnable = dealVoucherEnable;
    }

    public Boolean getDealDetailsEnabled() {
        return dealDetailsEnabled;
    }

    public void setDealDetailsEnabled(Boolean dealDetailsEnabled) {
        this.dealDetailsEnabled = dealDetailsEnabled;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public Boolean getDealInstructionEnabled() {
        return dealInstructionEnabled;
    }

    public void setDealInstructionEnabled(Boolean dealInstructionEnabled) {
        this.dealInstructionEnabled = dealInstructionEnabled;
    }

    /**
     * text is not printed by toString, unlike most other fields.
     */
    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * Separate from dealDescription: that field binds the deal_description key, while this one
     * binds description. toString prints neither this field nor text.
     */
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

}
