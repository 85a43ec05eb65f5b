package com.fennotix.model;

import java.io.Serializable;

/**
 * Type of loyalty dialog.
 */
public enum LoyaltyDialogType implements Serializable {
	/**
	 * Lower-case names are the name() and valueOf() strings; renaming changes them.
	 */
	additive,
	redeem,
	update;
}
