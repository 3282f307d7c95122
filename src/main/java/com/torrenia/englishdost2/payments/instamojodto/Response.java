/*
 * Top-level wrapper pairing a success flag with one PaymentRequest; toString prints that request
 * with Object's default toString, since PaymentRequest declares none.
 */
package com.torrenia.englishdost2.payments.instamojodto;

public class Response {
    public PaymentRequest payment_request;
    public Boolean success;

    @Override
    public String toString() {
        return "Response{" +
                "success=" + success +
                ", payment_request=" + payment_request +
                '}';
    }
}
