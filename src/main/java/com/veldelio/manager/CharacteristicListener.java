/*
 * Callback that receives either one characteristic value or a whole list of them.
 */
package com.veldelio.manager;

import com.veldelio.beacon.data.CharacteristicInfo;

import java.util.ArrayList;

public interface CharacteristicListener {
	void onUpdateCharacteristic(CharacteristicInfo characteristicinfo);
	void onUpdateCharacteristics(ArrayList<CharacteristicInfo>  characteristicinfos);
}
