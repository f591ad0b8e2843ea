/*
 * Static geometry helpers: distances between points and from a point to a line, scaling a point or
 * rectangle by one factor into an object the caller supplies, and a smallest-power search.
 */
package com.briribex.kmpdfkit.utils;

import android.graphics.PointF;
import android.graphics.RectF;

public class KMMathUtils {
    /**
     * 对比一个点距离另外两个点所在的线
     * @param x
     * @param y
     * @param start
     * @param end
     * @return
     */
    public static double distancePoint2Line(float x, float y, PointF start, PointF end){
        double a,b,c,d;
        double fFuncValue, fSqrt,fDistance;
        a = start.x;
        b = start.y;
        c = end.x;
        d = end.y;
        // Measures to the infinite line through start and end, not the segment: start (0,0), end
        // (2,0) and point (1,3) give |-6| / 2 = 3; equal endpoints make the divisor zero.
        fFuncValue = (d-b)*x+(a-c)*y+c*b-a*d;
        if (fFuncValue<0){
            fFuncValue = -fFuncValue;
        }
        fSqrt = Math.sqrt((d-b)*(d-b)+(a-c)*(a-c));
        fDistance = fFuncValue/fSqrt;
        return (float)Math.abs(fDistance);
    }

    /**
     * 对比一个点距离另一点的笛卡尔系数距离
     * @param point1
     * @param point2
     * @return
     */
    public static double distancePoint2Point(PointF point1, PointF point2){
        double x = Math.abs(point1.x-point2.x);
        double y = Math.abs(point1.y-point2.y);
        return Math.sqrt(x*x+y*y);
    }

    public static PointF scalePointF(PointF one, PointF another, float scale){
        if (one == null){
            return another;
        }

        float x = one.x * scale;
        float y = one.y * scale;
        // Overwrites and returns another; a null one leaves it untouched.
        another.set(x,y);
        return another;
    }

    public static RectF scaleRectF(RectF one, RectF another, float scale){
        // Changes happen only when both are non-null; otherwise another comes back as passed,
        // possibly null.
        if (one != null && another != null){
            float left = one.left * scale;
            float top = one.top * scale;
            float right = one.right * scale;
            float bottom = one.bottom * scale;
            another.set(left, top, right, bottom);
        }
        return another;
    }

    /**
     * 返回使 number 的幂不小于 val 的最小指数（至少为 1）
     * @param val
     * @param number
     * @return
     */
    public static int floorIndex( float val, int number){
        int index = 1;
        int compare = number;
        // With val 10 and number 2, compare goes 2, 4, 8, 16 and index ends at 4.
        while (compare< val){
            compare = compare * number;
            index +=1;
        }
        return index;
    }
}
