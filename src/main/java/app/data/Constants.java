/*
 * Sets of named int values. TYPE, MODE, SIZE and STEP count up from 0, each set has a NONE
 * sentinel, and every FLAG value is 0.
 */
package app.data;

public class Constants {
    public static final int TYPE_0 = 0;
    public static final int TYPE_1 = 1;
    public static final int TYPE_2 = 2;
    public static final int TYPE_3 = 3;
    public static final int TYPE_4 = 4;
    public static final int TYPE_5 = 5;
    /**
     * Integer.MIN_VALUE lies far outside 0 to 255, so it cannot clash with a listed value;
     * negating it gives MIN_VALUE again.
     */
    public static final int TYPE_NONE = Integer.MIN_VALUE;

    public static final int MODE_0 = 0;
    public static final int MODE_1 = 1;
    public static final int MODE_2 = 2;
    public static final int MODE_3 = 3;
    public static final int MODE_4 = 4;
    public static final int MODE_5 = 5;
    public static final int MODE_NONE = Integer.MIN_VALUE;

    public static final int SIZE_0 = 0;
    public static final int SIZE_1 = 1;
    public static final int SIZE_2 = 2;
    public static final int SIZE_3 = 3;
    public static final int SIZE_4 = 4;
    public static final int SIZE_5 = 5;
    /**
     * Used as a bit mask it keeps the low eight bits: 300 & 255 gives 44.
     */
    public static final int SIZE_MASK = 255;
    public static final int SIZE_NONE = Integer.MIN_VALUE;

    public static final int STEP_0 = 0;
    public static final int STEP_1 = 1;
    public static final int STEP_2 = 2;
    public static final int STEP_3 = 3;
    public static final int STEP_4 = 4;
    public static final int STEP_5 = 5;
    public static final int STEP_6 = 6;
    public static final int STEP_7 = 7;
    public static final int STEP_8 = 8;
    public static final int STEP_NONE = Integer.MIN_VALUE;

    /**
     * FLAG_A to FLAG_M all equal 0, so they compare equal and cannot serve as separate case labels
     * in one switch.
     */
    public static final int FLAG_A = 0;
    public static final int FLAG_B = 0;
    public static final int FLAG_C = 0;
    public static final int FLAG_D = 0;
    public static final int FLAG_E = 0;
    public static final int FLAG_F = 0;
    public static final int FLAG_G = 0;
    public static final int FLAG_H = 0;
    public static final int FLAG_I = 0;
    public static final int FLAG_J = 0;
    public static final int FLAG_K = 0;
    public static final int FLAG_L = 0;
    public static final int FLAG_M = 0;
    public static final int FLAG_NONE = Integer.MIN_VALUE;

    public Constants() {
    }
}
