package com.quasavo.parryvaibhav;

import com.quasavo.parryvaibhav.util.UserFunctions;

/**
 * The offers list: the catalogue screen with the offers the server lists.
 */
public class OfferActivity extends CatalogueActivity {
	@Override
	protected String listHeading() {
		return "Offers List";
	}

	@Override
	protected String fetchList(String mobileno) {
		return UserFunctions.getOffersList(mobileno);
	}
}
