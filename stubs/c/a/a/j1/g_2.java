// Stand-in for the purchase-verification SDK's result: a() gives the verification state.
package c.a.a.j1;

public class g_2 {
    private final i_2 state;

    g_2(i_2 state) {
        this.state = state;
    }

    public i_2 a() {
        return state;
    }
}
