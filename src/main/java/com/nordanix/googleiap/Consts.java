package com.nordanix.googleiap;

/**
 * The Market billing service's codes; each enum is in the Market's order, so ordinal() is the
 * code it sends.
 */
public class Consts
{
	/**
	 * Request id for a RESPONSE_CODE broadcast that carried none.
	 */
	public static final long BILLING_RESPONSE_INVALID_REQUEST_ID = -1;

	public enum ResponseCode
	{
		RESULT_OK,
		RESULT_USER_CANCELED,
		RESULT_SERVICE_UNAVAILABLE,
		RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE,
		RESULT_DEVELOPER_ERROR,
		RESULT_ERROR;

		/**
		 * Only 0 to 6 map; any other index throws ArrayIndexOutOfBoundsException.
		 */
		public static ResponseCode valueOf(int index)
		{
			return values()[index];
		}
	}

	public enum PurchaseState
	{
		PURCHASED,
		CANCELED,
		REFUNDED;

		/**
		 * Only 0 to 2 map; any other state throws.
		 */
		public static PurchaseState valueOf(int index)
		{
			return values()[index];
		}
	}
}
