/*
 * Serializable bean with a getter and setter for every field except id, which has neither here.
 * The brand, series and model ids are kept as Strings, each beside its display name, and isDefault
 * is an int whose values this class does not limit.
 */
package com.lanmero.yhzx.db.model;

import java.io.Serializable;

/** One of the user's cars, saved locally; id is the local row id. */
public class Car implements Serializable {

	private int id;
	/**
	 * AppLoader matches this against the stored key_user_id when it loads cars at start-up, so a
	 * car saved with another uid is not loaded for the current user.
	 */
	private int uid;
	private String brandId;
	private String brandName;
	private String seriesId;
	private String seriesName;
	private String modelId;
	private String modelName;
	private int isDefault;
	private String icon;

	public int getUid() {
		return uid;
	}

	public void setUid(int uid) {
		this.uid = uid;
	}

	public String getBrandId() {
		return brandId;
	}

	public void setBrandId(String brandId) {
		this.brandId = brandId;
	}

	public String getBrandName() {
		return brandName;
	}

	public void setBrandName(String brandName) {
		this.brandName = brandName;
	}

	public String getSeriesId() {
		return seriesId;
	}

	public void setSeriesId(String seriesId) {
		this.seriesId = seriesId;
	}

	public String getSeriesName() {
		return seriesName;
	}

	public void setSeriesName(String seriesName) {
		this.seriesName = seriesName;
	}

	public String getModelId() {
		return modelId;
	}

	public void setModelId(String modelId) {
		this.modelId = modelId;
	}

	public String getModelName() {
		return modelName;
	}

	public void setModelName(String modelName) {
		this.modelName = modelName;
	}

	public int getIsDefault() {
		return isDefault;
	}

	public void setIsDefault(int isDefault) {
		this.isDefault = isDefault;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}
}
