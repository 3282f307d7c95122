/*
 * Plain data holder for a payment request, with its URLs, status, buyer contact details,
 * notification flags and amount as public fields, and one Payment nested inside.
 */
package com.torrenia.englishdost2.payments.instamojodto;

public class PaymentRequest {
    public String longurl;
    public String status;
    public String purpose;
    public Payment payment;
    public String created_at;
    public String email_status;
    public String redirect_url;
    public String webhook;
    public String shorturl;
    public String id;
    public String buyer_name;
    /**
     * These Boolean wrappers, like send_sms and send_email below, stay null when unset, so
     * unboxing them needs a null check first.
     */
    public Boolean allow_repeated_payments;
    public String phone;
    public Boolean send_sms;
    public String email;
    public String sms_status;
    public Boolean send_email;
    public String amount;
    public String modified_at;
}
