// Stand-in for the purchase-verification SDK's listener (the SDK is called by shortened names).
package c.a.a.j1;

public interface l {
    void a(g_2 result);
}
