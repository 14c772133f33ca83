/*
 * Reports the billing flow's outcome to MenuRenderer: every callback sets paymentDone, and only
 * onCancel sets hidden to true, while success and retry clear it.
 */
package com.example.game2;

/**
 * 计费流程回调
 */
final class BillingAdapter implements cn.telvebex.gamebilling.flow.FlowListener {

    @Override
    public final void onSuccess() {
        MenuRenderer.hidden = false;
        MenuRenderer.paymentDone = true;
    }

    @Override
    public final void onCancel() {
        MenuRenderer.hidden = true;
        MenuRenderer.paymentDone = true;
    }

    @Override
    public final void onRetry() {
        MenuRenderer.hidden = false;
        MenuRenderer.paymentDone = true;
    }
}
