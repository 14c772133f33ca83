package com.example.game2;

/**
 * 计费流程回调
 */
final class BillingAdapter implements cn.telvebex.gamebilling.b.l {

    @Override
    public final void a() {
        MenuRenderer.hidden = false;
        MenuRenderer.paymentDone = true;
    }

    /**
     * Only this callback leaves the menu hidden, and all three mark payment as done.
     */
    @Override
    public final void b() {
        MenuRenderer.hidden = true;
        MenuRenderer.paymentDone = true;
    }

    @Override
    public final void c() {
        MenuRenderer.hidden = false;
        MenuRenderer.paymentDone = true;
    }
}
