/*
 * Mutable holder that ties a service index and a characteristic index to one string value. Every
 * field is set and read only through its plain getter and setter, with no checks.
 */
package com.veldelio.beacon.data;

public class CharacteristicInfo {
	private int serviceIndex;
	private int characteristicIndex;
	private String characteristicDate;
	
	public String getCharacteristicDate() {
		return characteristicDate;
	}
	public void setCharacteristicDate(String characteristicDate) {
		this.characteristicDate = characteristicDate;
	}
	public int getServiceIndex() {
		return serviceIndex;
	}
	public void setServiceIndex(int serviceIndex) {
		this.serviceIndex = serviceIndex;
	}
	public int getCharacteristicIndex() {
		return characteristicIndex;
	}
	public void setCharacteristicIndex(int characteristicIndex) {
		this.characteristicIndex = characteristicIndex;
	}
	
}
