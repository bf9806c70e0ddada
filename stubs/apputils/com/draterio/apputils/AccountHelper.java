// Stand-in for the maker's com.draterio.apputils library, which no registry serves.
package com.draterio.apputils;

/**
 * Holds only the names that the account selection intent carries.
 */
public final class AccountHelper {

	private AccountHelper() {
	}

	/** The choice_type extra: one account, or several. */
	public enum AccountSelectionMode {
		SINGLE, MULTIPLE
	}

	public static final class AccountFilter {

		private AccountFilter() {
		}

		/** Keys of the flat key/value pairs in the account_filter extra. */
		public enum Key {
			SYSTEM_ID
		}
	}
}
