/*
 * Keeps one mutable static integer flag that is shared by all callers.
 */
package com.zenronix.lbs.calc.loadparam;

public class FreshWork
{
    /**
     * 刷新标志，初始为0
     */

    public static int freshFlag = 0;
}
