// Stand-in for the ACProgress library's ACProgressConstant: spin direction values for ACProgressFlower.
package cc.cloudist.acplibrary;

public final class ACProgressConstant {
    public static final int DIRECT_CLOCKWISE = 0;
    public static final int DIRECT_ANTI_CLOCKWISE = 1;

    private ACProgressConstant() {
    }
}
