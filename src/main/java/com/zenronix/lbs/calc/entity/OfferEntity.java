/*
 * Holds one offer row as plain strings, filled through setters and read back through getters, with
 * no parsing or checks. A record's channel is matched against base_rw_channel to pick its base
 * offer, and the offer's pricing plan and dates then come from the same object.
 */
package com.zenronix.lbs.calc.entity;

import java.io.Serializable;

/**
 * One offer definition (PARAM_LOAD_OFFER_DEF); base_rw_channel names the channel whose records
 * get it as their base offer.
 */
public class OfferEntity implements Serializable {
	/**
	 * Fixed so that serialized copies stay readable as long as the field set stays compatible.
	 */
	private static final long serialVersionUID = 1L;
	private String offerId;
	private String offerCode;
	private String offerName;
	/**
	 * Validity dates are kept as the loaded text; this class neither parses nor compares them.
	 */
	private String effDate;
	private String expDate;
	private String pricingPlanId;
	private String base_rw_channel;
	/**
	 * Stored as text like the other fields, with no check on its content.
	 */
	private String tpss_service_type;

	public String getOfferId() {
		return offerId;
	}
	public void setOfferId(String offerId) {
		this.offerId = offerId;
	}
	public void setOfferCode(String offerCode) {
		this.offerCode = offerCode;
	}
	public void setOfferName(String offerName) {
		this.offerName = offerName;
	}
	public String getEffDate() {
		return effDate;
	}
	public void setEffDate(String effDate) {
		this.effDate = effDate;
	}
	public String getExpDate() {
		return expDate;
	}
	public void setExpDate(String expDate) {
		this.expDate = expDate;
	}
	public String getPricingPlanId() {
		return pricingPlanId;
	}
	public void setPricingPlanId(String pricingPlanId) {
		this.pricingPlanId = pricingPlanId;
	}
	public String getBase_rw_channel() {
		return base_rw_channel;
	}
	public void setBase_rw_channel(String base_rw_channel) {
		this.base_rw_channel = base_rw_channel;
	}
	public String getTpss_service_type() {
		return tpss_service_type;
	}
	public void setTpss_service_type(String tpss_service_type) {
		this.tpss_service_type = tpss_service_type;
	}
}
