// Stand-in for the purchase-verification SDK (billing service, not rebuilt): no store verifies
// anything here, so every purchase answers failed.
package c.a.a.j1;

public class j_2 {
    public static void c(String sku, String purchaseToken, String developerPayload, l listener) {
        listener.a(new g_2(i_2.ADJPVerificationStateFailed));
    }
}
