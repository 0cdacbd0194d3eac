// Stand-in for the purchase-verification SDK's verification states.
package c.a.a.j1;

public enum i_2 {
    ADJPVerificationStatePassed, ADJPVerificationStateFailed, ADJPVerificationStateUnknown
}
