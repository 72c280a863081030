// Stand-in for the vanzoo watch SDK's SportType (com.vanzoo.ble.bean.SportType): the sport type codes.
package com.vanzoo.ble.bean;

public final class SportType {
    public static final int NONE = 0;
    public static final int RUN = 1;
    public static final int WALK = 2;
    public static final int BICYCLE = 3;
    public static final int CLIMB = 4;
    public static final int SWIM = 5;
    public static final int BADMINTON = 6;
    public static final int BASKETBALL = 7;
    public static final int FOOTBALL = 8;
    public static final int PINGPONG = 9;
    public static final int TENNISBALL = 10;
    public static final int JUMPROPE = 11;
    public static final int WEIGHTLIFT = 12;
    public static final int YOGA = 13;

    private SportType() {
    }
}
