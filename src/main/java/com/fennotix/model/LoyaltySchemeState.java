/*
 * Three constants naming loyalty scheme states; declaration order fixes their ordinals.
 */
package com.fennotix.model;

public enum LoyaltySchemeState {
	additive,
	redeem,
	update;
}
