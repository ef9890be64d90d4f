/*
 * Plain mutable holder for one CSV line's values, with no checks in any setter.
 */
package com.solsavio.choreslistfrgoog.model;

/**
 * One line of an exported CSV file: a category row sets only category, an item row sets item
 * and the item's fields.
 */
public class FileRow {
	
	private String category;
	private String item;
	/**
	 * Defaults are false and 0 until set, so a category row reads as unchecked with zero quantity
	 * and amount.
	 */
	private boolean checked;
	private String notes;
	/**
	 * Quantity and amount are floats, so fractions such as 0.5 fit; the unit is kept as free text.
	 */
	private float quantity;
	private float measurementAmount;
	private String measurementUnit;
	
	public String getCategory() {
		return category;
	}
	public void setCategory(String category) {
		this.category = category;
	}
	public String getItem() {
		return item;
	}
	public void setItem(String item) {
		this.item = item;
	}
	public boolean isChecked() {
		return checked;
	}
	public void setChecked(boolean checked) {
		this.checked = checked;
	}
	public String getNotes() {
		return notes;
	}
	public void setNotes(String notes) {
		this.notes = notes;
	}
	public float getQuantity() {
		return quantity;
	}
	public void setQuantity(float quantity) {
		this.quantity = quantity;
	}
	public float getMeasurementAmount() {
		return measurementAmount;
	}
	public void setMeasurementAmount(float measurementAmount) {
		this.measurementAmount = measurementAmount;
	}
	public String getMeasurementUnit() {
		return measurementUnit;
	}
	public void setMeasurementUnit(String measurementUnit) {
		this.measurementUnit = measurementUnit;
	}
}
