/*
 * Ties the shared ResourceProxy handling to CustomerResource by passing its superclass a new,
 * unfilled instance.
 */
package com.draterio.accountmanager;

import android.content.Context;

import com.draterio.apputils.ResourceProxy;

final class CustomerResourceProxy extends ResourceProxy<CustomerResource> {
	
	CustomerResourceProxy(Context context) {
		super(context, new CustomerResource());
	}

}
