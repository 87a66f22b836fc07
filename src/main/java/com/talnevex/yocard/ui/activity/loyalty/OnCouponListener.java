/*
 * Callbacks for opening a single coupon or all of them by id.
 */
package com.talnevex.yocard.ui.activity.loyalty;

public interface OnCouponListener {
    void openCoupon(long id);
    void openAll(long id);
}
