package com.zalvania.sdk;

/**
 * beacon的发射功率档位
 */
public enum ZalvaNiaPower {
	ZalvaNiaPowerLevelMinus40, ZalvaNiaPowerLevelMinus30, ZalvaNiaPowerLevelMinus20, ZalvaNiaPowerLevelMinus16,
	ZalvaNiaPowerLevelMinus12, ZalvaNiaPowerLevelMinus8, ZalvaNiaPowerLevelMinus6, ZalvaNiaPowerLevelMinus4,
	ZalvaNiaPowerLevelDefault, ZalvaNiaPowerLevelPlus4
}
