/*
 * Jackson fills one instance from a feature's JSON, mapping snake_case keys onto fields through
 * @JsonProperty and dropping unknown keys. ModelUtils turns three image references into local URLs
 * on request. Two lists are created empty on first read, so those getters can change the object's
 * state. When a key is missing, ints default to 0 and everything else to null, and toString prints
 * only what is set.
 */
package com.fennotix.model;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The data of one feature, and the model its template is rendered with: the getters carry the
 * names the templates use once the fragments have rewritten them. Only the fields of the
 * feature's kind are set: items for lists, the map image, the loyalty card, the form labels.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FeatureData implements Serializable {
    /**
     * A fixed serialVersionUID keeps Java serialization of stored instances compatible across
     * builds while the fields stay compatible; an incompatible field change needs a new value.
     */
    private static final long serialVersionUID = -2467734014208302526L;

    /**
     * Read from the JSON key items, although toString still names it featureItems; the getter
     * never hands out null.
     */
    @JsonProperty("items")
    private List<FeatureItem> featureItems;
    /**
     * avatar, mapImage and loyaltyRewardImg hold the references as received. The matching LocalUrl
     * getters pass them through ModelUtils.getLocalResourceUrl on every call and cache nothing.
     */
    private String avatar;
    /**
     * domain, appId, contentUrl and pageName are plain strings from the JSON, null when absent.
     */
    private String domain;
    @JsonProperty("app_id")
    private String appId;
    @JsonProperty("content_url")
    private String contentUrl;
    @JsonProperty("page_name")
    private String pageName;
    @JsonProperty("map_image")
    private String mapImage;
    /**
     * An int, so a missing loyalty_stamp_amount reads as 0 and cannot be told apart from an
     * explicit 0.
     */
    @JsonProperty("loyalty_stamp_amount")
    private int loyaltyStampAmount;
    /**
     * loyaltyOffer, loyaltySecurityCode and loyaltyInfo are stored exactly as the JSON sent them.
     */
    @JsonProperty("loyalty_offer")
    private String loyaltyOffer;
    @JsonProperty("loyalty_security_code")
    private String loyaltySecurityCode;
    /**
     * loyaltyEndDate stays plain text and nothing here parses it, unlike timeLastUpdated and
     * timePublished, which Jackson reads into Timestamp.
     */
    @JsonProperty("loyalty_end_date")
    private String loyaltyEndDate;
    @JsonProperty("loyalty_reward_img")
    private String loyaltyRewardImg;
    @JsonProperty("loyalty_info")
    private String loyaltyInfo;
    /**
     * Also an int that defaults to 0 when the key is absent.
     */
    private int stamped;
    private List<Stamp> stamps;
    /**
     * Enum types filled by Jackson from the JSON; they stay null when the key is absent.
     */
    @JsonProperty("scheme_state")
    private LoyaltySchemeState schemeState;
    @JsonProperty("dialog_type")
    private LoyaltyDialogType dialogType;
    /**
     * Held as a String rather than a boolean, so whatever text arrives is passed on unchanged.
     */
    @JsonProperty("loyalty_modal_active")
    private String loyaltyModalActive;
    /**
     * Timestamps are mutable, and the getters return the stored instances themselves, so a change
     * a caller makes to one is seen here too.
     */
    @JsonProperty("time_last_updated")
    private Timestamp timeLastUpdated;
    @JsonProperty("time_published")
    private Timestamp timePublished;
    /**
     * The form labels, error messages and button texts below are display strings only; none is
     * checked or given a default here.
     */
    @JsonProperty("form_field_name_label")
    private String formFieldNameLabel;
    @JsonProperty("form_field_contact_label")
    private String formFieldContactLabel;
    @JsonProperty("form_field_phone_label")
    private String formFieldPhoneLabel;
    @JsonProperty("form_field_email_label")
    private String formFieldEmailLabel;
    @JsonProperty("form_field_details_label")
    private String formFieldDetailsLabel;
    @JsonProperty("form_error_contact_missing")
    private String formErrorContactMissing;
    @JsonProperty("form_error_invalid_contact")
    private String formErrorInvalidContact;
    @JsonProperty("form_error_name_missing")
    private String formErrorNameMissing;
    @JsonProperty("form_send_button")
    private String formSendButton;
    @JsonProperty("form_submit_success")
    private String formSubmitSuccess;
    @JsonProperty("form_done_button")
    private String formDoneButton;
    @JsonProperty("form_error_server")
    private String formErrorServer;
    @JsonProperty("form_error_no_internet")
    private String formErrorNoInternet;

    /**
     * Local URL of the downloaded avatar image.
     */
    @JsonIgnore
    public String getAvatarLocalUrl() {
        // Derived from avatar on every call. @JsonIgnore keeps this computed value out of JSON
        // written from the object, where Jackson's getter detection would otherwise add an
        // avatarLocalUrl property.
        return ModelUtils.getLocalResourceUrl(avatar);
    }

    @JsonIgnore
    public String getMapImageLocalUrl() {
        // Same pattern for the map image: the local URL is derived from mapImage on each call and
        // never serialized.
        return ModelUtils.getLocalResourceUrl(mapImage);
    }

    @JsonIgnore
    public String getLoyaltyRewardImgLocalUrl() {
        // Same again for the loyalty reward image, derived from loyaltyRewardImg.
        return ModelUtils.getLocalResourceUrl(loyaltyRewardImg);
    }

    /**
     * Each reference field appears only when non-null, so an instance with nothing set prints
     * FeatureData [loyaltyStampAmount=0, stamped=0, ].
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("FeatureData [");
        // featureItems and stamps are read directly here, not through their getters, so printing
        // never creates the empty lists.
        if (featureItems != null) {
            builder.append("featureItems=").append(featureItems).append(", ");
        }
        if (avatar != null) {
            builder.append("avatar=").append(avatar).append(", ");
        }
        if (domain != null) {
            builder.append("domain=").append(domain).append(", ");
        }
        if (appId != null) {
            builder.append("appId=").append(appId).append(", ");
        }
        if (contentUrl != null) {
            builder.append("contentUrl=").append(contentUrl).append(", ");
        }
        if (pageName != null) {
            builder.append("pageName=").append(pageName).append(", ");
        }
        if (mapImage != null) {
            builder.append("mapImage=").append(mapImage).append(", ");
        }
        // loyaltyStampAmount and stamped are appended unconditionally, because an int field has no
        // unset state to test.
        builder.append("loyaltyStampAmount=").append(loyaltyStampAmount).append(", ");
        if (loyaltyOffer != null) {
            builder.append("loyaltyOffer=").append(loyaltyOffer).append(", ");
        }
        if (loyaltySecurityCode != null) {
            builder.append("loyaltySecurityCode=").append(loyaltySecurityCode).append(", ");
        }
        if (loyaltyEndDate != null) {
            builder.append("loyaltyEndDate=").append(loyaltyEndDate).append(", ");
        }
        if (loyaltyRewardImg != null) {
            builder.append("loyaltyRewardImg=").append(loyaltyRewardImg).append(", ");
        }
        if (loyaltyInfo != null) {
            builder.append("loyaltyInfo=").append(loyaltyInfo).append(", ");
        }
        builder.append("stamped=").append(stamped).append(", ");
        if (stamps != null) {
            builder.append("stamps=").append(stamps).append(", ");
        }
        if (schemeState != null) {
            builder.append("schemeState=").append(schemeState).append(", ");
        }
        if (dialogType != null) {
            builder.append("dialogType=").append(dialogType).append(", ");
        }
        if (loyaltyModalActive != null) {
            builder.append("loyaltyModalActive=").append(loyaltyModalActive).append(", ");
        }
        if (timeLastUpdated != null) {
            builder.append("timeLastUpdated=").append(timeLastUpdated).append(", ");
        }
        if (timePublished != null) {
            builder.append("timePublished=").append(timePublished).append(", ");
        }
        if (formFieldNameLabel != null) {
            builder.append("formFieldNameLabel=").append(formFieldNameLabel).append(", ");
        }
        if (formFieldContactLabel != null) {
            builder.append("formFieldContactLabel=").append(formFieldContactLabel).append(", ");
        }
        if (formFieldPhoneLabel != null) {
            builder.append("formFieldPhoneLabel=").append(formFieldPhoneLabel).append(", ");
        }
        if (formFieldEmailLabel != null) {
            builder.append("formFieldEmailLabel=").append(formFieldEmailLabel).append(", ");
        }
        if (formFieldDetailsLabel != null) {
            builder.append("formFieldDetailsLabel=").append(formFieldDetailsLabel).append(", ");
        }
        if (formErrorContactMissing != null) {
            builder.append("formErrorContactMissing=").append(formErrorContactMissing).append(", ");
        }
        if (formErrorInvalidContact != null) {
            builder.append("formErrorInvalidContact=").append(formErrorInvalidContact).append(", ");
        }
        if (formErrorNameMissing != null) {
            builder.append("formErrorNameMissing=").append(formErrorNameMissing).append(", ");
        }
        if (formSendButton != null) {
            builder.append("formSendButton=").append(formSendButton).append(", ");
        }
        if (formSubmitSuccess != null) {
            builder.append("formSubmitSuccess=").append(formSubmitSuccess).append(", ");
        }
        if (formDoneButton != null) {
            builder.append("formDoneButton=").append(formDoneButton).append(", ");
        }
        if (formErrorServer != null) {
            builder.append("formErrorServer=").append(formErrorServer).append(", ");
        }
        if (formErrorNoInternet != null) {
            builder.append("formErrorNoInternet=").append(formErrorNoInternet).append(", ");
        }
        builder.append("]");
        return builder.toString();
    }

    /**
     * Never returns null.
     */
    public List<FeatureItem> getFeatureItems() {
        // On the first call after nothing was read, creates and stores an empty ArrayList, so
        // items a caller adds to the returned list stay in this object; from then on toString
        // shows featureItems=[].
        if (featureItems == null) {
            featureItems = new ArrayList<FeatureItem>();
        }
        return featureItems;
    }

    /**
     * Stores the caller's list itself without copying. Null is allowed, and the next
     * getFeatureItems call replaces it with a fresh empty list.
     */
    public void setFeatureItems(List<FeatureItem> featureItems) {
        this.featureItems = featureItems;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getContentUrl() {
        return contentUrl;
    }

    public void setContentUrl(String contentUrl) {
        this.contentUrl = contentUrl;
    }

    public String getPageName() {
        return pageName;
    }

    public void setPageName(String pageName) {
        this.pageName = pageName;
    }

    public String getMapImage() {
        return mapImage;
    }

    public void setMapImage(String mapImage) {
        this.mapImage = mapImage;
    }

    public int getLoyaltyStampAmount() {
        return loyaltyStampAmount;
    }

    /**
     * Any int is accepted, negative values included.
     */
    public void setLoyaltyStampAmount(int loyaltyStampAmount) {
        this.loyaltyStampAmount = loyaltyStampAmount;
    }

    public String getLoyaltyOffer() {
        return loyaltyOffer;
    }

    public void setLoyaltyOffer(String loyaltyOffer) {
        this.loyaltyOffer = loyaltyOffer;
    }

    public String getLoyaltySecurityCode() {
        return loyaltySecurityCode;
    }

    public void setLoyaltySecurityCode(String loyaltySecurityCode) {
        this.loyaltySecurityCode = loyaltySecurityCode;
    }

    public String getLoyaltyEndDate() {
        return loyaltyEndDate;
    }

    public void setLoyaltyEndDate(String loyaltyEndDate) {
        this.loyaltyEndDate = loyaltyEndDate;
    }

    public String getLoyaltyRewardImg() {
        return loyaltyRewardImg;
    }

    public void setLoyaltyRewardImg(String loyaltyRewardImg) {
        this.loyaltyRewardImg = loyaltyRewardImg;
    }

    public String getLoyaltyInfo() {
        return loyaltyInfo;
    }

    public void setLoyaltyInfo(String loyaltyInfo) {
        this.loyaltyInfo = loyaltyInfo;
    }

    public int getStamped() {
        return stamped;
    }

    /**
     * Accepts any int; nothing here keeps stamped equal to the size of stamps or below
     * loyaltyStampAmount.
     */
    public void setStamped(int stamped) {
        this.stamped = stamped;
    }

    /**
     * Never returns null.
     */
    public List<Stamp> getStamps() {
        // Same lazy creation as getFeatureItems: the first call on an instance without stamps
        // stores an empty list, which later calls and toString then see.
        if (stamps == null) {
            stamps = new ArrayList<Stamp>();
        }
        return stamps;
    }

    /**
     * Keeps the given reference; null is accepted and is replaced again by the next getStamps
     * call.
     */
    public void setStamps(List<Stamp> stamps) {
        this.stamps = stamps;
    }

    public LoyaltySchemeState getSchemeState() {
        return schemeState;
    }

    /**
     * Setting null clears the state, and toString then omits schemeState.
     */
    public void setSchemeState(LoyaltySchemeState schemeState) {
        this.schemeState = schemeState;
    }

    public LoyaltyDialogType getDialogType() {
        return dialogType;
    }

    public void setDialogType(LoyaltyDialogType dialogType) {
        this.dialogType = dialogType;
    }

    public String getLoyaltyModalActive() {
        return loyaltyModalActive;
    }

    public void setLoyaltyModalActive(String loyaltyModalActive) {
        this.loyaltyModalActive = loyaltyModalActive;
    }

    public Timestamp getTimeLastUpdated() {
        return timeLastUpdated;
    }

    /**
     * Stores the given Timestamp reference as it is, so later changes the caller makes to that
     * instance show up here.
     */
    public void setTimeLastUpdated(Timestamp timeLastUpdated) {
        this.timeLastUpdated = timeLastUpdated;
    }

    public Timestamp getTimePublished() {
        return timePublished;
    }

    public void setTimePublished(Timestamp timePublished) {
        this.timePublished = timePublished;
    }

    /**
     * The form getters return null for any label the JSON did not send; no default text is
     * supplied here.
     */
    public String getFormFieldNameLabel() {
        return formFieldNameLabel;
    }

    public void setFormFieldNameLabel(String formFieldNameLabel) {
        this.formFieldNameLabel = formFieldNameLabel;
    }

    public String getFormFieldContactLabel() {
        return formFieldContactLabel;
    }

    public void setFormFieldContactLabel(String formFieldContactLabel) {
        this.formFieldContactLabel = formFieldContactLabel;
    }

    public String getFormFieldPhoneLabel() {
        return formFieldPhoneLabel;
    }

    public void setFormFieldPhoneLabel(String formFieldPhoneLabel) {
        this.formFieldPhoneLabel = formFieldPhoneLabel;
    }

    public String getFormFieldEmailLabel() {
        return formFieldEmailLabel;
    }

    public void setFormFieldEmailLabel(String formFieldEmailLabel) {
        this.formFieldEmailLabel = formFieldEmailLabel;
    }

    public String getFormFieldDetailsLabel() {
        return formFieldDetailsLabel;
    }

    public void setFormFieldDetailsLabel(String formFieldDetailsLabel) {
        this.formFieldDetailsLabel = formFieldDetailsLabel;
    }

    public String getFormErrorContactMissing() {
        return formErrorContactMissing;
    }

    public void setFormErrorContactMissing(String formErrorContactMissing) {
        this.formErrorContactMissing = formErrorContactMissing;
    }

    public String getFormErrorInvalidContact() {
        return formErrorInvalidContact;
    }

    public void setFormErrorInvalidContact(String formErrorInvalidContact) {
        this.formErrorInvalidContact = formErrorInvalidContact;
    }

    public String getFormErrorNameMissing() {
        return formErrorNameMissing;
    }

    public void setFormErrorNameMissing(String formErrorNameMissing) {
        this.formErrorNameMissing = formErrorNameMissing;
    }

    public String getFormSendButton() {
        return formSendButton;
    }

    public void setFormSendButton(String formSendButton) {
        this.formSendButton = formSendButton;
    }

    public String getFormSubmitSuccess() {
        return formSubmitSuccess;
    }

    public void setFormSubmitSuccess(String formSubmitSuccess) {
        this.formSubmitSuccess = formSubmitSuccess;
    }

    public String getFormDoneButton() {
        return formDoneButton;
    }

    public void setFormDoneButton(String formDoneButton) {
        this.formDoneButton = formDoneButton;
    }

    public String getFormErrorServer() {
        return formErrorServer;
    }

    public void setFormErrorServer(String formErrorServer) {
        this.formErrorServer = formErrorServer;
    }

    public String getFormErrorNoInternet() {
        return formErrorNoInternet;
    }

    public void setFormErrorNoInternet(String formErrorNoInternet) {
        this.formErrorNoInternet = formErrorNoInternet;
    }
}
