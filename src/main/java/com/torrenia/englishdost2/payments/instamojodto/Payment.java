/*
 * Plain data holder for one payment, with every field public and most of them strings, including
 * amounts, fees and timestamps, while variants and custom_fields are left as untyped Object
 * values.
 */
package com.torrenia.englishdost2.payments.instamojodto;

public class Payment {
	public Integer quantity;
	public String buyer_email;
	public String buyer_phone;
	public String buyer_name;
	public String payment_id;
	public String affiliate_commission;
	public String affiliate_id;
	public String status;
	public String fees;
	public Object[] variants;
	public String amount;
	public String created_at;
	public String discount_code;
	public String shipping_state;
	public String currency;
	public String shipping_address;
	public String shipping_country;
	public String shipping_city;
	public String unit_price;
	public String link_title;
	public String shipping_zip;
	public String discount_amount_off;
	public String link_slug;
	public Object custom_fields;

	@Override
	public String toString() {
		return "Payment{" +
				"status='" + status + '\'' +
				'}';
	}
}
